package busstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Backend replacement, elderly card area: the yearly check of an elderly card (passed when the card is an elderly
 * card and its holder is 60 or older today, by the birth date in the holder's ID number) and the user's check records.
 * Data: data.json keys agedCards [{cardNum, name, idNumber}] and agedRecords [{id, code, cardNum, createTime, status}],
 * status 0 submitted, 1 passed, 2 manual review, 3 failed.
 */
public class AgedEndpoints {

    static final int STATUS_PASSED = 1;
    static final int STATUS_FAILED = 3;

    static void register() {
        BackendServer.route("app/agedManCard/check.do", AgedEndpoints::check);
        BackendServer.route("app/agedManCard/queryProgress.do", AgedEndpoints::queryProgress);
    }

    static JsonObject findCard(String cardNum) {
        return Data.find("agedCards", "cardNum", cardNum);
    }

    static Reply check(Req req) {
        String code = req.param("code");
        String cardNum = req.param("cardNum");
        if (code == null || Data.user(code) == null) {
            return Reply.fail("用户未登录");
        }
        if (cardNum == null || cardNum.isEmpty()) {
            return Reply.fail("请输入老年卡卡号");
        }
        JsonObject card = findCard(cardNum);
        boolean passed = false;
        String msg;
        if (card == null) {
            msg = "卡号" + cardNum + "不是老年卡，无法年审";
        } else {
            String idNumber = card.get("idNumber").getAsString();
            LocalDate birth = LocalDate.parse(idNumber.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            int age = Period.between(birth, LocalDate.now()).getYears();
            passed = age >= 60;
            msg = passed ? "持卡人" + card.get("name").getAsString() + "年满60周岁，年审通过"
                    : "持卡人" + card.get("name").getAsString() + "未满60周岁，不能享受老年卡优惠";
        }
        addRecord(code, cardNum, passed ? STATUS_PASSED : STATUS_FAILED);
        return passed ? Reply.ok(msg, null) : Reply.fail(msg);
    }

    static void addRecord(String code, String cardNum, int status) {
        JsonArray records = Data.array("agedRecords");
        synchronized (records) {
            long id = 0;
            for (JsonElement e : records) {
                id = Math.max(id, e.getAsJsonObject().get("id").getAsLong());
            }
            JsonObject record = new JsonObject();
            record.addProperty("id", id + 1);
            record.addProperty("code", code);
            record.addProperty("cardNum", cardNum);
            record.addProperty("createTime", System.currentTimeMillis());
            record.addProperty("status", status);
            records.add(record);
        }
    }

    /** the user's records, newest first, paged */
    static Reply queryProgress(Req req) {
        String code = req.param("code");
        List<JsonObject> mine = new ArrayList<>();
        JsonArray records = Data.array("agedRecords");
        synchronized (records) {
            for (JsonElement e : records) {
                JsonObject record = e.getAsJsonObject();
                if (record.get("code").getAsString().equals(code)) {
                    JsonObject item = new JsonObject();
                    for (String field : new String[]{"id", "cardNum", "createTime", "status"}) {
                        item.add(field, record.get(field));
                    }
                    mine.add(item);
                }
            }
        }
        mine.sort(Comparator.comparingLong((JsonObject r) -> r.get("createTime").getAsLong())
                .thenComparingLong(r -> r.get("id").getAsLong()).reversed());
        return Reply.ok(Data.page(mine, req));
    }
}
