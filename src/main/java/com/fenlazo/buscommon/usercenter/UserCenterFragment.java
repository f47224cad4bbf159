/*
 * Shows the account tab: a name line that reads the logged-in user from the application object,
 * plus entries for recharge records, new-card application progress and an about page. One click
 * handler routes all four views. The about entry always opens directly, while the other three send
 * the rider to the login screen until a user code is set. The name line is filled when the view is
 * created and again on each resume, so the new name shows on return from the login screen.
 */
package com.fenlazo.buscommon.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlazo.buscommon.LoginActivity;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.iccardrecharge.ICCardApplyRecordActivity;
import com.fenlazo.sys.SystemGlobalVar;

/**
 * 我的：登录用户、充值记录、新卡办理进度、关于我们
 */
public class UserCenterFragment extends Fragment implements View.OnClickListener {

    Context context;
    View rootView;
    SystemGlobalVar globalVar;
    TextView tvUserName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_center, container, false);
        context = getActivity();
        // The cast only works if the manifest's application class is SystemGlobalVar; otherwise it
        // throws ClassCastException.
        globalVar = (SystemGlobalVar) getActivity().getApplication();

        tvUserName = rootView.findViewById(R.id.tv_user_name);
        tvUserName.setOnClickListener(this);
        rootView.findViewById(R.id.tv_recharge_record).setOnClickListener(this);
        rootView.findViewById(R.id.tv_apply_record).setOnClickListener(this);
        rootView.findViewById(R.id.tv_about).setOnClickListener(this);
        showUser();
        return rootView;
    }

    /**
     * 已登录显示用户名，否则显示登录入口
     */
    private void showUser() {
        // Both checks are needed: a user code without a UserInfo object would dereference null on
        // the next line.
        if (!TextUtils.isEmpty(globalVar.getUserCode()) && globalVar.getUserInfo() != null) {
            tvUserName.setText(globalVar.getUserInfo().getName());
        } else {
            tvUserName.setText("点击登录");
        }
    }

    @Override
    public void onClick(View view) {
        // The about page is checked first so it opens without a login; the name line and both
        // record entries fall through to the login check below.
        if (view.getId() == R.id.tv_about) {
            startActivity(new Intent(context, AboutUserActivity.class));
        } else if (TextUtils.isEmpty(globalVar.getUserCode())) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("act_from", "UserCenter");
            startActivity(intent);
        } else if (view.getId() == R.id.tv_recharge_record) {
            startActivity(new Intent(context, RechargeRecordActivity.class));
        } else if (view.getId() == R.id.tv_apply_record) {
            startActivity(new Intent(context, ICCardApplyRecordActivity.class));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the user here because a login in another activity does not rebuild this view.
        showUser();
    }
}
