/*
 * Shows a short snackbar with white message text and a "确定" action that closes it, keeping the one
 * currently shown in a static field.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

public class SnackbarUtils {
    /**
     * Holds the snackbar currently shown, so the action button dismisses whichever one is current.
     * Cleared once that snackbar is dismissed.
     */
    private static Snackbar toast = null;

    /**
     * A new call replaces the field before the previous snackbar is dismissed; the identity check
     * in onDismissed keeps that older snackbar's dismissal from clearing the newer one.
     */
    public static void show(View view, CharSequence charSequence) {
        toast = Snackbar.make(view, "", Snackbar.LENGTH_SHORT);
        // 改变默认的文本颜色
        setSnackbarMessageTextColor(toast, Color.parseColor("#FFFFFF"));

        toast.setText(charSequence);

        toast.setAction("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 toast.dismiss();
            }
        }).setActionTextColor(Color.parseColor("#1bb8ce"));
        toast.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (toast == snackbar) {
                    toast = null;
                }
            }
        });
        toast.show();
    }


    /**
     * Finds the message TextView by the design library id R.id.snackbar_text inside the snackbar's
     * view, so it depends on that layout containing the id.
     */
    public static void setSnackbarMessageTextColor(Snackbar snackbar, int color) {
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(color);
    }
}
