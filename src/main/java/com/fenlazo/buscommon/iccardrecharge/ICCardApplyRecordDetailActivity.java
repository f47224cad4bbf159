/*
 * Displays one new-card application record entirely from the starting intent's string extras, with
 * no network call. The status and payment flags are turned into readable text before display. The
 * title bar only offers a back button that closes the screen.
 */
package com.fenlazo.buscommon.iccardrecharge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlazo.buscommon.R;

/**
 * 新卡办理进度详情
 */
public class ICCardApplyRecordDetailActivity extends Activity {

    private void initTitleBar() {
        ImageView backButton = findViewById(R.id.fanhui);
        TextView titleView = findViewById(R.id.layout_title);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setText("办理详情");
    }

    /**
     * Must run after setContentView, since it looks up views of that layout. A missing text extra
     * leaves its view empty, and any payFlag other than exactly "1" shows unpaid.
     */
    private void showRecord() {
        Intent intent = getIntent();
        String status = intent.getStringExtra("status");
        String txtStatus = "";
        // Status 0 reads as submitted, 1 as awaiting card pickup and 2 as completed. Any other
        // value or a missing extra shows an empty status.
        if ("0".equals(status)) {
            txtStatus = "已提交";
        } else if ("1".equals(status)) {
            txtStatus = "待领卡";
        } else if ("2".equals(status)) {
            txtStatus = "已完成";
        }
        ((TextView) findViewById(R.id.tv_name)).setText(intent.getStringExtra("name"));
        ((TextView) findViewById(R.id.tv_create_time)).setText(intent.getStringExtra("createTime"));
        ((TextView) findViewById(R.id.tv_status)).setText(txtStatus);
        ((TextView) findViewById(R.id.tv_address)).setText(intent.getStringExtra("address"));
        ((TextView) findViewById(R.id.tv_pay_flag)).setText("1".equals(intent.getStringExtra("payFlag")) ? "已支付" : "未支付");
        ((TextView) findViewById(R.id.tv_status_time)).setText(intent.getStringExtra("statusTime"));
        ((TextView) findViewById(R.id.tv_remark)).setText(intent.getStringExtra("remark"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iccard_apply_record_detail);
        initTitleBar();
        showRecord();
    }
}
