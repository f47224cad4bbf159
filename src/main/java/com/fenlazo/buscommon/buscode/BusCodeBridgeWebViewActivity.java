/*
 * Hosts one web page in a WebView. The caller passes the title and URL as extras, the page loads
 * with JavaScript on, and the back arrow closes the screen rather than stepping back through the
 * page history.
 */
package com.fenlazo.buscommon.buscode;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenlazo.buscommon.R;

/**
 * 乘车码H5页面（卡包、充值、乘车记录、帮助），标题和地址由extra "title"、"url"传入
 */
public class BusCodeBridgeWebViewActivity extends AppCompatActivity {

	@BindView(R.id.fanhui)
	ImageView fanhui;
	@BindView(R.id.layout_title)
	TextView layout_title;
	@BindView(R.id.webview)
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_code_bridge_webview);
		ButterKnife.bind(this);

		fanhui.setVisibility(View.VISIBLE);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// A missing title extra gives null, which TextView shows as empty text.
		layout_title.setText(getIntent().getStringExtra("title"));

		webView.getSettings().setJavaScriptEnabled(true);
		// With a WebViewClient set, links followed in the page load inside this WebView instead of
		// being handed to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
