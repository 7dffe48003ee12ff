/*
 * Builds the discovery tab: an ad carousel with dot indicators, two grids of feature shortcuts,
 * and a title-bar button that records a check-in. onResume fetches the ads, falling back to the
 * cache when the request fails, and redraws the title bar. The carousel adapter reports an
 * effectively endless page count and maps each page to an ad by modulo. Page and scroll events are
 * posted as messages to vpHandler, and onPause and onDestroy clear its queue. A check-in POST that
 * returns 200 shows a dialog and then GETs the status, which is stored in the "data" preferences.
 * Grid taps open feature screens, or their login screens when a stored flag is false.
 */
package com.brinotro.xdddev.yuan.newadd.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.carbs.android.library.MDDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brinotro.xdddev.yuan.NearKindergarten.activity.FamilyLocationActivity;
import com.brinotro.xdddev.yuan.NearKindergarten.activity.NearKinderLoginActivity;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.newadd.NewsUrl;
import com.brinotro.xdddev.yuan.newadd.activity.FamilyArchActivity;
import com.brinotro.xdddev.yuan.newadd.activity.WebViewLiuActivity;
import com.brinotro.xdddev.yuan.newadd.adapter.MyGridAdapter;
import com.brinotro.xdddev.yuan.newadd.bean.CheckinBean;
import com.brinotro.xdddev.yuan.newadd.bean.DisLunBean;
import com.brinotro.xdddev.yuan.newadd.utils.ExceptionUtils;
import com.brinotro.xdddev.yuan.newadd.utils.GsonUtil;
import com.brinotro.xdddev.yuan.newadd.utils.ImageHandler1;
import com.brinotro.xdddev.yuan.newadd.utils.ViewPagerScroller;
import com.brinotro.xdddev.yuan.newadd.utils.saveUtils;
import com.brinotro.xdddev.yuan.newadd.view.MyGridView;
import com.brinotro.xdddev.yuan.recruitment.activity.FamilyRecruitmentActivity;
import com.brinotro.xdddev.yuan.recruitment.activity.RecruitmentLoginActivity;
import com.brinotro.xdddev.yuan.toy.activity.FamilyToyActivity;
import com.brinotro.xdddev.yuan.toy.activity.ToyLoginActivity;
import com.brinotro.xdddev.yuan.ui.BaseFragment;
import com.brinotro.xdddev.yuan.ui.bean.SuccessBean;
import com.brinotro.xdddev.yuan.util.DeminUtils;
import com.brinotro.xdddev.yuan.util.SpUtils;
import com.brinotro.xdddev.yuan.views.TitleActionBar;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;
import com.lzy.okhttputils.request.PostRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DiscoveryFragment extends BaseFragment {

    private TitleActionBar mTitleActionBar;
    private View ivRight;
    public ViewPager mImgVp;
    private LinearLayout mLlPoint;
    /**
     * Last ads response with a non-empty list, or null until one arrives; the adapter and the page
     * listener read it when they run, not when they are created.
     */
    private DisLunBean info;
    private MyGridView gridview;
    private MyGridView gridview2;

    /**
     * Drawable passed as the last argument of every setTitleActionBar call; nothing here reassigns
     * it.
     */
    private int checkIcon = R.drawable.sign_nor;
    /**
     * Labels and icons for the first grid are paired by index, and MyGridAdapter receives both
     * arrays.
     */
    public String[] img_text = {
            "小雨滴"
    };
    public int[] imgs = {
            R.drawable.discovery_aticle
    };
    /**
     * Order must match the switch in gridview2's click listener: 0 nearby kindergartens, 1 toys, 2
     * recruitment, each paired with the same index in imgs2.
     */
    public String[] img_text2 = {
            "附近幼儿园",
            "淘玩具", "教师招聘宝"
    };
    public int[] imgs2 = {
            R.drawable.discovery_location,
            R.drawable.discovery_toy,
            R.drawable.discovery_recruit
    };
    /**
     * Set from the latest successful check-in GET; only canCheckIn is read from it.
     */
    private CheckinBean checkBean;
    /**
     * Assigned in onResume, so getCheckinData depends on onResume having run first.
     */
    private SharedPreferences sp;
    private View rootView;

    /**
     * Always returns null; newInstance also sets no arguments.
     */
    public static Bundle buildArguments() {
        return null;
    }
    /**
     * Inflates the layout, installs a slower scroller on the pager before any adapter exists,
     * fills both grids and wires their clicks. No network work starts here; onResume does that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.discovery_fragment, container, false);

        mTitleActionBar = (TitleActionBar) rootView.findViewById(R.id.school_manage_title);
        ivRight = rootView.findViewById(R.id.common_title_right_clickable);
        mImgVp = (ViewPager) rootView.findViewById(R.id.single_viewpage);
        // A scroller with duration 1000 is attached to mImgVp so that later page changes use it.
        ViewPagerScroller scroller = new ViewPagerScroller(XddApp.context);
        scroller.setScrollDuration(1000);
        scroller.initViewPagerScroll(mImgVp);
        mLlPoint = (LinearLayout) rootView.findViewById(R.id.ll_points);
        gridview = (MyGridView) rootView.findViewById(R.id.gridview);
        gridview2 = (MyGridView) rootView.findViewById(R.id.gridview2);
        gridview.setAdapter(new MyGridAdapter(XddApp.context, img_text, imgs));
        gridview2.setAdapter(new MyGridAdapter(XddApp.context, img_text2, imgs2));
        // Tapping the title bar's right-hand view sends a check-in POST each time it is pressed.
        ivRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCheckSuccessDialog();
            }
        });

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first grid has one entry, so only position 0 does anything.
                switch (position) {
                    case 0:
                        startFamilyArchActivity();
                        break;
                }
            }
        });

        gridview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of img_text2 and imgs2.
                switch (position) {
                    case 0:
                        startLocationActivity();
                        break;
                    case 1:
                        startToyActivity();
                        break;
                    case 2:
                        startRecruimentActivity();
                        break;
                }
            }
        });

        return rootView;
    }


    /**
     * POSTs to the check-in URL with app-name and auth headers, tagged with this fragment. On HTTP
     * 200 it shows a dialog without title or buttons, whose image button dismisses it, and then
     * refreshes the status through getCheckinData. On error, any response body goes to
     * ExceptionUtils.fromJsonUtils together with gridview.
     */
    private void showCheckSuccessDialog() {
        PostRequest getRequest = OkHttpUtils.post(NewsUrl.NEW_GET_CHECKIN)
                .headers("X-Kmx-Appname", "yuan")
                .headers("Authorization", AccountDao.getAuthHeader())
                .tag(this);
        getRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                // response is @Nullable. A null here, or any failure while building the dialog,
                // throws into the empty catch, so no dialog appears and no status is fetched.
                try {
                    if (response.code() == 200) {
                        final MDDialog.Builder builder = new MDDialog.Builder(getContext(),
                                0,
                                R.style.dialogWindowAnim);
                        builder.setContentView(R.layout.content_qiandao_dialog)
                                .setContentViewOperator(new MDDialog.ContentViewOperator() {
                                    @Override
                                    public void operate(View contentView) {
                                        ImageView btnIknow = (ImageView) contentView.findViewById(R.id.btn_i_know);
                                        btnIknow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The listener captures the final builder, and by
                                                // the time the button can be tapped, create() below
                                                // has already run.
                                                builder.getDialog().dismiss();
                                            }
                                        });

                                    }
                                })
                                .setShowTitle(false)
                                .setShowButtons(false)
                                .setBackgroundCornerRadius(5)
                                .setWidthMaxDp(400)
                                .create().show();
                        // The status is fetched only after a successful check-in, once the dialog
                        // is already showing.
                        getCheckinData();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);

                // With no response, such as a network failure, nothing is shown to the user.
                if (response == null) {
                    return;
                }
                // OkHttp lets a response body be read only once; here it is consumed as a string
                // for the error handler.
                ResponseBody body = response.body();
                try {
                    String string = body.string().toString();
                    ExceptionUtils.fromJsonUtils(gridview, string);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }


    /**
     * Runs on every return to the tab: reloads the "data" preferences, fetches the ads again and
     * redraws the title bar.
     */
    @Override
    public void onResume() {
        super.onResume();
        // getContext() is non-null while the fragment is resumed, so sp is ready before any
        // check-in tap can reach getCheckinData.
        sp = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
        getVpData();
        // The title bar is drawn right away, without waiting for the ads request.
        setTitleBarCheck();
    }

    /**
     * GETs the same check-in URL with only the auth header, unlike the POST, which also sends the
     * app name. On 200 it parses CheckinBean, stores canCheckIn under CHECKINSTATES and redraws
     * the title bar.
     */
    private void getCheckinData() {
        GetRequest getRequest = OkHttpUtils.get(NewsUrl.NEW_GET_CHECKIN)
                .headers("Authorization", AccountDao.getAuthHeader()).tag(this);


        getRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {


                try {
                    if (response.code() == 200) {
                        checkBean = GsonUtil.GsonToBean(s, CheckinBean.class);
                        SharedPreferences.Editor edit = sp.edit();
                        // canCheckIn is a Boolean. If the JSON omits it, unboxing for putBoolean
                        // throws NullPointerException, the catch swallows it and the title bar is
                        // not redrawn. commit() writes synchronously.
                        edit.putBoolean("CHECKINSTATES",checkBean.canCheckIn).commit();
                        // This always sets the same variant; the stored flag is not read here.
                        setTitleBarCheck();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                // On failure the bar is redrawn with the same arguments as setTitleBarCheck,
                // before the response is checked.
                mTitleActionBar.setTitleActionBar(4, null, R.drawable.ic_menu, "发现", 0, null, checkIcon);
                if (response == null) {
                    return;
                }
                try {
                    // The body string goes to ExceptionUtils with gridview, as in the POST error
                    // path.
                    String string = response.body().string().toString();
                    ExceptionUtils.fromJsonUtils(gridview, string);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Called from onResume and after a successful status GET; every argument is fixed, including
     * checkIcon.
     */
    private void setTitleBarCheck() {
        mTitleActionBar.setTitleActionBar(4, null, R.drawable.ic_menu, "发现", 0, null, checkIcon);
    }

    /**
     * GETs the slide ads, with the URL as cache key and REQUEST_FAILED_READ_CACHE, so a failed
     * request can be answered from the last cached body. An accepted response installs a fresh
     * adapter and dots, attaches a page listener and queues MSG_BREAK_SILENT after MSG_DELAY. A
     * rejected one leaves the current carousel as it is.
     */
    private void getVpData() {
        GetRequest getRequest = OkHttpUtils.get(XddApp.SYSTEM_HOST + "ads/slidescreenads")
                .tag(this)
                .cacheKey(XddApp.SYSTEM_HOST + "ads/slidescreenads")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE);
        getRequest.execute(new StringCallback() {
            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {

                try {
                    // Malformed JSON or a null bean throws into the empty catch, and the previous
                    // carousel stays.
                    DisLunBean bean = GsonUtil.GsonToBean(s, DisLunBean.class);

                    // A non-empty list is required because the adapter and dot code take modulo
                    // info.ads.size(). Only such a list replaces info, which the adapter already
                    // shown keeps reading.
                    if (bean.code == 200 && bean.ads != null && bean.ads.size() > 0) {
                        info = bean;
                        MyImgViewPagerAdapetr adapetr = new MyImgViewPagerAdapetr();
                        // Setting a new adapter starts the pager from position 0 again.
                        mImgVp.setAdapter(adapetr);
                        // One dot per ad; setPoint highlights dot 0 to match page 0.
                        setPoint(info.ads.size());
                        mImgVp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // MSG_PAGE_CHANGED reports the selected position in arg1.
                                vpHandler.sendMessage(Message.obtain(vpHandler, ImageHandler1.MSG_PAGE_CHANGED, position, 0));
                                for (int i = 0; i < mLlPoint.getChildCount(); i++) {
                                    // The virtual page is reduced to an ad index; for example,
                                    // with 3 ads, page 7 gives 7 % 3 = 1, so dot 1 turns white.
                                    if (i == position % info.ads.size())
                                        mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white);
                                    else
                                        mLlPoint.getChildAt(i).setBackgroundResource(R.drawable.point_white_transparent);
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                // 0 and 1 are ViewPager's SCROLL_STATE_IDLE and
                                // SCROLL_STATE_DRAGGING. Dragging sends MSG_KEEP_SILENT at once,
                                // idle queues MSG_UPDATE_IMAGE after MSG_DELAY, and settling (2)
                                // sends nothing.
                                switch (state) {
                                    case 0:
                                        vpHandler.sendEmptyMessageDelayed(ImageHandler1.MSG_UPDATE_IMAGE, ImageHandler1.MSG_DELAY);
                                        break;
                                    case 1:
                                        vpHandler.sendEmptyMessage(ImageHandler1.MSG_KEEP_SILENT);
                                        break;
                                }
                            }
                        });

                        // Queued once per accepted response, after the listener is attached.
                        vpHandler.sendEmptyMessageDelayed(ImageHandler1.MSG_BREAK_SILENT, ImageHandler1.MSG_DELAY);
                    }

                } catch (Exception e) {
                }

            }
        });

    }

    //设置轮播图的点
    private void setPoint(int size) {
        // Old dots are removed first so that a refetch with a different ad count leaves no extra
        // dots.
        mLlPoint.removeAllViews();
        for (int i = 0; i < size; i++) {
            View view = new View(getActivity());
            // Each dot is a 6dp square with a 6dp left margin; for example, 3 ads give three dots,
            // each preceded by a 6dp gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeminUtils.dip2px(6), DeminUtils.dip2px(6));
            params.setMargins(DeminUtils.dip2px(6), 0, 0, 0);
            view.setLayoutParams(params);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.point_white);
            } else {
                view.setBackgroundResource(R.drawable.point_white_transparent);
            }
            mLlPoint.addView(view);
        }
    }

    /**
     * The handler reaches this fragment only through a WeakReference, so queued messages do not
     * keep it strongly reachable.
     */
    public ImageHandler1 vpHandler = new ImageHandler1(new WeakReference<>(this));

    /**
     * Pages are inflated on demand and wrapped onto info.ads by modulo. The adapter depends on
     * info holding a non-empty list, which getVpData checks before installing it.
     */
    private class MyImgViewPagerAdapetr extends PagerAdapter {

        @Override
        public int getCount() {
            // Integer.MAX_VALUE (2^31 - 1) pages, so the pager can keep moving forward.
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page inflates a new view; destroyItem removes it, and views are not reused.
            View view = View.inflate(XddApp.context, R.layout.list_item_collect_article, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.article_img);

            // For example, with 4 ads, position 9 shows ad 9 % 4 = 1; mPosition is fixed here, but
            // info is read again when the page is tapped.
            final int mPosition = position % info.ads.size();
            // Glide's SOURCE strategy caches the original downloaded image on disk; fitCenter
            // scales it to fit the ImageView.
            Glide.with(XddApp.context).load(info.ads.get(mPosition).imageUrl).fitCenter().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Here tag(this) is the click listener object, not the fragment, so this
                    // request does not share the fragment's tag.
                    PostRequest postRequest = OkHttpUtils.post(XddApp.SYSTEM_HOST + "ads/" + info.ads.get(mPosition).id + "/visit").tag(this);
                    postRequest.execute(new StringCallback() {
                        @Override
                        public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                            try {
                                SuccessBean successBean = GsonUtil.GsonToBean(s, SuccessBean.class);

                                // A visit is logged before navigating. Only an ad whose targetType
                                // is "url" with a non-empty target opens in the web view, and only
                                // after the server answers 200 while this tab is still shown.
                                if (successBean.code == 200 && "url".equals(info.ads.get(mPosition).targetType)
                                        && !TextUtils.isEmpty(info.ads.get(mPosition).target) && isAdded()) {
                                    Intent intent = new Intent(XddApp.context, WebViewLiuActivity.class);
                                    intent.putExtra("com.brinotro.xdddev.yuan.webviews", info.ads.get(mPosition).target);
                                    // The target URL and a true flag under the ".lun" key are both
                                    // passed to WebViewLiuActivity.
                                    intent.putExtra("com.brinotro.xdddev.yuan.lun", true);
                                    startActivity(intent);
                                    // Replaces the default transition with the fade pair.
                                    overridePendingTransition(R.anim.anim_splash_fade_in, R.anim.anim_splash_fade_out);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view that instantiateItem returned, as isViewFromObject expects.
            container.removeView((View) object);
        }
    }

    /**
     * Creates the fragment without arguments, matching buildArguments.
     */
    public static DiscoveryFragment newInstance() {
        DiscoveryFragment fragment = new DiscoveryFragment();

        return fragment;
    }

    /**
     * Opens FamilyArchActivity with no login check, using the left-slide transition.
     */
    private void startFamilyArchActivity() {//小雨滴
        Intent intent = new Intent(getActivity(), FamilyArchActivity.class);
        startActivityWithTitle(intent);
        overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
    }

    /**
     * saveUtils.getToyIsLogin() chooses between the toy home and its login screen; both branches
     * use the same slide animation.
     */
    private void startToyActivity() {

        if (saveUtils.getToyIsLogin()){
            Intent intent = new Intent(getActivity(), FamilyToyActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }else {
            Intent intent = new Intent(getActivity(), ToyLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }


    }

    /**
     * Same pattern as the toy entry, using saveUtils.getRecruitmentIsLogin().
     */
    private void startRecruimentActivity() {
        if (saveUtils.getRecruitmentIsLogin()){
            Intent intent = new Intent(getActivity(), FamilyRecruitmentActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }else {
            Intent intent = new Intent(getActivity(), RecruitmentLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }


    }
    /**
     * Unlike the toy and recruitment entries, this login flag is read from SpUtils under
     * "nearKinderIsLogin".
     */
    private void startLocationActivity() {
        if (SpUtils.getBoolean("nearKinderIsLogin")){
            Intent intent = new Intent(getActivity(), FamilyLocationActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }else {
            Intent intent = new Intent(getActivity(), NearKinderLoginActivity.class);
            startActivityWithTitle(intent);
            overridePendingTransition(R.anim.pull_slide_left_in, R.anim.pull_slide_left_out);
        }

    }

    /**
     * A null token clears every pending vpHandler message. They are queued again only when
     * onResume's getVpData receives an accepted response and posts MSG_BREAK_SILENT.
     */
    @Override
    public void onPause() {
        super.onPause();
        vpHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the queue again in case a late ads response posted messages after onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        vpHandler.removeCallbacksAndMessages(null);
    }
}
