/*
 * Shows one kindergarten whose id arrives in the "schoolID" extra. onCreate sends two requests
 * with the stored token: a post that records the school as recently viewed (its reply is ignored)
 * and a get of the detail, whose reply goes to show. Each press of the favourite button sends a
 * third request, and its success disables the button. show fills in the texts and, when there are
 * images, installs an endless image pager and drives it through vpHandler messages. onDestroy
 * clears the handler's queue so no queued message runs after the page is gone.
 */
package com.brinotro.xdddev.yuan.NearKindergarten.activity;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brinotro.xdddev.yuan.NearKindergarten.bean.SchoolBean;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.adapter.holder.SchoolLocationHandler;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.SmallAppCallback;
import com.brinotro.xdddev.yuan.newadd.utils.SpUtils;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;

import java.util.List;

/**
 * 一所幼儿园（extra "schoolID"）：轮播它的图片（SchoolLocationHandler 每 3 秒翻一页），名字、地址，可收藏；
 * 打开时记入最近看过
 */
public class SchoolDetileActivity extends BaseActivity implements TitleActionBar.TitleActionBarListener {

    /**
     * Public so that SchoolLocationHandler, which is built with this activity, can reach the
     * pager.
     */
    public ViewPager mImgVp;
    /**
     * Receives the page-selected, drag and idle events from the pager listener; its queue is
     * cleared in onDestroy.
     */
    public SchoolLocationHandler vpHandler = new SchoolLocationHandler(this);
    private String schoolID;
    private Button btnFavourite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.school_detile_activity);
        if (mInitViewFail) {
            return;
        }
        TitleActionBar bar = (TitleActionBar) findViewById(R.id.school_detile_title);
        bar.setTitleActionBar(3, preTitle, preTitlePicId, "幼儿园详情", null);
        bar.setTitleActionBarListener(this);
        mImgVp = (ViewPager) findViewById(R.id.school_detile_pager);
        btnFavourite = (Button) findViewById(R.id.school_detile_favourite);
        schoolID = getIntent().getStringExtra("schoolID");
        String token = SpUtils.getString("nearKinderToken");
        // Recording the view needs nothing from the reply, so the callback body is empty.
        OkHttpUtils.post(NewsUrl.NEW_GET_OR_POST_RECENT).tag(this).params("token", token).params("schoolID", schoolID)
                .execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                    }
                });
        // The detail URL contains a ":schoolID" placeholder, which is replaced by the id from the
        // extra.
        OkHttpUtils.get(NewsUrl.NEW_GET_LOCATION_SCHOOL_DETILE.replace(":schoolID", schoolID)).tag(this)
                .params("token", token).execute(new SmallAppCallback() {
                    @Override
                    public void onSuccess(String s) {
                        show(GsonUtil.GsonToBean(s, SchoolBean.class).school);
                    }
                });
        btnFavourite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OkHttpUtils.post(NewsUrl.NEW_POST_OR_GET_SCHOOL_FAVORITE).tag(this)
                        .params("token", SpUtils.getString("nearKinderToken")).params("schoolID", schoolID)
                        .execute(new SmallAppCallback() {
                            @Override
                            public void onSuccess(String s) {
                                // The button changes to the favourited state only after the server
                                // accepts; the count text is not refreshed.
                                setFavourite(true);
                            }
                        });
            }
        });
    }

    /**
     * True shows "已收藏" and disables the button, so a school cannot be favourited twice from this
     * page; false restores "收藏" and enables it.
     */
    private void setFavourite(boolean favourite) {
        btnFavourite.setText(favourite ? "已收藏" : "收藏");
        btnFavourite.setEnabled(!favourite);
    }

    private void show(SchoolBean.School school) {
        ((TextView) findViewById(R.id.school_detile_name)).setText(school.name);
        ((TextView) findViewById(R.id.school_detile_address)).setText(school.address);
        ((TextView) findViewById(R.id.school_detile_favourite_count)).setText(school.favouriteCount + "人收藏");
        // The button's starting state comes from the server's favourite flag.
        setFavourite(school.favourite);
        final List<String> images = school.images;
        // Without images no adapter is set and no paging message is posted, so the handler stays
        // idle.
        if (images == null || images.isEmpty()) {
            return;
        }
        // 和发现页的轮播一样：页数很大，第 position 页显示 images[position % n]
        mImgVp.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A very large count lets the user keep swiping forward without reaching an end.
                return Integer.MAX_VALUE;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = new ImageView(SchoolDetileActivity.this);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Maps the page index onto the image list: with 3 images, page 7 loads images[1].
                Glide.with(SchoolDetileActivity.this).load(images.get(position % images.size())).into(view);
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes a page the pager no longer keeps, undoing the addView done in
                // instantiateItem.
                container.removeView((View) object);
            }
        });
        mImgVp.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Passes the newly selected page index to the handler in arg1.
                vpHandler.sendMessage(Message.obtain(vpHandler, SchoolLocationHandler.MSG_PAGE_CHANGED, position, 0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    // A drag by the user sends MSG_KEEP_SILENT at once. When the pager settles,
                    // MSG_UPDATE_IMAGE is queued to run after MSG_DELAY.
                    vpHandler.sendEmptyMessage(SchoolLocationHandler.MSG_KEEP_SILENT);
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    vpHandler.sendEmptyMessageDelayed(SchoolLocationHandler.MSG_UPDATE_IMAGE, SchoolLocationHandler.MSG_DELAY);
                }
            }
        });
        // Starts the paging messages one MSG_DELAY after the images are shown.
        vpHandler.sendEmptyMessageDelayed(SchoolLocationHandler.MSG_BREAK_SILENT, SchoolLocationHandler.MSG_DELAY);
    }

    @Override
    public void onActionButtonClicked(TitleActionBar.TitleButton clicked) {
        if (clicked == TitleActionBar.TitleButton.LEFT) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Passing a null token removes every pending callback and message of vpHandler.
        vpHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
