/*
 * Shows the privacy policy page in a WebView, loaded from the configured base URL, under a title
 * bar whose back button closes the activity.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.ApiConfig;

import com.fenlazo.buscommon.R;

/**
 * 隐私协议
 */
public class YinsixieyiActivity extends Activity {

    ImageView backButton;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yinsixieyi);
        ((TextView) findViewById(R.id.layout_title)).setText("隐私协议");
        backButton = findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView = findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        // The page path is appended directly, so baseUrl must end with a slash.
        webView.loadUrl(ApiConfig.baseUrl + "app/yinsixieyi.html");
    }
}
