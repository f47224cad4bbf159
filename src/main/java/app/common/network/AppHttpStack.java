package app.common.network;

import com.android.volley.toolbox.HurlStack;

/**
 * 应用的 Volley HTTP 栈（HttpURLConnection）
 */
public class AppHttpStack extends HurlStack {
}
