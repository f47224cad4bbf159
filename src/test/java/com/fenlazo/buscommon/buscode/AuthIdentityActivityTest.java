/*
 * Drives the real-name form through its submit button. Each empty or malformed field must raise
 * its own toast, in a fixed order: the name, then whether an ID number is present, then its
 * format. Only a well-formed pair finishes the activity with RESULT_OK and returns both values as
 * the "name" and "idNo" extras.
 */
package com.fenlazo.buscommon.buscode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthIdentityActivityTest {

    @Test
    public void emptyOrWrongEntriesToastAndAGoodOneIsReturned() {
        // setup() runs create, start and resume, so the views exist and the submit listener is
        // attached before the first click.
        AuthIdentityActivity activity = Robolectric.buildActivity(AuthIdentityActivity.class).setup().get();
        activity.btn_submit.performClick();
        assertEquals("请输入真实姓名", ShadowToast.getTextOfLatestToast());
        activity.et_name.setText("陈静");
        activity.btn_submit.performClick();
        assertEquals("请输入身份证号码", ShadowToast.getTextOfLatestToast());
        // The rejected number differs from the accepted one below only in its last character, so
        // the check character alone decides the format toast.
        activity.et_id_number.setText("370802197208160031");
        activity.btn_submit.performClick();
        assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());

        activity.et_id_number.setText("370802197208160030");
        activity.btn_submit.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("陈静", result.getStringExtra("name"));
        assertEquals("370802197208160030", result.getStringExtra("idNo"));
    }
}
