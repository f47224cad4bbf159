package busstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


/**
 * Backend replacement, bus QR code area: the token handed to the bus-code SDK, the rider's identity on file
 * (for the SDK's real-name check) and the bus-code cards the app saves for a user.
 * Data: data.json keys users (name, idNumber) and busCodeCards [{code, cardNum}].
 */
public class BusCodeEndpoints {

    static void register() {
        BackendServer.route("app/dtdream/getQrCodeToken.do", BusCodeEndpoints::qrCodeToken);
        BackendServer.route("app/login/getUserIdentity.do", BusCodeEndpoints::userIdentity);
        BackendServer.route("app/card/save.do", BusCodeEndpoints::saveCard);
        BackendServer.route("app/card/getCards.do", BusCodeEndpoints::getCards);
    }

    /** the SDK token of a user: hex SHA-256 of the user's code and user id */
    static Reply qrCodeToken(Req req) throws Exception {
        JsonObject user = Data.user(req.param("code"));
        if (user == null) {
            return Reply.fail("用户未登录");
        }
        return Reply.ok(Crypto.hex("SHA-256", user.get("code").getAsString() + ":" + user.get("userid").getAsString()));
    }

    static Reply userIdentity(Req req) {
        JsonObject user = Data.user(req.param("code"));
        if (user == null) {
            return Reply.fail("用户未登录");
        }
        JsonObject obj = new JsonObject();
        obj.add("name", user.get("name"));
        obj.add("idNumber", user.has("idNumber") ? user.get("idNumber") : null);
        return Reply.ok(obj);
    }

    /** stores the decrypted code and cardNo once */
    static Reply saveCard(Req req) {
        String code = req.param("code");
        String cardNo = req.param("cardNo");
        if (code == null || Data.user(code) == null || cardNo == null || cardNo.isEmpty()) {
            return Reply.fail("用户或卡号有误");
        }
        JsonArray cards = Data.array("busCodeCards");
        synchronized (cards) {
            for (JsonElement e : cards) {
                JsonObject card = e.getAsJsonObject();
                if (card.get("code").getAsString().equals(code) && card.get("cardNum").getAsString().equals(cardNo)) {
                    return Reply.ok("卡号已保存", null);
                }
            }
            JsonObject card = new JsonObject();
            card.addProperty("code", code);
            card.addProperty("cardNum", cardNo);
            cards.add(card);
        }
        return Reply.ok("保存成功", null);
    }

    static Reply getCards(Req req) {
        String code = req.param("code");
        if (code == null || Data.user(code) == null) {
            return Reply.fail("用户未登录");
        }
        JsonArray obj = new JsonArray();
        JsonArray cards = Data.array("busCodeCards");
        synchronized (cards) {
            for (JsonElement e : cards) {
                if (e.getAsJsonObject().get("code").getAsString().equals(code)) {
                    JsonObject card = new JsonObject();
                    card.add("cardNum", e.getAsJsonObject().get("cardNum"));
                    obj.add(card);
                }
            }
        }
        return Reply.ok(obj);
    }
}
