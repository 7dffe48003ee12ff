/*
 * Shows a swipeable intro with one centered text page per entry of the introduction_pages string
 * array, then hands over to SignInActivity. The start button first clears the stored show_intro
 * preference, so code that reads that flag can skip this screen on later launches. It then passes
 * show_intro=true to the sign-in screen as an extra. Back exits the app instead of going to an
 * earlier screen.
 */
package com.brinotro.xdddev.yuan.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.XddApp;
import com.brinotro.xdddev.yuan.ui.BaseActivity;

/**
 * 首次启动的介绍页，看完后进入登录页，以后不再显示
 */
public class IntroductionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.introduction_activity);
        // If the base class could not set up the views, stop here, because nothing below would
        // have views to wire.
        if (mInitViewFail) {
            return;
        }
        // Declared final so the anonymous adapter can read it, and the page count equals its
        // length; three strings give three pages.
        final String[] pages = getResources().getStringArray(R.array.introduction_pages);
        ((ViewPager) findViewById(R.id.introduction_pager)).setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the TextView itself as the page key, so comparing by
                // identity is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                TextView page = new TextView(IntroductionActivity.this);
                page.setGravity(Gravity.CENTER);
                page.setTextSize(22);
                page.setText(pages[position]);
                // The pager needs the page view added here and removed again in destroyItem;
                // without the add, the page stays blank.
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        findViewById(R.id.introduction_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the flag is stored before this activity
                // finishes.
                XddApp.preferences.edit().putBoolean("com.brinotro.xdd.show_intro", false).commit();
                Intent intent = new Intent(IntroductionActivity.this, SignInActivity.class);
                intent.putExtra("com.brinotro.xdd.show_intro", true);
                startActivity(intent);
                // Finishing here means Back on the sign-in screen does not return to the intro.
                finish();
            }
        });
    }

    /**
     * 与登录页一样，返回键退出应用
     */
    @Override
    public void onBackPressed() {
        ExitApp();
    }
}
