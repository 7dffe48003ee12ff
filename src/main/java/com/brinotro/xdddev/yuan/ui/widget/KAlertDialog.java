/*
 * Supplies an AlertDialog.Builder subclass whose dialogs always use the platform's device-default
 * light alert theme.
 */
package com.brinotro.xdddev.yuan.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 应用统一风格的 AlertDialog。
 */
public class KAlertDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
        }
    }
}
