/*
 * Shows toasts, with the two-argument form using LENGTH_SHORT. Call from the main thread, since
 * Toast needs a thread with a Looper.
 */
package com.fenlazo.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void show(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
