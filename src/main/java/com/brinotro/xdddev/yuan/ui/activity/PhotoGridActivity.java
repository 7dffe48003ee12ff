/*
 * Shows a paged grid of photos, either from one album or from a user's cover or icon photos.
 * onCreate picks the mode from the intent extras, fills the grid from photos already stored in
 * PhotoDao, then asks the server for the newest 32. After each successful request the list is read
 * back from PhotoDao and merged into the adapter. Scrolling to the end pages further back through
 * loadMorePicture. Returning from the gallery, the image chooser or an upload fetches from the
 * first item's time forward. The isLoading and canLoad flags, checked under LOCK, keep scrolling
 * from starting a second paging request while one runs, and stop paging once a page comes back
 * short.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.dao.PhotoDao;
import com.brinotro.xdddev.yuan.dao.ProfileDao;
import com.brinotro.xdddev.yuan.entity.Album;
import com.brinotro.xdddev.yuan.entity.Photo;
import com.brinotro.xdddev.yuan.entity.Profile;
import com.brinotro.xdddev.yuan.exception.XddException;
import com.brinotro.xdddev.yuan.protocol.AlbumProtocol;
import com.brinotro.xdddev.yuan.protocol.CoverIconProtocol;
import com.brinotro.xdddev.yuan.task.util.TaskUtil;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.adapter.PhotoGridAdapter;
import com.brinotro.xdddev.yuan.views.TitleActionBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PhotoGridActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    private PhotoGridAdapter photoGridAdapter;
    /**
     * Either "cover" or "icon" in the two non-album modes; it is both the server action and the
     * PhotoDao key. It stays null in album mode.
     */
    private String action;
    private String userId;
    /**
     * 1 means covers and 0 means icons; it is -1 when the intent has no type. In album mode it is
     * replaced by album.type.
     */
    private int mType;
    private GridView photoGrid;
    private Album album;
    private TitleActionBar mTitleActionBar;
    private TextView noPhoto;
    private int mScrollState;
    /**
     * Cleared when a full-page request returns fewer than 32 photos, or any request returns none;
     * after that loadMorePicture does nothing.
     */
    private boolean canLoad = true;
    private Object LOCK = new Object();
    private List<Photo> photos = new ArrayList<Photo>();
    /**
     * Set only by loadMorePicture and cleared at the end of every getPhotos completion, success or
     * failure.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_grid_activity);

        if (!mInitViewFail) {
            Bundle bundle = getIntent().getExtras();

            if (bundle != null) {
                album = (Album) bundle.getSerializable("com.brinotro.xdddev.yuan.Object");
                mType = bundle.getInt("com.brinotro.xdddev.yuan.Type", -1);

                userId = bundle.getString("com.brinotro.xdd.medal_grid.student_id");
            }

            // 1 = covers, 0 = icons
            if (album == null && mType != 1 && mType != 0) {
                finish();
                return;
            }

            // Album mode overrides the intent's user id and type with the album's own values, and
            // leaves action null.
            if (album != null) {
                userId = album.owner;
                curTitle = album.name + "(" + album.count + ")";
                mType = album.type;
            } else if (mType == 1) {
                curTitle = getString(R.string.photo_grid_title_covers);
                action = "cover";
            } else if (mType == 0) {
                // When a user id is given, the icon grid is titled as that user's portrait rather
                // than the current user's icons.
                curTitle = userId != null ? getString(R.string.photo_grid_title_portrait) : getString(R.string.photo_grid_title_icon);
                action = "icon";
            }

            // 3 = no button, 1 = with add-photo button
            int type = 3;
            // In cover or icon mode the add button appears when no user id was given, or when the
            // current profile is that user or is in charge of them. With no current profile the
            // screen closes. Album mode keeps type 3.
            if (mType == 1 || mType == 0) {
                Profile profile = ProfileDao.getCurrent();
                if (profile == null) {
                    finish();
                    return;
                } else if (userId != null) {
                    if (profile.id.equals(userId) || profile.isChargeOf(userId)) {
                        type = 1;
                    } else {
                        type = 3;
                    }
                } else {
                    type = 1;
                }
            }

            if (preTitle == null && preTitlePicId <= 0) {
                preTitle = getString(R.string.common_back);
            }

            mTitleActionBar = (TitleActionBar) findViewById(R.id.title_bar);
            mTitleActionBar.setTitleActionBar(type, preTitle, preTitlePicId, curTitle, 0, null, R.drawable.add_photo);
            mTitleActionBar.setTitleActionBarListener(this);

            noPhoto = (TextView) findViewById(R.id.no_photo_description);
            photoGrid = (GridView) findViewById(R.id.photo_list);

            // The tapped photo opens in the gallery with the grid's full url, id and creation-time
            // lists plus the tapped index. Icon mode maps to gallery type 1, cover mode to 5, and
            // anything else to 0. The result comes back under request code 10.
            photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Photo photo = (Photo) photoGridAdapter.getItem(position);
                    if (photo != null) {
                        Intent i = new Intent(PhotoGridActivity.this, GalleryCoverIconActivity.class);
                        int type = 0;
                        i.putExtra("com.brinotro.xdddev.yuan.String", photo.url);
                        if (mType == 0) {
                            type = 1;
                        } else if (mType == 1) {
                            type = 5;
                        }
                        i.putExtra("com.brinotro.xdddev.yuan.Type", type);
                        i.putExtra("com.brinotro.xdd.medal_grid.student_id", photo.owner);
                        i.putStringArrayListExtra("photos", photoGridAdapter.getUrlArray());
                        i.putStringArrayListExtra("photoIds", photoGridAdapter.getIdsArray());
                        i.putStringArrayListExtra("photoCreateAt", photoGridAdapter.getCreateAtArray());
                        i.putExtra("index", position);
                        startActivityForResultWithTitle(i, 10, curTitle);
                    }
                }

            });

            canLoad = true;
            photoGridAdapter = new PhotoGridAdapter(mType, userId);

            // Stored photos are shown at once, before the network request. In album mode no stored
            // list is read, so the grid starts empty.
            if (mType == 1) {
                photos = PhotoDao.getPhotoListByUserId(userId, "cover");
            } else if (mType == 0) {
                photos = PhotoDao.getPhotoListByUserId(userId, "icon");
            }
            photoGridAdapter.addPhotos(photos, 0);
            photoGrid.setAdapter(photoGridAdapter);

            photoGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    mScrollState = scrollState;
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Paging fires only while the user is actively scrolling and the last item is
                    // visible. For example, with firstVisibleItem 20, 12 visible and 32 total,
                    // 20+12 equals 32 and paging runs. Grids holding fewer than 32 items never
                    // page.
                    if (mScrollState != SCROLL_STATE_IDLE && firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (totalItemCount >= 32) {
                            loadMorePicture();
                        }
                    }
                }
            });

            // No bounds asks for the newest page.
            getPhotos(null, null, 32);
        }
    }

    /**
     * The bounds decide how the result is merged. since is passed the first item's lastModified to
     * pick up changes, and util the last item's lastModified to page further. With both null, the
     * newest page is fetched.
     */
    private void getPhotos(final Calendar since, final Calendar util, int count) {
        AlbumProtocol pro = null;
        if (album != null) {
            pro = AlbumProtocol.getPhotosInAlbumProtocol(album.id, since, util, count);
        } else {
            String asXrep = null;
            Profile profile = ProfileDao.getCurrent();
            // The user id is sent as asXrep only when it is another user's and the current profile
            // is in charge of them.
            if (userId != null && userId.length() > 0 && profile != null && !userId.equals(profile.id) && profile.isChargeOf(userId)) {
                asXrep = userId;
            }
            pro = AlbumProtocol.getPhotosByActionXrepProtocol(action, since, util, count, asXrep);
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(pro, new TaskUtil.ProtocolCompletion() {
            @Override
            public void onComplete(int errorCode, XddException error) {
                if (errorCode == 0) {
                    // The result is re-read from PhotoDao by userId and action instead of being
                    // taken from the response.
                    photos = PhotoDao.getPhotoListByUserId(userId, action);
                    if (photos.size() > 0) {
                        // since results go in at position 0, util results are appended after the
                        // current items, and unbounded results go in at 0. For util and unbounded
                        // requests, a page under 32 ends paging: for example, 20 photos returned
                        // for util sets canLoad false.
                        if (since != null) {
                            photoGridAdapter.addPhotos(photos, 0);
                        } else if (util != null) {
                            if (photos.size() < 32) {
                                canLoad = false;
                            }
                            photoGridAdapter.addPhotos(photos, photoGridAdapter.getCount());
                        } else if (since == null && util == null) {
                            if (photos.size() < 32) {
                                canLoad = false;
                            }
                            photoGridAdapter.addPhotos(photos, 0);
                        }
                    } else {
                        // An empty result ends paging even when it came from a since request.
                        canLoad = false;
                    }
                    if (photoGridAdapter.getCount() == 0) {
                        noPhoto.setVisibility(View.VISIBLE);
                    } else {
                        noPhoto.setVisibility(View.GONE);
                    }
                    photoGridAdapter.notifyDataSetChanged();
                    // Album titles are recounted from the adapter after every successful load.
                    if (album != null) {
                        updateTitlePhotoCount();
                    }
                } else {
                    if (photoGridAdapter.getCount() == 0) {
                        noPhoto.setVisibility(View.VISIBLE);
                    } else {
                        noPhoto.setVisibility(View.GONE);
                    }
                    onException(errorCode, error, -1);
                }

                // Cleared on both paths so a later scroll can page again.
                isLoading = false;
                closeProgressBar();
            }
        });

        int text = R.string.photo_grid_loading_photos;

        startProgressBar(text, thread);
    }

    private void updateTitlePhotoCount() {
        // Uses the loaded item count rather than album.count, so the title matches what the grid
        // holds.
        curTitle = album.name + "(" + photoGridAdapter.getCount() + ")";
        mTitleActionBar.setMiddleText(curTitle);
    }

    @Override
    public void onBackPressed() {
        // Hands the mode and user id back with RESULT_OK whenever the screen is left this way,
        // including through the title bar's left button.
        Intent intent = new Intent();
        intent.putExtra("com.brinotro.xdddev.yuan.Type", mType);
        intent.putExtra("com.brinotro.xdd.medal_grid.student_id", userId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        switch (clicked) {
        case LEFT:
            onBackPressed();
            break;
        case RIGHT:
            final Intent intent = new Intent(this, ImageChooseActivity.class);
            if (mType == 1) {
                intent.putExtra("com.brinotro.xdddev.yuan.Type", 0);
            } else if (mType == 0) {
                intent.putExtra("com.brinotro.xdddev.yuan.Type", 1);
                intent.putExtra("com.brinotro.xdd.imagechoose.camera.device.flag", 1);
            } else {
                break;
            }

            Profile prof = ProfileDao.getCurrent();
            if (userId != null && userId.length() > 0 && prof != null && !userId.equals(prof.id) && prof.isChargeOf(userId)) {
                intent.putExtra("com.brinotro.xdddev.yuan.String", userId);
            }

            intent.putExtra("com.brinotro.xdddev.yuan.flag", true);

            startActivityForResultWithTitle(intent, 20, curTitle, curTitlePicId);
            break;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10 is the gallery. Result type 1 carries ids to remove from the grid; type 2
        // fetches changes from the first item's time, but only when the grid is not empty.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 10:
                if (data != null) {
                    int resultType = data.getIntExtra("com.brinotro.xdddev.yuan.Type", 0);
                    if (resultType == 1) {
                        List<String> deleteIds = data.getStringArrayListExtra("com.brinotro.xdddev.yuan.Object");
                        photoGridAdapter.deleteItems(deleteIds);
                        photoGridAdapter.notifyDataSetChanged();
                    } else if (resultType == 2) {
                        if (photoGridAdapter.getCount() > 0) {
                            Photo lastPhoto = (Photo) photoGridAdapter.getItem(0);
                            getPhotos(lastPhoto.lastModified, null, 32);
                        }

                    }
                }
                break;
            // Code 20 is the chooser. Type 10 only refreshes, and falls back to a full fetch when
            // the grid is empty. Any other type, including a missing one (-1), treats the returned
            // string as a local image path and uploads it.
            case 20:
                if (data != null) {
                    final String path = data.getStringExtra("com.brinotro.xdddev.yuan.String");
                    final int type = data.getIntExtra("com.brinotro.xdddev.yuan.Type", -1);
                    if (type == 10) {
                        if (photoGridAdapter.getCount() > 0) {
                            Photo lastPhoto = (Photo) photoGridAdapter.getItem(0);
                            getPhotos(lastPhoto.lastModified, null, 32);
                        } else {
                            getPhotos(null, null, 32);
                        }
                    } else {
                        uploadImage(path);
                    }
                }
                break;
            }
        }
    }

    /**
     * Cover mode uploads with protocol type 0 and icon mode with type 1; album mode returns
     * without uploading. The user id is passed only when it is not the current profile's own.
     */
    private void uploadImage(final String path) {
        int type = 0;
        int text = 0;

        if (mType == 1) {
            type = 0;
            text = R.string.photo_uploading_cover;
        } else if (mType == 0) {
            type = 1;
            text = R.string.photo_uploading_icon;
        } else {
            return;
        }

        CoverIconProtocol pro = null;
        Profile prof = ProfileDao.getCurrent();
        if (prof != null && prof.id.equals(userId)) {
            pro = new CoverIconProtocol(type, path);
        } else {
            pro = new CoverIconProtocol(type, userId, path);
        }

        TaskUtil.TaskThread thread = TaskUtil.executeProtocol(pro, new TaskUtil.ProtocolCompletion() {

            @Override
            public void onComplete(int errorCode, XddException error) {
                // A successful upload refreshes from the first item's time, or fetches everything
                // when the grid is empty.
                if (errorCode == 0) {
                    if (photoGridAdapter.getCount() > 0) {
                        Photo lastPhoto = (Photo) photoGridAdapter.getItem(0);
                        getPhotos(lastPhoto.lastModified, null, 32);
                    } else {
                        getPhotos(null, null, 32);
                    }
                } else {
                    onException(errorCode, error, R.string.upload_cover_icon_fail_tip);
                }
                closeProgressBar();
            }

        });

        startProgressBar(text, thread);
        registerThread(thread);
    }

    /**
     * Pages back from the last grid item's lastModified. It is skipped while a request is loading,
     * after paging has ended, or when the grid is empty.
     */
    public void loadMorePicture() {
        synchronized (LOCK) {
            if (isLoading == false && canLoad) {
                if (photoGridAdapter.getCount() > 0) {
                    Photo lastPhoto = (Photo) photoGridAdapter.getItem(photoGridAdapter.getCount() - 1);
                    if (lastPhoto != null) {
                        getPhotos(null, lastPhoto.lastModified, 32);
                        isLoading = true;
                    }
                }
            }
        }
    }

}
