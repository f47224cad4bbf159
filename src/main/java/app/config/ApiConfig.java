/*
 * Holds app-wide settings as public static fields that other classes read and may overwrite at run
 * time. Requests are built by appending endpoint paths to baseUrl, and UpdateChecker sends appType
 * and compares the server's version with version.
 */
package app.config;

/**
 * 应用配置：后台地址、推送地址与公钥可用系统属性 api.baseUrl / api.socketUrl / api.rsaPublicKey 改指
 */
public class ApiConfig {

    public static String appName = "掌上公交";

    public static String appType = "1";

    public static String REGION_NO = "370800";

    public static String merchantType = "1";

    // 1 测试环境，2 正式环境
    public static int env = 2;

    public static String aesKey = "fenlazo2021buscm";

    public static String wxAppId = "wx5f3b2c1d0e9a8b7c";

    /**
     * UpdateChecker.isNewer compares this segment by segment with the server's version, so every
     * dot-separated part must be a plain integer.
     */
    public static String version = "1.0.0";

    /**
     * The system property is read once, when the class first loads, so setting it later changes
     * nothing. Keep the trailing slash, because callers append paths such as app/version/latest.do
     * directly.
     */
    public static String baseUrl = System.getProperty("api.baseUrl",
            "https://bus.example/transportationtrip/mobile/");

    public static String socketUrl = System.getProperty("api.socketUrl",
            "wss://bus.example/transportationtrip/mobile/webSocket/webSocketServer.do");

    public static String rsaPublicKey = System.getProperty("api.rsaPublicKey",
            "MIHfMA0GCSqGSIb3DQEBAQUAA4HNADCByQKBwQDCzk46/h9EtJSJ/L7UTGLzceF0i4VJXVdZ91SDHbb7Za5qB5YIirUkbzFsFmZ5ELo/HBNzYomT+4h9Uyu4HWkolPMLEgwB1l22kFaosKwq0f8RNykhF978nPuc0ksJShDt2djJqahnPrp3+8iqu6UNKY8UPJr8I85V5/3k/HKKJEb2soeuBm6FRvlJu9RRqhXBWayJpNlMrEicCzheFAd20Uw7MH4KTUNR0rMkzcHEgL3lVB+9PJCTv6u/d4cO//kCAwEAAQ==");
}
