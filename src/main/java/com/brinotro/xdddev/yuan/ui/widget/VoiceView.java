package com.brinotro.xdddev.yuan.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.brinotro.xdddev.yuan.R;
import com.brinotro.xdddev.yuan.ui.activity.bases.IAudioPlay;

/**
 * 语音条：显示时长，点击交给 IAudioPlay 播放。宽度为屏幕宽的 Style.widthFactor。
 */
public class VoiceView extends TextView implements View.OnClickListener {

    public enum Style {
        SMALL(0.3f, R.dimen.widget_voice_text_small);

        public final float widthFactor;
        public final int resDimensionTextSize;

        Style(float widthFactor, int resDimensionTextSize) {
            this.widthFactor = widthFactor;
            this.resDimensionTextSize = resDimensionTextSize;
        }
    }

    private IAudioPlay mHandler;
    private String mUrl;

    public VoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(Style.SMALL.resDimensionTextSize));
        setVoiceBg(false);
        setOnClickListener(this);
    }

    public void setContent(IAudioPlay handler, String voiceUrl, int lenSeconds) {
        mHandler = handler;
        mUrl = voiceUrl;
        setText("\u25B6 " + lenSeconds + "\u2033");
    }

    public void clearContent() {
        mHandler = null;
        mUrl = null;
        setText(null);
    }

    /**
     * 转发的动态里用浅一些的底色。
     */
    public void setVoiceBg(boolean inRepost) {
        setBackgroundResource(inRepost ? R.color.widget_voice_bg_repost : R.color.widget_voice_bg);
    }

    @Override
    public void onClick(View v) {
        if (mHandler != null && mUrl != null) {
            mHandler.onVoiceClicked(mUrl);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getResources().getDisplayMetrics().widthPixels * Style.SMALL.widthFactor);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
