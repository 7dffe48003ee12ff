// Stand-in for cn.carbs.android.library.MDDialog (a Material-style dialog around a custom content
// view), backed by a plain android.app.AlertDialog. Only the Builder calls this app makes.
package cn.carbs.android.library;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class MDDialog extends AlertDialog {

    private int widthMaxPx;

    MDDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        super.show();
        int screen = getContext().getResources().getDisplayMetrics().widthPixels;
        getWindow().setLayout(Math.min(screen, widthMaxPx), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    public interface ContentViewOperator {
        void operate(View contentView);
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private final int windowAnimations;
        private int contentLayout;
        private ContentViewOperator operator;
        private int cornerRadiusDp;
        private int widthMaxDp = Integer.MAX_VALUE / 4;
        private MDDialog dialog;

        /** theme 0 = the default dialog theme; windowAnimations 0 = none set. */
        public Builder(Context context, int theme, int windowAnimations) {
            this.context = context;
            this.theme = theme;
            this.windowAnimations = windowAnimations;
        }

        public Builder setContentView(int layoutRes) {
            contentLayout = layoutRes;
            return this;
        }

        public Builder setContentViewOperator(ContentViewOperator operator) {
            this.operator = operator;
            return this;
        }

        /** This stand-in has no title: only the content view is shown. */
        public Builder setShowTitle(boolean show) {
            // The flag is ignored, so even true shows no title bar, unlike the library's dialog,
            // which can show one.
            return this;
        }

        /** This stand-in has no buttons: only the content view is shown. */
        public Builder setShowButtons(boolean show) {
            return this;
        }

        public Builder setBackgroundCornerRadius(int dp) {
            cornerRadiusDp = dp;
            return this;
        }

        public Builder setWidthMaxDp(int dp) {
            widthMaxDp = dp;
            return this;
        }

        public MDDialog create() {
            float density = context.getResources().getDisplayMetrics().density;
            dialog = new MDDialog(context, theme);
            View content = LayoutInflater.from(context).inflate(contentLayout, null);
            if (operator != null) {
                operator.operate(content);
            }
            dialog.setView(content);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.WHITE);
            bg.setCornerRadius(cornerRadiusDp * density);
            dialog.getWindow().setBackgroundDrawable(bg);
            if (windowAnimations != 0) {
                dialog.getWindow().setWindowAnimations(windowAnimations);
            }
            dialog.widthMaxPx = (int) (widthMaxDp * density);
            return dialog;
        }

        public MDDialog getDialog() {
            return dialog;
        }
    }
}
