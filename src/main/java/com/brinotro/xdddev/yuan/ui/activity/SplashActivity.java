/*
 * Shows a full-screen splash and, after 1000 ms on the app-wide handler, routes the user. Without
 * an account token, the user goes to the introduction while the show-intro preference is true, and
 * to sign-in otherwise, with any string extra passed along. With a token, the splash-ad JSON is
 * fetched. A valid ad is shown with a countdown that leads to HomeActivity, and tapping the
 * welcome area skips ahead. Any other response, a parse exception or a request error goes straight
 * to HomeActivity. onDestroy removes the pending runnable and countdown messages so neither fires
 * after the screen is gone.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.dao.AccountDao;
import com.brinotro.xdddev.yuan.entity.Account;
import com.brinotro.xdddev.yuan.ui.BaseActivity;
import com.brinotro.xdddev.yuan.ui.bean.WelcomeBean;
import com.lzy.okhttputils.OkHttpUtils;
import com.lzy.okhttputils.cache.CacheMode;
import com.lzy.okhttputils.callback.StringCallback;
import com.lzy.okhttputils.request.GetRequest;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class SplashActivity extends BaseActivity {
    private ImageView ivAd;
    private WelcomeBean info;
    private LinearLayout llWel;
    private String s;
    /**
     * Kept so onDestroy can remove the delayed route if the screen closes within the first 1000
     * ms.
     */
    private Runnable splashRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(R.layout.splash_activity);
        ivAd = (ImageView) findViewById(R.id.iv_ad);
        llWel = (LinearLayout) findViewById(R.id.ll_wel);

        if (!mInitViewFail) {
            XddApp.setForeground();
            XddApp.handler.postDelayed(splashRunnable = new Runnable() {
                @Override
                public void run() {
                    afterSplash();
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {

    }

    private void afterSplash() {
        Account account = AccountDao.getCurrent();
        // A null account, a null token or an empty token all count as signed out.
        if (account == null || account.token == null || account.token.length() <= 0) {
            boolean showIntro = XddApp.preferences.getBoolean("com.brinotro.xdd.show_intro",
                    true);
            if (showIntro) {
                Intent introduction = new Intent(XddApp.context,
                        IntroductionActivity.class);
                startActivity(introduction);
                finish();
                overridePendingTransition(R.anim.pull_slide_left_in,
                        R.anim.pull_slide_left_out);
            } else {
                Intent signInIntent = new Intent(XddApp.context, SignInActivity.class);
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // The sign-in screen gets this extra only when it is non-empty.
                    String whoami = extras.getString("com.brinotro.xdddev.yuan.String");
                    if (whoami != null && whoami.length() > 0) {
                        signInIntent.putExtra("com.brinotro.xdddev.yuan.String", whoami);
                    }
                }
                StartActivity(signInIntent);
            }
        } else {
            getData();
        }
    }

    /**
     * Every exit except the introduction uses this helper. It starts the target, finishes the
     * splash and plays the fade transition instead of the slide.
     */
    private void StartActivity(Intent signInIntent) {
        startActivity(signInIntent);
        finish();
        overridePendingTransition(R.anim.anim_splash_fade_in, R.anim.anim_splash_fade_out);
    }

    private void getData() {
        // The cache key is the request URL itself, and the mode is REQUEST_FAILED_READ_CACHE.
        GetRequest url = (GetRequest) OkHttpUtils.get(XddApp.SYSTEM_HOST
                + "ads/splashscreenads")
                .tag(this)
                .cacheKey(XddApp.SYSTEM_HOST + "ads/splashscreenads")
                .cacheMode(CacheMode.REQUEST_FAILED_READ_CACHE);
        url.execute(new StringCallback() {

            @Override
            public void onResponse(boolean isFromCache, String s, Request request, @Nullable Response response) {
                try {
                    Gson gson = new Gson();
                    info = gson.fromJson(s, WelcomeBean.class);
                    // The ad is used only when code is 200 and an ad object is present. Every
                    // other result, and any exception during parsing or display, falls through to
                    // the HomeActivity start below.
                    if (info.code == 200 && info.ad != null) {
                        Glide.with(XddApp.context)
                                .load(info.ad.imageUrl)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(ivAd);
                        llWel.setVisibility(View.VISIBLE);
                        llWel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the ad area removes the next countdown message and sets
                                // isOnClick, so the countdown cannot start HomeActivity a second
                                // time.
                                handler1.removeMessages(0);
                                isOnClick = true;
                                Intent i = new Intent(XddApp.context, HomeActivity.class);
                                StartActivity(i);
                            }
                        });
                        // Starts the countdown. The first tick comes 1000 ms after the ad appears.
                        handler1.sendEmptyMessageDelayed(0, 1000);
                        return;
                    }
                } catch (Exception e) {
                }
                StartActivity(new Intent(XddApp.context, HomeActivity.class));

            }

            @Override
            public void onError(boolean isFromCache, Call call, @Nullable Response response, @Nullable Exception e) {
                super.onError(isFromCache, call, response, e);
                Intent i = new Intent(XddApp.context, HomeActivity.class);
                StartActivity(i);
            }

        });
    }

    /**
     * Countdown ticks left before HomeActivity opens on its own.
     */
    private int count = 5;
    private boolean isOnClick = false;

    /**
     * Trace: the count goes 5 to 4 at 1000 ms, then drops by one every 1200 ms. It reaches 0 at
     * 5800 ms, when isOnClick is set and HomeActivity starts.
     */
    private int getCount() {
        count--;
        if (count == 0) {
            isOnClick = true;
            Intent i = new Intent(this, HomeActivity.class);
            StartActivity(i);
        }
        return count;
    }

    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Once isOnClick is set, no further message is posted, which ends the loop. One
                // extra message is still posted after the last tick, and it hits this check and
                // stops.
                if (!isOnClick) {
                    getCount();
                    handler1.sendEmptyMessageDelayed(0, 1200);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the countdown and the delayed route so neither starts an activity after this one
        // is destroyed.
        handler1.removeMessages(0);
        if (splashRunnable != null) {
            XddApp.handler.removeCallbacks(splashRunnable);
        }
    }
}
