/*
 * Counts down on a TextView used as the get-verification-code button. While the timer runs, the
 * view is unclickable, grey and shows the seconds left. On finish it is clickable again with its
 * normal text, colour and background. The caller must call start().
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;

public class TimeCountUtil extends CountDownTimer{
    private Activity mActivity;
    private TextView btn;


    public TimeCountUtil(Activity mActivity, long millisInFuture, long countDownInterval,
                         TextView btn) {
        super(millisInFuture, countDownInterval);
        this.mActivity=mActivity;
        this.btn=btn;
    }


    @SuppressLint("NewApi")
    @Override
    public void onTick(long millisUntilFinished) {

        btn.setClickable(false);

        // Integer division truncates, e.g. 59,980 ms left shows "59s".
        btn.setText(millisUntilFinished / 1000+"s");

        btn.setTextColor(Color.GRAY);

        btn.setBackgroundColor(Color.parseColor("#dcdcdc"));

    }

    @Override

    public void onFinish() {

        btn.setText("获取验证码");

        btn.setTextColor(Color.BLACK);

        btn.setClickable(true);

        btn.setBackgroundResource(R.drawable.sign_in_button_selector);

    }
}
