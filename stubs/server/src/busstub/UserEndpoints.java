package busstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Backend replacement, user area: login by phone and password, the notice list with read marks per user and the
 * viewing of a notice, the user's paid top-up orders, the privacy page.
 * Data: data.json keys users (login), notices {id, title, content, createTime} (a notice's readers are kept in memory
 * in its readUserIds), orders {id, code, orderType, sumPrice, payTime} (payTime null: not paid).
 */
public class UserEndpoints {

    static void register() {
        BackendServer.route("app/login/login.do", UserEndpoints::login);
        BackendServer.route("a/oa/oaNotify/appListOa", UserEndpoints::listNotices);
        BackendServer.route("a/oa/oaNotify/appViewOa", UserEndpoints::viewNotice);
        BackendServer.route("app/order/getOrderList.do", UserEndpoints::orderList);
        BackendServer.route("app/yinsixieyi.html", req -> Reply.html(PRIVACY_PAGE));
    }

    static Reply login(Req req) {
        String phone = req.param("phone");
        for (JsonElement e : Data.array("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("phone").getAsString().equals(phone)) {
                if (!user.get("password").getAsString().equals(req.param("password"))) {
                    return Reply.fail("密码错误");
                }
                JsonObject obj = new JsonObject();
                obj.add("code", user.get("code"));
                obj.add("userid", user.get("userid"));
                obj.add("name", user.get("name"));
                obj.addProperty("photo", user.get("photo").isJsonNull() ? null
                        : BackendServer.baseUrl() + user.get("photo").getAsString());
                return Reply.ok("登录成功", obj);
            }
        }
        return Reply.fail("该手机号未注册");
    }

    /** notices newest first, readFlag "1" when the asking user has viewed it */
    static synchronized Reply listNotices(Req req) {
        String userId = req.param("userId") == null ? "" : req.param("userId");
        List<JsonObject> notices = new ArrayList<>();
        for (JsonElement e : Data.array("notices")) {
            JsonObject notice = e.getAsJsonObject();
            JsonObject item = new JsonObject();
            item.add("id", notice.get("id"));
            item.add("title", notice.get("title"));
            item.add("content", notice.get("content"));
            item.add("createTime", notice.get("createTime"));
            boolean read = !userId.isEmpty() && notice.has("readUserIds")
                    && notice.getAsJsonArray("readUserIds").contains(new JsonPrimitive(userId));
            item.addProperty("readFlag", read ? "1" : "0");
            notices.add(item);
        }
        notices.sort(Comparator.comparingLong((JsonObject n) -> n.get("createTime").getAsLong()).reversed());
        return Reply.ok(Data.page(notices, req));
    }

    static synchronized Reply viewNotice(Req req) {
        String userId = req.param("userId");
        if (userId == null || userId.isEmpty()) {
            return Reply.fail("没有登录");
        }
        for (JsonElement e : Data.array("notices")) {
            JsonObject notice = e.getAsJsonObject();
            if (notice.get("id").getAsString().equals(req.param("oaId"))) {
                if (!notice.has("readUserIds")) {
                    notice.add("readUserIds", new JsonArray());
                }
                JsonArray readers = notice.getAsJsonArray("readUserIds");
                if (!readers.contains(new JsonPrimitive(userId))) {
                    readers.add(userId);
                }
                return Reply.ok("已读", null);
            }
        }
        return Reply.fail("通知不存在");
    }

    /** the user's paid orders, newest payment first */
    static Reply orderList(Req req) {
        List<JsonObject> orders = new ArrayList<>();
        for (JsonElement e : Data.array("orders")) {
            JsonObject order = e.getAsJsonObject();
            if (order.get("code").getAsString().equals(req.param("code")) && order.has("payTime")
                    && !order.get("payTime").isJsonNull()) {
                JsonObject item = new JsonObject();
                item.add("id", order.get("id"));
                item.add("orderType", order.get("orderType"));
                item.add("sumPrice", order.get("sumPrice"));
                item.add("payTime", order.get("payTime"));
                orders.add(item);
            }
        }
        orders.sort(Comparator.comparingLong((JsonObject o) -> o.get("payTime").getAsLong()).reversed());
        return Reply.ok(Data.page(orders, req));
    }

    static final String PRIVACY_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>隐私协议</title></head><body>"
            + "<h3>隐私协议</h3>"
            + "<p>本应用为您提供实时公交、IC卡充值、新卡办理、乘车码、老年卡年审等服务。为提供这些服务，我们会收集：</p>"
            + "<p>1. 手机号码：用于注册和登录；</p>"
            + "<p>2. 位置信息：用于查询附近站点和线路，仅在您使用相关功能时获取；</p>"
            + "<p>3. 姓名、身份证号及照片：仅用于办理新卡、乘车码实名认证和老年卡年审。</p>"
            + "<p>我们不会向第三方出售您的个人信息。支付由支付宝、微信支付完成，我们不保存您的支付账户信息。</p>"
            + "<p>您可以联系客服查询、更正或删除您的个人信息。</p>"
            + "</body></html>";
}
