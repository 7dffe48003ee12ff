package com.brinotro.xdddev.yuan;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Activity.removeDialog as Android has it: the managed dialog is dismissed, then forgotten.
 * Robolectric's only forgets it, so a progress dialog closed by BaseActivity.closeProgressBar stayed
 * on screen, over every later window, and took the touches meant for them.
 */
@Implements(Activity.class)
public class RemoveDialogShadow extends ShadowActivity {

    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
