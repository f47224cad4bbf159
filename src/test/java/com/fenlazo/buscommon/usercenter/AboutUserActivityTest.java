/*
 * Checks with Robolectric that the about screen shows the app version and finishes loading its QR
 * code image, and that tapping the privacy entry starts the privacy activity, which loads the
 * privacy page under ApiConfig.baseUrl. TestSupport.startServer runs before any activity is built.
 */
package com.fenlazo.buscommon.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.config.ApiConfig;

@RunWith(RobolectricTestRunner.class)
public class AboutUserActivityTest {

    @Test
    public void showsVersionLoadsQrCodeAndOpensPrivacyPage() throws Exception {
        TestSupport.startServer();
        AboutUserActivity activity = Robolectric.buildActivity(AboutUserActivity.class).setup().get();
        assertEquals("版本：1.0.0", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        // The image request is read from the view's tag under Glide's custom view target key, so
        // the test can idle until that load completes instead of ending while it is still pending.
        Request qrCode = (Request) activity.findViewById(R.id.code_img)
                .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        TestSupport.idleUntil(qrCode::isComplete);

        activity.findViewById(R.id.tv_yinsi).performClick();
        // The intent that the click started is reused to build the privacy activity, so that
        // activity gets the same extras the about screen put in.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        YinsixieyiActivity privacy = Robolectric.buildActivity(YinsixieyiActivity.class, intent).setup().get();
        WebView webView = privacy.findViewById(R.id.webview);
        assertEquals(ApiConfig.baseUrl + "app/yinsixieyi.html", shadowOf(webView).getLastLoadedUrl());
    }
}
