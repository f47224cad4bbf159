package busstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backend replacement, IC card area: card holder lookup, top-up orders for Alipay and WeChat (created unpaid: nothing
 * pays here), pick-up sites, photo upload, new-card applications (checked and stored) and their progress.
 * Data: data.json keys entityCards, addresses, applications; orders made here go to the in-memory key cardOrders.
 */
public class CardEndpoints {

    /** merchant settings of this replacement, put in the pay parameters it hands out */
    static final String WX_PARTNER_ID = "1900000109";
    static final String WX_MERCHANT_KEY = "busstubwxmerchantkey000000000000";
    static final String ALIPAY_APP_ID = "2021000000000000";

    /** uploaded files by the path answered for them */
    public static final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    static final String[] APPLICATION_FIELDS = {"code", "type", "cardType", "idno", "name", "phone", "receiveType",
            "address", "deposit", "idCardFront", "idCardBack"};

    static void register() {
        BackendServer.route("app/entityCard/query_cardInfo.do", CardEndpoints::cardInfo);
        BackendServer.route("app/order/makeOrder.do", req -> {
            JsonObject order = makeOrder(req, "alipay");
            return order == null ? Reply.fail("订单信息不完整或卡号不存在") : Reply.ok(alipayOrderString(order));
        });
        BackendServer.route("app/order/wxPay.do", req -> {
            JsonObject order = makeOrder(req, "wxpay");
            return order == null ? Reply.fail("订单信息不完整或卡号不存在") : Reply.ok(wxPayFields(order));
        });
        BackendServer.route("app/address/queryAddress.do", CardEndpoints::queryAddress);
        BackendServer.route("app/upload/uploadFiles.do", CardEndpoints::uploadFile);
        BackendServer.route("app/newCard/applyNewCard.do", CardEndpoints::applyNewCard);
        BackendServer.route("app/newCard/queryProgress.do", CardEndpoints::queryProgress);
    }

    static JsonObject findCard(String cardNo) {
        return Data.find("entityCards", "cardNo", cardNo);
    }

