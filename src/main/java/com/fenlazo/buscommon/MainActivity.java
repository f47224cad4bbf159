/*
 * Hosts the home and user-center fragments in one container and switches between them by hiding
 * one and showing the other, so each keeps its state. The two tab labels mirror which fragment is
 * visible. Location permission results with request code 3000 are passed on to the home fragment.
 */
package com.fenlazo.buscommon;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.fenlazo.buscommon.usercenter.UserCenterFragment;

/**
 * 主页面：首页、我的两个标签
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    MainHomeFragment homeFragment;
    UserCenterFragment userCenterFragment;
    TextView tabHome;
    TextView tabUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabHome = findViewById(R.id.tab_home);
        tabUser = findViewById(R.id.tab_user);
        tabHome.setOnClickListener(this);
        tabUser.setOnClickListener(this);

        // After the activity is recreated, the fragment manager has already restored both
        // fragments, so they are looked up by tag. New ones are added only on a first start, which
        // keeps duplicates from stacking in the container.
        homeFragment = (MainHomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        userCenterFragment = (UserCenterFragment) getSupportFragmentManager().findFragmentByTag("user");
        if (homeFragment == null) {
            homeFragment = new MainHomeFragment();
            userCenterFragment = new UserCenterFragment();
            // The user center is added hidden, so a first start shows the home tab.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_main, homeFragment, "home")
                    .add(R.id.fl_main, userCenterFragment, "user")
                    .hide(userCenterFragment)
                    .commit();
        }
        // Tab highlight follows the restored visibility rather than assuming home, so an activity
        // recreated on the user tab still marks that tab.
        tabHome.setSelected(!homeFragment.isHidden());
        tabUser.setSelected(homeFragment.isHidden());
    }

    @Override
    public void onClick(View v) {
        // Any clicked view that is not the home tab is treated as the user tab.
        boolean home = v.getId() == R.id.tab_home;
        showTab(home ? homeFragment : userCenterFragment, home ? userCenterFragment : homeFragment);
        tabHome.setSelected(home);
        tabUser.setSelected(!home);
    }

    /**
     * 首页"实时公交"经由本Activity申请的定位权限(3000)，结果交给首页处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 3000) {
            homeFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showTab(Fragment shown, Fragment hidden) {
        getSupportFragmentManager().beginTransaction().hide(hidden).show(shown).commit();
    }
}
