/*
 * Runs the bus-code screen against the stub server for two logged-in users. For "u_code", the SDK
 * button's click fetches identity and stores a card number in the "config_user" preferences. For
 * "u_code2", the same click opens AuthIdentityActivity, and the form's result drives the same
 * save, which must also reach the stub's "busCodeCards" array. Once a card is saved, each entry
 * button must open BusCodeBridgeWebViewActivity with a title and an H5 URL carrying that card
 * number.
 */
package com.fenlazo.buscommon.buscode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.google.gson.JsonElement;

import java.io.File;

import busstub.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusCodeActivityTest {

    /**
     * This is the common prefix of every page URL the buttons open; each expected URL appends a
     * page path and the cardno query.
     */
    static final String H5 = "https://transportpay-thirdapp-h5.ibuscloud.com/pages/";

    @Test
    public void realNameCheckSavesTheCardAndOpensTheH5PagesWithIt() throws Exception {
        TestSupport.startServer();
        // ID number on file: the SDK's button goes straight to the real-name setting
        TestSupport.login("u_code");
        // offline, the token request fails and takes its loading dialog down
        TestSupport.offline(() -> Robolectric.buildActivity(BusCodeActivity.class).setup());
        TestSupport.idleUntil(() -> !TestSupport.loading());
        BusCodeActivity withId = Robolectric.buildActivity(BusCodeActivity.class).setup().get();
        File photo = new File(withId.getExternalFilesDir(null), "AndroidPersonal_icon/headPhoto.jpg");
        // The hidden card button and the head photo under the external files dir both arrive
        // asynchronously, so the test polls for both rather than asserting at once.
        TestSupport.idleUntil(() -> withId.btn_mycard.getVisibility() == View.GONE && photo.exists());
        assertEquals("刘洋", withId.tv_name.getText().toString());
        assertEquals(View.GONE, withId.btn_help.getVisibility());
        // so does the identity request
        TestSupport.offline(() -> sdkButton(withId).performClick());
        TestSupport.idleUntil(() -> !TestSupport.loading());
        sdkButton(withId).performClick();
        // The card number reaches SharedPreferences only after the identity request succeeds, so
        // the test polls for it after the click.
        TestSupport.idleUntil(() -> "3301000000001004".equals(cardNo(withId)));

        // no ID number on file: the real-name form's result does it
        TestSupport.login("u_code2");
        BusCodeActivity activity = Robolectric.buildActivity(BusCodeActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.btn_mycard.getVisibility() == View.GONE);
        sdkButton(activity).performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthIdentityActivity.class.getName(), form.getComponent().getClassName());
        shadowOf(activity).receiveResult(form, Activity.RESULT_OK,
                new Intent().putExtra("name", "陈静").putExtra("idNo", "370802197208160030"));
        String card = "3301000000001005";
        // Both the local preference and the stub's stored record must show the new card before the
        // page checks, since every page URL below is expected to carry it.
        TestSupport.idleUntil(() -> card.equals(cardNo(activity)) && savedOnServer("u_code2", card));

        assertPage(activity, activity.btn_mycard, "卡包", H5 + "index/cardList?cardno=" + card);
        assertPage(activity, activity.btn_help, "用户须知", H5 + "help/index?cardno=" + card);
        assertPage(activity, activity.ok, "乘车记录", H5 + "busRecord/index?cardno=" + card);
        Intent deposit = assertPage(activity, sdkButton(activity), "乘车码充值", H5 + "deposit/index?cardno=" + card);
        BusCodeBridgeWebViewActivity page = Robolectric.buildActivity(BusCodeBridgeWebViewActivity.class, deposit).setup().get();
        assertEquals("乘车码充值", ((TextView) page.findViewById(R.id.layout_title)).getText().toString());
        assertEquals(H5 + "deposit/index?cardno=" + card, shadowOf(page.webView).getLastLoadedUrl());
    }

    /**
     * This relies on the SDK view being a ViewGroup whose second child is its action button; if
     * that layout changes, the helper reaches a different view.
     */
    static View sdkButton(BusCodeActivity activity) {
        return ((ViewGroup) activity.buscodeView).getChildAt(1);
    }

    static String cardNo(BusCodeActivity activity) {
        return activity.getSharedPreferences("config_user", 0).getString("cardNo", "");
    }

    static boolean savedOnServer(String code, String card) {
        for (JsonElement e : Data.array("busCodeCards")) {
            if (e.getAsJsonObject().get("code").getAsString().equals(code)
                    && e.getAsJsonObject().get("cardNum").getAsString().equals(card)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call consumes the next started intent, so clicks and checks must alternate. A click
     * that starts nothing leaves a null intent, and getComponent then throws.
     */
    static Intent assertPage(BusCodeActivity activity, View button, String title, String url) {
        button.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusCodeBridgeWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(url, intent.getStringExtra("url"));
        return intent;
    }
}
