/*
 * Shows the result of an annual-review check that is passed in through the launching Intent. The
 * boolean extra "success" picks the success or failure image and headline, and the string extra
 * "msg" is shown beneath them. Both the title-bar back arrow and the bottom button simply finish
 * the screen.
 */
package com.fenlazo.buscommon.agedman;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenlazo.buscommon.R;

public class CheckResultActivity extends AppCompatActivity{
    CheckResultActivity activity;

    @BindView(R.id.iv_result)
    ImageView iv_result;

    @BindView(R.id.tv_result)
    TextView tv_result;

    @BindView(R.id.tv_msg)
    TextView tv_msg;

    @BindView(R.id.btn_back)
    Button btn_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agedman_check_result);
        activity = this;
        // Has to follow setContentView so that the @BindView fields can find their views in the
        // inflated layout.
        ButterKnife.bind(this);

        ImageView iv_back = findViewById(R.id.fanhui);
        TextView tv_title = findViewById(R.id.layout_title);
        iv_back.setVisibility(View.VISIBLE);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_title.setText("审核结果");

        // A missing "success" extra defaults to false, so the screen then shows the failure image
        // and text.
        boolean success = getIntent().getBooleanExtra("success", false);
        String msg = getIntent().getStringExtra("msg");
        if (success) {
            iv_result.setImageResource(R.mipmap.img_aged_success);
            tv_result.setText("审核成功");
        } else {
            iv_result.setImageResource(R.mipmap.img_aged_fail);
            tv_result.setText("审核失败");
        }
        tv_msg.setText(msg);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
