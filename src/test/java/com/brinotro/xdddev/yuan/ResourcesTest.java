/*
 * Inflates app layouts under Robolectric and checks that each id the screens look up is present as
 * a view of the type they cast it to. It also checks a few formatted strings, array sizes and one
 * drawable type. The has helper looks up the id and fails with the id's resource entry name, so a
 * failed check names the missing or mistyped view. Each test inflates its layouts fresh, without a
 * parent.
 */
package com.brinotro.xdddev.yuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.views.HorizontalListView;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The layouts inflate with the ids the screens look up, of the types they cast to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    /**
     * The application context from Robolectric's runtime resolves the app's own resources, strings
     * and layouts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private View inflate(int layout) {
        // With a null root, the layout's own top view is returned and is not attached to anything.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    private static void has(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        // isInstance is false for null, so a missing id fails exactly like a view of the wrong
        // type.
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
    }

    @Test
    public void splashAndSignInLayouts() {
        View splash = inflate(R.layout.splash_activity);
        has(splash, R.id.iv_ad, ImageView.class);
        has(splash, R.id.ll_wel, LinearLayout.class);

        View signIn = inflate(R.layout.signin_activity);
        has(signIn, R.id.rl_signin, RelativeLayout.class);
        // TitleActionBar inflates its own layout in its constructor, so this check also proves the
        // title bar's layout inflates.
        has(signIn, R.id.common_title, TitleActionBar.class);
        has(signIn, R.id.login_name, EditText.class);
        has(signIn, R.id.edit_passwd, EditText.class);
        has(signIn, R.id.reset_password, TextView.class);
        has(signIn, R.id.clean_login_name, RelativeLayout.class);
        has(signIn, R.id.horizontal_account_list, HorizontalListView.class);
        // SignInActivity casts the container's LayoutParams to RelativeLayout.LayoutParams.
        View container = signIn.findViewById(R.id.horizontal_account_list_container);
        assertTrue(container instanceof LinearLayout);
        // This holds only when the container sits directly inside a RelativeLayout in
        // signin_activity.
        assertTrue(container.getLayoutParams() instanceof RelativeLayout.LayoutParams);
        for (int id : new int[] {R.id.btn_submit, R.id.tv_communition, R.id.btn_register,
                R.id.keyboard_overlay, R.id.splash_logo, R.id.editor_underline_login_name}) {
            // These ids are checked only for presence, not for type.
            assertTrue(signIn.findViewById(id) != null);
        }
    }

    @Test
    public void rowLayoutsKeepTheirChildren() {
        View confirm = inflate(R.layout.scan_finish_confirm_layout);
        has(confirm, R.id.confirm_signin, Button.class);
        has(confirm, R.id.common_cancel, Button.class);

        View notify = inflate(R.layout.setting_notify_activity);
        for (int row : new int[] {R.id.settings_notify_tune, R.id.settings_notif_comment,
                R.id.settings_notif_emotion, R.id.settings_notif_chat, R.id.settings_notif_yuan}) {
            // Each row view must itself contain a setting_key label and a checkbox, because the
            // lookups search only inside that row.
            View v = notify.findViewById(row);
            has(v, R.id.setting_key, TextView.class);
            has(v, R.id.setting_chkbox_value_push, CheckBox.class);
        }
    }

    @Test
    public void formattedStringsAndArrays() {
        Resources res = context.getResources();
        // The expected text fixes both the wording and where the formatted count goes.
        assertEquals("共3名学生", res.getString(R.string.stu_list_stu_count_format, 3));
        assertEquals("确定将小明转到大一班吗？",
                res.getString(R.string.stu_list_transfer_to_class_with_name, "小明", "大一班"));
        assertEquals(5, res.getStringArray(R.array.credits_array).length);
        assertEquals(3, res.getStringArray(R.array.publish_sms_mode_array).length);
        // The arrow must resolve to a plain bitmap drawable, not to another drawable type.
        assertTrue(res.getDrawable(R.drawable.common_arrow_light)
                instanceof android.graphics.drawable.BitmapDrawable);
    }
}
