package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.ui.activity.SystemCoversActivity;
import com.brinotro.xdddev.yuan.views.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Picture screens: system covers, cover/icon history, picking and filtering photos, full-screen view, cleaner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends WithBackend {

    private static void signIn(String mobile) throws Exception {
        Driver.register(backend, mobile, "secret1");
        ProfileProtocol.getFetchProtocol().execute();
    }

    /** Waits until the image view shows a bitmap. */
    private static void awaitImage(ImageView iv) {
        for (int i = 0; i < 100 && !(iv.getDrawable() instanceof BitmapDrawable); i++) {
            Driver.idle(100);
        }
        assertTrue(iv.getDrawable() instanceof BitmapDrawable);
    }

    private static void awaitFinish(Activity a) {
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Driver.idle(100);
        }
        assertTrue(a.isFinishing());
    }

    @Test
    public void choosingASystemCoverChangesTheProfileCover() throws Exception {
        signIn("13800000101");
        Activity covers = Driver.launch(new Intent(RuntimeEnvironment.getApplication(), SystemCoversActivity.class));
        awaitImage((ImageView) covers.findViewById(R.id.cover));
        HorizontalListView gallery = (HorizontalListView) covers.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getCount());

        gallery.performItemClick(null, 2, 2);
        covers.findViewById(R.id.common_title_right_clickable).performClick();
        awaitFinish(covers);

        String url = shadowOf(covers).getResultIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        assertTrue(url.endsWith("files/cover-2.png"));
        assertEquals(Activity.RESULT_OK, shadowOf(covers).getResultCode());
        assertEquals(url, ProfileDao.getCurrent().cover);
        ProfileProtocol.getFetchProtocol().execute();
        assertEquals(url, ProfileDao.getCurrent().cover);
    }
}
