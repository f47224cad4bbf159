/*
 * Builds the about screen. It sets the title, gives the back button a finish action, loads a QR
 * code image from the server into the code image view, shows the version from ApiConfig, and opens
 * YinsixieyiActivity when the tv_yinsi text is tapped.
 */
package com.fenlazo.buscommon.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.config.ApiConfig;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fenlazo.buscommon.R;
import com.fenlazo.sys.SystemGlobalVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AboutUserActivity extends Activity {
    ImageView backButton;
    ImageView qrCodeImage;
    SystemGlobalVar globalVar = null;
    ListView listView = null;
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    AboutUserActivity activity;
    @BindView(R.id.tv_yinsi)
    TextView tv_yinsi;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs the app's Application to be a SystemGlobalVar, otherwise it throws
        // ClassCastException here.
        globalVar = (SystemGlobalVar) getApplicationContext();
        setContentView(R.layout.activity_about);
        activity = this;
        // Binding must follow setContentView so tv_yinsi resolves; the click listener set at the
        // end depends on it.
        ButterKnife.bind(this);
        ((TextView) findViewById(R.id.layout_title)).setText("关于我们");

        backButton = findViewById(R.id.fanhui);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        qrCodeImage = findViewById(R.id.code_img);
        // Glide shows image_default while loading and image_error if the download fails. ALL
        // caches both the fetched file and the resized result on disk, and centerCrop fills the
        // view by cropping the overflow.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.image_default)
                .error(R.drawable.image_error)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop();
        Glide.with(activity).load(ApiConfig.baseUrl + "/app/qrcode.png")
                .apply(options)
                .into(qrCodeImage);
        ((TextView) findViewById(R.id.tv_version)).setText("版本：" + ApiConfig.version);

        tv_yinsi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent =new Intent(activity,YinsixieyiActivity.class);
                startActivity(intent);
            }
        });

    }
}
