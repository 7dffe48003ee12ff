/*
 * Shows short toasts by posting them to XddApp.handler, with XddApp.context as the toast context.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.widget.Toast;

import com.brinotro.xdddev.yuan.XddApp;

public class UIUtils {

    /** 可在任意线程调用，在主线程弹出 */
    public static void showToastSafe(final String text) {
        XddApp.handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(XddApp.context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
