/*
 * Checks SystemImageManager and ImageLoader using thumbnails written straight into the manager's
 * file cache. cache() writes a blank PNG where the manager looks for a url's thumbnail, so loads
 * decode local files. Two urls are loaded into one ImageView to check that the later request is
 * the one shown. The test then checks that decoded bitmaps are cached, recycled by
 * releaseAllCachedBitmap and decoded afresh afterwards.
 */
package com.brinotro.xdddev.yuan.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brinotro.xdddev.yuan.protocol.ImageProtocol.Shrink;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * Writes a blank w×h PNG at the thumbnail path that getImageFilePath gives for the url.
     */
    private static void cache(ImageManager m, String url, int w, int h) throws Exception {
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png",
                new File(m.getImageFilePath(url, Shrink.THUMBNAIL)));
    }

    @Test
    public void rowShowsItsLastUrlAndReleaseFreesTheCache() throws Exception {
        SystemImageManager m = SystemImageManager.getInstance();
        ImageView iv = new ImageView(RuntimeEnvironment.getApplication());
        // Nothing is on disk yet, so the lookup returns null.
        assertNull(m.getImageForImageView("covers/a.jpg", Shrink.THUMBNAIL, iv));
        cache(m, "covers/a.jpg", 1000, 500);
        cache(m, "covers/b.jpg", 60, 90);

        // A reused row asks for a, then b: only b may end up in the view.
        ImageLoader.load(m, "covers/a.jpg", Shrink.THUMBNAIL, iv, iv.getContext());
        ImageLoader.load(m, "covers/b.jpg", Shrink.THUMBNAIL, iv, iv.getContext());
        // Waits until a's bitmap is cached as well as a drawable shown. Waiting for both means a's
        // load has finished and cannot replace b later. The wait is up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && (m.getBitmap("covers/a.jpg", Shrink.THUMBNAIL) == null
                || !(iv.getDrawable() instanceof BitmapDrawable)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // Height 90 is b's. a, sampled to 250 wide, would be 125 high.
        assertEquals(90, shown.getHeight());

        Bitmap a = m.getImageForImageView("covers/a.jpg", Shrink.THUMBNAIL, iv);
        assertEquals(250, a.getWidth()); // 1000x500 sampled down for a 240px thumbnail
        // A second lookup returns the same cached object, not a new decode.
        assertSame(a, m.getImageForImageView("covers/a.jpg", Shrink.THUMBNAIL, iv));
        m.releaseAllCachedBitmap();
        // Releasing recycles every cached bitmap, including the one the view shows.
        assertTrue(a.isRecycled() && shown.isRecycled());
        Bitmap again = m.getImageForImageView("covers/a.jpg", Shrink.THUMBNAIL, iv);
        assertNotSame(a, again);
        assertFalse(again.isRecycled());
    }
}