    static Reply cardInfo(Req req) {
        JsonObject card = findCard(req.param("cardNo"));
        if (card == null) {
            return Reply.fail("未查询到该卡信息");
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("name", card.get("name").getAsString());
        obj.addProperty("idcard", card.get("idcard").getAsString());
        return Reply.ok(obj);
    }

    /** stores an unpaid order from the decrypted fields; null when a field is missing, the price is not positive or the card unknown */
    static JsonObject makeOrder(Req req, String payType) {
        String code = req.param("code");
        String cardNum = req.param("cardNum");
        String price = req.param("price");
        if (isEmpty(code) || isEmpty(cardNum) || isEmpty(price) || findCard(cardNum) == null) {
            return null;
        }
        double amount;
        try {
            amount = Double.parseDouble(price);
        } catch (NumberFormatException e) {
            return null;
        }
        if (amount <= 0) {
            return null;
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        order.addProperty("code", code);
        order.addProperty("type", req.param("type"));
        order.addProperty("cardNum", cardNum);
        order.addProperty("orderType", req.param("orderType"));
        order.addProperty("price", price);
        order.addProperty("payType", payType);
        order.addProperty("paid", false);
        order.addProperty("createTime", System.currentTimeMillis());
        synchronized (Data.class) {
            Data.array("cardOrders").add(order);
        }
        return order;
    }

    /** Alipay app-pay order string (alipay.trade.app.pay), its values URL-encoded, RSA2-signed with the replacement's key */
    static String alipayOrderString(JsonObject order) throws Exception {
        JsonObject biz = new JsonObject();
        biz.addProperty("out_trade_no", order.get("id").getAsString());
        biz.addProperty("total_amount", String.format("%.2f", Double.parseDouble(order.get("price").getAsString())));
        biz.addProperty("subject", "IC卡充值 " + order.get("cardNum").getAsString());
        biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
        Map<String, String> pairs = new LinkedHashMap<>();
        pairs.put("app_id", ALIPAY_APP_ID);
        pairs.put("biz_content", Data.gson.toJson(biz));
        pairs.put("charset", "utf-8");
        pairs.put("method", "alipay.trade.app.pay");
        pairs.put("sign_type", "RSA2");
        pairs.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(order.get("createTime").getAsLong())));
        pairs.put("version", "1.0");
        StringBuilder unsigned = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs.entrySet()) {
            unsigned.append(unsigned.length() == 0 ? "" : "&").append(pair.getKey()).append('=').append(pair.getValue());
            encoded.append(pair.getKey()).append('=').append(java.net.URLEncoder.encode(pair.getValue(), "UTF-8")).append('&');
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(Crypto.privateKey());
        signature.update(unsigned.toString().getBytes(StandardCharsets.UTF_8));
        return encoded + "sign=" + java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(signature.sign()), "UTF-8");
    }

    /** the fields WeChat's PayReq takes, for a prepay id made from the order; sign is WeChat's MD5 sign over them */
    static JsonObject wxPayFields(JsonObject order) throws Exception {
        Map<String, String> fields = new java.util.TreeMap<>();
        fields.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
        fields.put("package", "Sign=WXPay");
        fields.put("partnerid", WX_PARTNER_ID);
        // WeChat Pay issues prepay ids from its unified-order call. Here the id is only wx plus
        // the local order id, so WeChat holds no matching payment.
        fields.put("prepayid", "wx" + order.get("id").getAsString());
        fields.put("timestamp", String.valueOf(order.get("createTime").getAsLong() / 1000));
        StringBuilder unsigned = new StringBuilder();
        JsonObject obj = new JsonObject();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            unsigned.append(field.getKey()).append('=').append(field.getValue()).append('&');
            obj.addProperty(field.getKey(), field.getValue());
        }
        obj.addProperty("sign", Crypto.hex("MD5", unsigned + "key=" + WX_MERCHANT_KEY).toUpperCase());
        return obj;
    }

    static Reply queryAddress(Req req) {
        JsonArray sites = new JsonArray();
        for (JsonElement e : Data.array("addresses")) {
            JsonObject address = e.getAsJsonObject();
            if (address.get("regionNo").getAsString().equals(req.param("regionNo"))) {
                JsonObject site = new JsonObject();
                site.add("id", address.get("id"));
                site.add("name", address.get("name"));
                sites.add(site);
            }
        }
        return Reply.ok(sites);
    }

    static Reply uploadFile(Req req) {
        byte[] file = req.files.get("uploadFile");
        if (file == null || file.length == 0) {
            return Reply.fail("未收到文件");
        }
        String path = "upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
                + UUID.randomUUID().toString().replace("-", "") + ".jpg";
        uploads.put(path, file);
        return Reply.ok(path);
    }

    static Reply applyNewCard(Req req) {
        JsonObject application = new JsonObject();
        for (String field : APPLICATION_FIELDS) {
            if (isEmpty(req.param(field))) {
                return Reply.fail("申请信息不完整");
            }
            application.addProperty(field, req.param(field));
        }
        if (!isIdNumber(req.param("idno"))) {
            return Reply.fail("身份证号码有误");
        }
        long now = System.currentTimeMillis();
        application.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        application.addProperty("createTime", now);
        application.addProperty("payFlag", "0");
        application.addProperty("status", "0");
        application.addProperty("statusTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(now)));
        application.add("remark", null);
        synchronized (Data.class) {
            Data.array("applications").add(application);
        }
        return Reply.ok("申请已提交，请留意办理进度", null);
    }

    static Reply queryProgress(Req req) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : Data.array("applications")) {
            JsonObject application = e.getAsJsonObject();
            if (application.get("code").getAsString().equals(req.param("code"))) {
                mine.add(application);
            }
        }
        mine.sort((a, b) -> Long.compare(b.get("createTime").getAsLong(), a.get("createTime").getAsLong()));
        JsonArray page = new JsonArray();
        for (JsonObject application : Data.page(mine, req)) {
            JsonObject record = new JsonObject();
            for (String field : new String[]{"id", "name", "createTime", "payFlag", "status", "address", "statusTime", "remark"}) {
                record.add(field, application.get(field));
            }
            page.add(record);
        }
        return Reply.ok(page);
    }

    /** 18 characters: 17 digits, a real birth date, then the ISO 7064 MOD 11-2 check character (X for 10) */
    static boolean isIdNumber(String idno) {
        if (idno == null || !idno.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        format.setLenient(false);
        try {
            if (format.parse(idno.substring(6, 14)).after(new Date())) {
                return false;
            }
        } catch (java.text.ParseException e) {
            return false;
        }
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idno.charAt(i) - '0') * weights[i];
        }
        return Character.toUpperCase(idno.charAt(17)) == "10X98765432".charAt(sum % 11);
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
