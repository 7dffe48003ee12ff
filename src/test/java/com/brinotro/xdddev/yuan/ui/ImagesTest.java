/*
 * Runs the app's picture flows under Robolectric with native graphics, so bitmaps really encode
 * and decode and pixel colours can be checked. signIn registers MediaStoreProvider under the
 * "media" authority, and addToGallery writes rows to it for JPEG and video files made in the app's
 * DCIM folder. Each test launches a screen, clicks through it, and passes results from child to
 * parent by hand with started and deliver. await and awaitFinish idle the main looper until
 * background work settles. The checks cover the profile, the backend's stored files and decoded
 * pixels.
 */
package com.brinotro.xdddev.yuan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.WithBackend;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.PhotoDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.ImageEntry;
import com.brinotro.xdddev.yuan.entity.Photo;
import com.brinotro.xdddev.yuan.newadd.fragment.DiscoveryFragment;
import com.brinotro.xdddev.yuan.newadd.utils.ImageHandler1;
import com.brinotro.xdddev.yuan.protocol.AlbumProtocol;
import com.brinotro.xdddev.yuan.protocol.CoverIconProtocol;
import com.brinotro.xdddev.yuan.protocol.ProfileProtocol;
import com.brinotro.xdddev.yuan.system.DownloadedImageManager;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.activity.ImageChooseActivity;
import com.brinotro.xdddev.yuan.ui.activity.ImageSelectActivity;
import com.brinotro.xdddev.yuan.ui.activity.PhotoGridActivity;
import com.brinotro.xdddev.yuan.ui.activity.PhotoViewActivity;
import com.brinotro.xdddev.yuan.ui.activity.StorageCleanerDialogActivity;
import com.brinotro.xdddev.yuan.views.HorizontalListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Picture screens: covers and icons with their history, system covers, picking and filtering photos, video, viewer, cleaner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends WithBackend {

    /**
     * Title extra that photoGrid sets on the history screen.
     */
    private static final String TITLE = "com.brinotro.xdddev.yuan.title";

    /** The device's media store: rows of pictures and videos ("images"/"video" tables). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * In-memory database, since create(null) opens one with no file. Both tables live only as
         * long as this provider instance.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"images", "video"}) {
                // The two tables share one schema, so the same columns serve pictures and videos.
                db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                        + " bucket_display_name TEXT, date_modified INTEGER)");
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Media uris look like external/images/media with an optional row id, and path segment
            // 1 names the table. When the last segment is not "media", any selection is replaced
            // by a match on that _id, so external/images/media/3 reads row 3 only.
            String table = uri.getPathSegments().get(1);
            if (!uri.getLastPathSegment().equals("media")) {
                selection = "_id=" + Long.parseLong(uri.getLastPathSegment());
            }
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends the new row id to the table uri, in the form that query above reads back.
            // SQLiteDatabase.insert gives -1 on failure, so such a uri ends in -1 and matches no
            // row.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(1), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static File dir() {
        // Pictures go under the app's files folder, so no external storage is needed. mkdirs does
        // nothing when the folder already exists.
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCIM");
        d.mkdirs();
        return d;
    }

    /** A JPEG file of one colour. */
    static File jpeg(String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(dir(), name);
        FileOutputStream out = new FileOutputStream(f);
        // Quality 95 keeps the single colour close to the input, which the later pixel checks rely
        // on.
        b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return f;
    }

    /** The file as a row of the media store's pictures, in an album (bucket); returns its content uri. */
    static Uri addToGallery(File f, String bucketId, String bucketName, long modified) {
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("bucket_id", bucketId);
        v.put("bucket_display_name", bucketName);
        v.put("date_modified", modified);
        // A name ending in .mp4 goes to the video table and anything else to the pictures table.
        Uri table = f.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    private static void signIn(String mobile) throws Exception {
        // The provider must exist before any screen queries the media store. Each test registers
        // its own mobile number, and the profile fetch then makes that account current.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
        Driver.register(backend, mobile, "secret1");
        ProfileProtocol.getFetchProtocol().execute();
    }

    private static void await(Activity a, Runnable check) {
        // Reruns the check until it stops throwing AssertionError, idling 100 between tries. If
        // the try with i = 301 also fails, its error is rethrown, so there are at most 302 tries.
        for (int i = 0; ; i++) {
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i > 300) {
                    throw e;
                }
                Driver.idle(100);
            }
        }
    }

    private static void awaitFinish(final Activity a) {
        await(a, () -> assertTrue(a.isFinishing()));
    }

    /** The started activity that the app expects a result from; fails if none. */
    private static Intent started(String what) {
        // A null from Driver.nextStarted becomes a failure message naming the screen that was
        // expected.
        Intent i = Driver.nextStarted(30);
        assertNotNull("no activity started, expected " + what, i);
        return i;
    }

    /** Hands the finished child's result to the parent that started it with this intent. */
    private static void deliver(Activity parent, Intent started, Activity child) {
        // The child must have finished first, or its result code and intent are not final yet.
        awaitFinish(child);
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        Driver.idle(10);
    }

    private static void clickTitleRight(Activity a) {
        a.findViewById(R.id.common_title_right_clickable).performClick();
    }

    private static void clickDialogItem(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        shadowOf(d).clickOnItem(item);
        Driver.idle(10);
    }

    private static Activity photoGrid(int type, String userId) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoGridActivity.class);
        // Type 0 shows the icon history and Type 1 the cover history, as the first test uses them.
        i.putExtra("com.brinotro.xdddev.yuan.Type", type);
        i.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        i.putExtra(TITLE, "个人资料");
        return Driver.launch(i);
    }

    private static int gridCount(Activity grid) {
        return ((GridView) grid.findViewById(R.id.photo_list)).getAdapter().getCount();
    }

    @Test
    public void anAvatarFromTheGalleryAndACoverFromTheCameraAreCroppedUploadedAndListed() throws Exception {
        signIn("13800000100");
        String me = ProfileDao.getCurrent().id;
        Uri picked = addToGallery(jpeg("icon.jpg", 400, 300, Color.RED), "1", "相机", 1);

        // icon history → add → icon dialog → gallery → crop → upload
        final Activity icons = photoGrid(0, me);
        await(icons, () -> assertEquals(View.VISIBLE, icons.findViewById(R.id.no_photo_description).getVisibility()));
        clickTitleRight(icons);
        Intent chooseIntent = started("chooser");
        // The icon history starts the chooser with Type 1.
        assertEquals(1, chooseIntent.getIntExtra("com.brinotro.xdddev.yuan.Type", -1));
        Activity chooser = Driver.launch(chooseIntent);
        // Chooser row 1 is the gallery; it is answered with the uri of the row added above.
        clickDialogItem(1);
        Intent gallery = started("gallery");
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        Intent cropIntent = started("crop");
        Activity crop = Driver.launch(cropIntent);
        crop.findViewById(R.id.widget_title_left).performClick();  // cancelled: the gallery opens again
        deliver(chooser, cropIntent, crop);
        gallery = started("gallery again");
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        cropIntent = started("crop");
        crop = Driver.launch(cropIntent);
        // Confirming the crop returns the cropped file to the chooser. The chooser then reports to
        // the history screen, which uploads the file and lists it.
        clickTitleRight(crop);
        deliver(chooser, cropIntent, crop);
        deliver(icons, chooseIntent, chooser);
        await(icons, () -> assertEquals(1, gridCount(icons)));
        String icon = ProfileDao.getCurrent().icon;
        assertTrue(icon.startsWith(backend.url() + "files/"));
        String cropped = shadowOf(crop).getResultIntent().getStringExtra("com.brinotro.xdddev.yuan.String");
        Bitmap square = BitmapFactory.decodeFile(cropped);
        // The 400×300 red picture comes back as a 320×320 square that is still red at its centre.
        assertEquals(320, square.getWidth());
        assertEquals(320, square.getHeight());
        int px = square.getPixel(160, 160);
        assertTrue(Color.red(px) > 200 && Color.green(px) < 60);

        // cover history → add → cover dialog → the app's own camera → crop → upload
        Camera.CameraInfo back = new Camera.CameraInfo();
        // A back-facing camera has to be registered before the app's own camera screen opens.
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        final Activity covers = photoGrid(1, me);
        clickTitleRight(covers);
        chooseIntent = started("chooser");
        chooser = Driver.launch(chooseIntent);
        // Chooser row 0 opens the app's camera.
        clickDialogItem(0);
        Intent cameraIntent = started("camera");
        Activity camera = Driver.launch(cameraIntent);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap shot = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        shot.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // The shutter starts the capture. The blue JPEG is then fed to the activity's picture
        // callback, as the camera would deliver it.
        camera.findViewById(R.id.camera_shutter).performClick();
        ((Camera.PictureCallback) camera).onPictureTaken(jpeg.toByteArray(), null);
        deliver(chooser, cameraIntent, camera);
        cropIntent = started("crop");
        // For a cover taken by the camera, the crop is started with crop_type 0.
        assertEquals(0, cropIntent.getIntExtra("crop_type", -1));
        crop = Driver.launch(cropIntent);
        clickTitleRight(crop);
        deliver(chooser, cropIntent, crop);
        deliver(covers, chooseIntent, chooser);
        await(covers, () -> assertEquals(1, gridCount(covers)));
        assertTrue(ProfileDao.getCurrent().cover.startsWith(backend.url() + "files/"));
        // Uploading a cover must leave the icon set earlier unchanged.
        assertEquals(icon, ProfileDao.getCurrent().icon);
    }

    @Test
    public void choosingASystemCoverChangesTheProfileCover() throws Exception {
        signIn("13800000101");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageChooseActivity.class);
        i.putExtra("com.brinotro.xdddev.yuan.Type", 0).putExtra("com.brinotro.xdddev.yuan.flag", true);
        Activity chooser = Driver.launch(i);
        // With these extras, chooser row 2 leads to the system covers. Their screen must show a
        // decoded cover before the gallery is used.
        clickDialogItem(2);
        Intent coversIntent = started("system covers");
        final Activity covers = Driver.launch(coversIntent);
        await(covers, () -> assertTrue(((ImageView) covers.findViewById(R.id.cover)).getDrawable() instanceof BitmapDrawable));
        HorizontalListView gallery = (HorizontalListView) covers.findViewById(R.id.gallery);
        assertEquals(3, gallery.getAdapter().getCount());

        // Three system covers are offered. Position 2 is picked, so the result names cover-2.png.
        gallery.performItemClick(null, 2, 2);
        clickTitleRight(covers);
        deliver(chooser, coversIntent, covers);
        awaitFinish(chooser);

        Intent result = shadowOf(chooser).getResultIntent();
        // The chooser answers with Type 10 and the chosen url. The profile already holds that url,
        // and still does after a fresh fetch. The server's cover album lists it first.
        assertEquals(10, result.getIntExtra("com.brinotro.xdddev.yuan.Type", -1));
        String url = result.getStringExtra("com.brinotro.xdddev.yuan.String");
        assertEquals(backend.url() + "files/cover-2.png", url);
        assertEquals(url, ProfileDao.getCurrent().cover);
        ProfileProtocol.getFetchProtocol().execute();
        assertEquals(url, ProfileDao.getCurrent().cover);
        AlbumProtocol.getPhotosByActionXrepProtocol("cover", null, null, 32, null).execute();
        assertEquals(url, PhotoDao.getPhotoListByUserId(ProfileDao.getCurrent().id, "cover").get(0).url);
    }

    @Test
    public void inTheHistoryAPhotoIsDeletedAndAnotherSetAsCurrent() throws Exception {
        signIn("13800000102");
        String me = ProfileDao.getCurrent().id;
        for (int c : new int[]{Color.RED, Color.GREEN, Color.BLUE}) {
            // Three icons, one per colour, are uploaded straight through the protocol. The grid
            // lists them with the current icon at position 0, and position 2 is the oldest.
            new CoverIconProtocol(1, jpeg("i" + c + ".jpg", 50, 50, c).getPath()).execute();
        }
        final Activity grid = photoGrid(0, me);
        await(grid, () -> assertEquals(3, gridCount(grid)));
        GridView photos = (GridView) grid.findViewById(R.id.photo_list);
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < 3; i++) {
            urls.add(((Photo) photos.getAdapter().getItem(i)).url);
        }
        assertEquals(urls.get(0), ProfileDao.getCurrent().icon);

        // open the oldest and delete it: the grid loses it
        photos.performItemClick(null, 2, 2);
        Intent open = started("gallery");
        // The viewer opens at the tapped index.
        assertEquals(2, open.getIntExtra("index", -1));
        Activity one = Driver.launch(open);
        one.findViewById(R.id.gallery_delete).performClick();
        final Activity viewer = one;
        // Deleting in the viewer drops its pager to two pages. The grid learns of the deletion
        // only through the result delivered below.
        await(viewer, () -> assertEquals(2, ((ViewPager) viewer.findViewById(R.id.gallery_pager)).getAdapter().getCount()));
        one.onBackPressed();
        deliver(grid, open, one);
        assertEquals(2, gridCount(grid));

        // open the second and set it as the current icon: it moves to the front
        photos.performItemClick(null, 1, 1);
        open = started("gallery");
        one = Driver.launch(open);
        one.findViewById(R.id.gallery_set_current).performClick();
        deliver(grid, open, one);
        // The grid reorders in the background once the result arrives, so the test waits for the
        // second url to lead. The profile must then hold that url, before and after a fresh fetch.
        await(grid, () -> assertEquals(urls.get(1), ((Photo) ((GridView) grid
                .findViewById(R.id.photo_list)).getAdapter().getItem(0)).url));
        assertEquals(2, gridCount(grid));
        assertEquals(urls.get(1), ProfileDao.getCurrent().icon);
        ProfileProtocol.getFetchProtocol().execute();
        assertEquals(urls.get(1), ProfileDao.getCurrent().icon);
    }

    private static View cell(GridView grid, int position) {
        // Builds a fresh cell view for the position, to pass to performItemClick as the clicked
        // view.
        return grid.getAdapter().getView(position, null, grid);
    }

    @Test
    public void threePhotosFromTwoAlbumsAreFilteredAndReturnedAndATenthIsRefused() throws Exception {
        signIn("13800000103");
        for (int i = 0; i < 2; i++) {
            // Two camera shots (bucket 10, modified 100 and 101) and three screenshots (bucket 20,
            // modified 10 to 12) are added, each in its own colour.
            addToGallery(jpeg("cam" + i + ".jpg", 80, 60, Color.rgb(200, 40 * i, 30)), "10", "相机", 100 + i);
        }
        for (int i = 0; i < 3; i++) {
            addToGallery(jpeg("shot" + i + ".jpg", 60, 80, Color.rgb(30, 200, 40 * i)), "20", "截图", 10 + i);
        }
        ArrayList<String> earlier = new ArrayList<String>();
        // Six earlier picks are passed in. With two picks in the first album and one in the second
        // the total reaches nine, and a tenth pick is refused with a toast.
        for (int i = 0; i < 6; i++) {
            ImageEntry ie = new ImageEntry();
            ie.id = 1000 + i;
            ie.originalPath = ie.actualPath = jpeg("old" + i + ".jpg", 40, 40, Color.YELLOW).getPath();
            earlier.add(ie.toJson());
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageSelectActivity.class);
        i.putStringArrayListExtra("com.brinotro.xdd.filter_image_list", earlier);
        ActivityController<ImageSelectActivity> c = Robolectric.buildActivity(ImageSelectActivity.class, i).setup();
        final ImageSelectActivity select = c.get();
        final GridView grid = (GridView) select.findViewById(R.id.gv_camera_albums);
        await(select, () -> assertEquals(3, grid.getAdapter().getCount()));  // camera cell + 2 photos
        grid.performItemClick(cell(grid, 1), 1, 1);
        grid.performItemClick(cell(grid, 2), 2, 2);

        clickTitleRight(select);
        Intent albumsIntent = started("albums");
        Activity albums = Driver.launch(albumsIntent);
        ListView list = (ListView) albums.findViewById(R.id.albums_list);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        // The select screen is paused while the albums screen is in front and resumed after its
        // result, as on a real return. Album row 1 then shows the camera cell plus three
        // screenshots.
        c.pause();
        deliver(select, albumsIntent, albums);
        c.resume();
        await(select, () -> assertEquals(4, grid.getAdapter().getCount()));
        grid.performItemClick(cell(grid, 1), 1, 1);
        // With 6 + 2 + 1 = 9 picks the button shows 9, and the next tap only shows the over-nine
        // toast.
        assertEquals(select.getString(R.string.select_btn_count, 9),
                ((Button) select.findViewById(R.id.btn_sure)).getText().toString());
        grid.performItemClick(cell(grid, 2), 2, 2);
        assertEquals(select.getString(R.string.select_image_more_9), ShadowToast.getTextOfLatestToast());

        select.findViewById(R.id.btn_sure).performClick();
        Intent filterIntent = started("filter");
        // All nine pictures go to the filter screen.
        assertEquals(9, filterIntent.getStringArrayListExtra("com.brinotro.xdd.filter_image_list").size());
        Activity filter = Driver.launch(filterIntent);
        ((RadioGroup) filter.findViewById(R.id.filter_group)).check(2);  // 黑白, for the first picture
        clickTitleRight(filter);
        deliver(select, filterIntent, filter);
        awaitFinish(select);

        // Every returned picture is a new file whose path contains filter_. Result 0 is the yellow
        // earlier picture turned gray, so R, G and B lie within 8 of each other. Result 8 is the
        // last green screenshot, keeping its colour.
        ArrayList<String> result = shadowOf(select).getResultIntent().getStringArrayListExtra("com.brinotro.xdd.filter_image_list");
        assertEquals(9, result.size());
        for (String json : result) {
            ImageEntry ie = ImageEntry.fromJson(json);
            assertTrue(ie.actualPath.contains("filter_") && new File(ie.actualPath).exists());
        }
        Bitmap gray = BitmapFactory.decodeFile(ImageEntry.fromJson(result.get(0)).actualPath);
        int px = gray.getPixel(20, 20);
        assertTrue(Math.abs(Color.red(px) - Color.blue(px)) < 8 && Math.abs(Color.red(px) - Color.green(px)) < 8);
        px = BitmapFactory.decodeFile(ImageEntry.fromJson(result.get(8)).actualPath).getPixel(20, 20);
        assertTrue(Color.green(px) > 150 && Color.red(px) < 80);
    }

    private static Activity videoChooser() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), ImageChooseActivity.class);
        i.putExtra("com.brinotro.xdddev.yuan.Type", 31);
        i.putExtra("com.brinotro.xdddev.yuan.flag", false);
        i.putExtra("com.brinotro.xdddev.camera_activity.length_limitation", 1);
        return Driver.launch(i);
    }

    @Test
    public void aPickedVideoReturnsItsPathAndOneOverTheLimitIsRefused() throws Exception {
        signIn("13800000104");
        File small = new File(dir(), "small.mp4");
        // small is 200 KiB and must pass. large is one byte over 30 MiB and must be refused.
        new RandomAccessFile(small, "rw").setLength(200 * 1024);
        File large = new File(dir(), "large.mp4");
        new RandomAccessFile(large, "rw").setLength(30 * 1024 * 1024 + 1);
        Uri smallUri = addToGallery(small, "10", "相机", 1);
        Uri largeUri = addToGallery(large, "10", "相机", 2);

        Activity chooser = videoChooser();
        Intent gallery = started("video picker");
        assertEquals("video/*", gallery.getType());
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(smallUri));
        awaitFinish(chooser);
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chooser returns the file path of the picked media row, Type 31 and the flag set to
        // true, though it was launched with false.
        assertEquals(small.getPath(), result.getStringExtra("com.brinotro.xdddev.yuan.String"));
        assertEquals(31, result.getIntExtra("com.brinotro.xdddev.yuan.Type", -1));
        assertTrue(result.getBooleanExtra("com.brinotro.xdddev.yuan.flag", false));

        chooser = videoChooser();
        gallery = started("video picker");
        shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(largeUri));
        awaitFinish(chooser);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertEquals(chooser.getString(R.string.upload_video_too_large), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anImageIsShownFullScreenAndATapClosesIt() throws Exception {
        signIn("13800000105");
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class);
        // cover-1.png from the backend must decode at a 640:360 aspect, within 0.02. A tap on the
        // photo finishes the screen.
        i.putExtra("com.brinotro.xdddev.yuan.String", backend.url() + "files/cover-1.png");
        i.putExtra("com.brinotro.xdddev.yuan.Type", 1);
        final Activity view = Driver.launch(i);
        final ImageView photo = (ImageView) view.findViewById(R.id.photo_view);
        await(view, () -> assertTrue(photo.getDrawable() instanceof BitmapDrawable));
        Bitmap b = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(640f / 360, (float) b.getWidth() / b.getHeight(), 0.02f);
        photo.performClick();
        assertTrue(view.isFinishing());
    }

    @Test
    public void theCleanerFreesTheCachedPictures() throws Exception {
        // A 4 KiB file in the download cache, which cleaning must delete.
        File cached = new File(DownloadedImageManager.getInstance().getCacheDirectory(), "thumbnail_x");
        new RandomAccessFile(cached, "rw").setLength(4096);
        ActivityController<StorageCleanerDialogActivity> screen = Robolectric.buildActivity(StorageCleanerDialogActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StorageCleanerDialogActivity.class)).setup();
        Activity cleaner = screen.get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(cleaner.getString(R.string.storage_clean_confirmation), shadowOf(d).getMessage().toString());
        // the end of the cleaning held back: till then the screen stays, showing its progress
        Handler main = XddApp.handler;
        final List<Runnable> ends = new CopyOnWriteArrayList<Runnable>();
        // Every message sent through XddApp.handler is stored instead of sent, so the callback
        // that ends cleaning is held. The original handler is put back in finally, even when the
        // wait fails.
        XddApp.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                return ends.add(msg.getCallback());
            }
        };
        try {
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Driver.until(10, () -> !ends.isEmpty());
        } finally {
            XddApp.handler = main;
        }
        // While the end is held, the screen stays open and its progress dialog shows.
        assertFalse(cleaner.isFinishing());
        assertTrue(((BaseActivity) cleaner).progressDialog.isShowing());
        // the phone turned meanwhile: the same screen, closed by the end of the cleaning
        Configuration turned = new Configuration(cleaner.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // assertSame shows the activity was not recreated by the turn, so the held callbacks still
        // reach the same instance.
        assertSame(cleaner, screen.get());
        for (Runnable end : ends) {
            // Replaying the held callbacks on the real main handler lets cleaning finish. The
            // screen then closes and the cached file is gone.
            main.post(end);
        }
        awaitFinish(cleaner);
        await(cleaner, () -> assertFalse(cached.exists()));
    }

    @Test
    public void theDiscoveryCarouselAdvancesOnItsMessages() {
        DiscoveryFragment f = new DiscoveryFragment();
        // The fragment is never attached; only its pager field and handler are used. The 1000-page
        // adapter keeps advancing from running off the end.
        f.mImgVp = new ViewPager(RuntimeEnvironment.getApplication());
        f.mImgVp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 1000;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                View v = new View(container.getContext());
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(android.view.ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // After MSG_BREAK_SILENT, 8.1 seconds of looper time move the pager from 0 to 2. After
        // MSG_KEEP_SILENT, the next 8.1 seconds leave it at 2.
        f.vpHandler.sendEmptyMessage(ImageHandler1.MSG_BREAK_SILENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(2, f.mImgVp.getCurrentItem());
        f.vpHandler.sendEmptyMessage(ImageHandler1.MSG_KEEP_SILENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100));
        assertEquals(2, f.mImgVp.getCurrentItem());
        // a page picked by hand: the next tick goes on from there
        f.vpHandler.sendMessage(Message.obtain(f.vpHandler, ImageHandler1.MSG_PAGE_CHANGED, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
        f.vpHandler.sendEmptyMessage(ImageHandler1.MSG_UPDATE_IMAGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41, f.mImgVp.getCurrentItem());
    }
}
