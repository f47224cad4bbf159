/*
 * Walks the IC-card application form end to end against the stub server. First the site spinner
 * loads. Then both ID-card photos are taken through a faked camera result and uploaded, and each
 * returned URL is kept in idCardFrontUrl or idCardBackUrl and compared with the bytes the stub
 * recorded. Submit checks one condition per click, so each fix exposes the next toast in a fixed
 * order. A final valid submit must finish the activity, print no ID number to System.out, and
 * store the application in the stub's "applications" array.
 */
package com.fenlazo.buscommon.iccardrecharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.android.volley.VolleyError;
import com.fenlazo.buscommon.R;
import com.fenlazo.buscommon.TestSupport;
import com.fenlazo.sys.SystemGlobalVar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import app.common.network.MultipartRequest;
import app.config.ApiConfig;
import busstub.CardEndpoints;
import busstub.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ICCardApplyActivityTest {

    @Test
    public void uploadsBothPhotosChecksTheFormInOrderAndStoresTheApplication() throws Exception {
        TestSupport.startServer();
        TestSupport.login("u_card");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The Volley thread count is sampled before either activity starts, so the test can bound
        // the new threads they spawn to four.
        long threads = TestSupport.volleyThreads();
        // offline: the site list fails with a message instead of leaving the form behind the loading dialog
        TestSupport.offline(() -> Robolectric.buildActivity(ICCardApplyActivity.class).setup());
        TestSupport.idleUntil(() -> "网络错误，访问失败！".equals(ShadowToast.getTextOfLatestToast()) && !TestSupport.loading());
        ICCardApplyActivity activity = Robolectric.buildActivity(ICCardApplyActivity.class).setup().get();
        assertTrue(TestSupport.volleyThreads() - threads <= 4);
        Spinner sites = activity.findViewById(R.id.sp_site);
        // 请选择站点 and the three sites of region 370800
        TestSupport.idleUntil(() -> sites.getAdapter() != null && sites.getAdapter().getCount() == 4);

        // With no photo taken, submit must stop at the photo check, ahead of every text field.
        submitAndExpect(activity, "请拍摄身份证正反面!");
        // each photo's upload is answered before the next photo is taken, as on a phone
        takePhoto(activity, R.id.iv_pic1);
        TestSupport.idleUntil(() -> activity.idCardFrontUrl != null);
        takePhoto(activity, R.id.iv_pic2);
        TestSupport.idleUntil(() -> activity.idCardBackUrl != null);
        // The "swqj" prefix is paired with the front URL and "mtjj" with the back URL.
        assertUploaded(activity, "swqj", activity.idCardFrontUrl);
        assertUploaded(activity, "mtjj", activity.idCardBackUrl);
        // a deleted photo no longer counts: it is taken again
        activity.iv_pic1.performLongClick();
        // The long-press dialog's negative button removes the photo; the test then waits for the
        // front URL to be cleared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idleUntil(() -> activity.idCardFrontUrl == null);
        submitAndExpect(activity, "请拍摄身份证正反面!");
        takePhoto(activity, R.id.iv_pic1);
        TestSupport.idleUntil(() -> activity.idCardFrontUrl != null);
        // a photo file gone before its upload fails the upload, not a body cut short
        VolleyError[] failed = new VolleyError[1];
        // Method 1 is Volley's POST. The file part points at a file that was never written, so the
        // request must reach the error listener; the success listener fails the test if it is ever
        // called.
        SystemGlobalVar.requestQueue.add(new MultipartRequest(1, ApiConfig.baseUrl + "app/upload/uploadFiles.do",
                response -> fail(response.toString()), error -> failed[0] = error) {
            @Override
            public Map<String, File> getFileParts() {
                return Map.of("uploadFile", new File(activity.getExternalCacheDir(), "gone.jpg"));
            }
        });
        TestSupport.idleUntil(() -> failed[0] != null);

        submitAndExpect(activity, "请输入身份证号码");
        // This number has a bad check character, yet the next toast asks for the name: the name's
        // presence is checked before the ID format.
        activity.etIdNo.setText("370802199003073013");
        submitAndExpect(activity, "请输入姓名");
        activity.etName.setText("张伟");
        submitAndExpect(activity, "请输入正确的身份证号");
        activity.etIdNo.setText("370802199003073012");
        submitAndExpect(activity, "手机号码不能为空");
        // Once the phone is filled, the only gate left is the site spinner, still on its
        // placeholder row 0.
        activity.etPhone.setText("13800000003");
        submitAndExpect(activity, "请选择自取站点");

        // Card type row 1 is expected back as cardType "1", and site row 2 as the stored address.
        activity.spCardType.setSelection(1);
        sites.setSelection(2);
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped only around the click, so anything submit prints is captured; it
        // is restored before the assertions so later output reaches the console.
        System.setOut(new PrintStream(log, true));
        activity.btn_next.performClick();
        System.setOut(out);
        assertFalse(log.toString().contains("370802199003073012"));
        TestSupport.idleUntil(activity::isFinishing);
        assertEquals("申请已提交，请留意办理进度", ShadowToast.getTextOfLatestToast());
        JsonObject stored = null;
        // The stub's shared array is read under the Data.class lock, and the application is
        // matched by its front photo URL.
        synchronized (Data.class) {
            for (JsonElement e : Data.array("applications")) {
                if (e.getAsJsonObject().get("idCardFront").getAsString().equals(activity.idCardFrontUrl)) {
                    stored = e.getAsJsonObject();
                }
            }
        }
        assertEquals("u_card", stored.get("code").getAsString());
        assertEquals("370802199003073012", stored.get("idno").getAsString());
        assertEquals("张伟", stored.get("name").getAsString());
        assertEquals("13800000003", stored.get("phone").getAsString());
        assertEquals("1", stored.get("cardType").getAsString());
        assertEquals("火车站公交服务点", stored.get("address").getAsString());
        assertEquals(activity.idCardBackUrl, stored.get("idCardBack").getAsString());
        assertEquals("0", stored.get("status").getAsString());
    }

    /**
     * Writes a 64x40 JPEG to picTemp.jpg in the external cache dir before the click, then fakes a
     * RESULT_OK camera return with no data intent. The file must already exist when the result
     * arrives.
     */
    static void takePhoto(ICCardApplyActivity activity, int viewId) throws Exception {
        ImageIO.write(new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(activity.getExternalCacheDir(), "picTemp.jpg"));
        activity.findViewById(viewId).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    /**
     * Finds the first photoFiles entry whose key starts with the type prefix and compares its
     * bytes with the stub's upload for that URL; with no such entry the test fails.
     */
    static void assertUploaded(ICCardApplyActivity activity, String photoType, String path) throws Exception {
        for (Map.Entry<String, File> photo : activity.photoFiles.entrySet()) {
            if (photo.getKey().startsWith(photoType)) {
                assertArrayEquals(Files.readAllBytes(photo.getValue().toPath()), CardEndpoints.uploads.get(path));
                return;
            }
        }
        fail("no " + photoType + " photo");
    }

    static void submitAndExpect(ICCardApplyActivity activity, String toast) {
        activity.btn_next.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
