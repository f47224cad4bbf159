/*
 * Identity form started for a result. Once the name and ID number pass the checks, both go back to
 * the caller as the extras name and idNo with RESULT_OK. Leaving through the back arrow finishes
 * without setting a result, so the caller gets RESULT_CANCELED. Nothing is sent to a server here.
 */
package com.fenlazo.buscommon.buscode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.buscode.utils.EncryptUtils;
import com.fenlazo.utils.ToastUtil;

/**
 * 乘车码实名认证：填写姓名和身份证号，返回给乘车码页面
 */
public class AuthIdentityActivity extends AppCompatActivity {

	@BindView(R.id.fanhui)
	ImageView fanhui;
	@BindView(R.id.layout_title)
	TextView layout_title;
	@BindView(R.id.et_name)
	EditText et_name;
	@BindView(R.id.et_id_number)
	EditText et_id_number;
	@BindView(R.id.btn_submit)
	Button btn_submit;

	AuthIdentityActivity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_identity);
		context = this;
		ButterKnife.bind(this);

		fanhui.setVisibility(View.VISIBLE);
		fanhui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		layout_title.setText("实名认证");

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name = et_name.getText().toString().trim();
				String idNo = et_id_number.getText().toString().trim();
				// Checks run in order and stop at the first failure, so only one toast appears:
				// empty name, then empty number, then format.
				if (TextUtils.isEmpty(name)) {
					ToastUtil.show(context, "请输入真实姓名");
					return;
				}
				if (TextUtils.isEmpty(idNo)) {
					ToastUtil.show(context, "请输入身份证号码");
					return;
				}
				// isIDNumber checks the 18-character pattern, a past birth date and the check
				// character. A lowercase x ending passes and is returned as typed.
				if (!EncryptUtils.isIDNumber(idNo)) {
					ToastUtil.show(context, "身份证号码格式不正确");
					return;
				}
				Intent data = new Intent();
				data.putExtra("name", name);
				data.putExtra("idNo", idNo);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
