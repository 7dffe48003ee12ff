package com.brinotro.xdddev.yuan.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

/**
 * Layout that plays an optional animation when shown and hidden; the out animation's end, or hide()
 * itself when no out animation is set, is what makes it GONE.
 */
public class AnimatedRelativeLayout extends RelativeLayout {

    private Context mCtx;
    private Animation mInAnimation;
    private Animation mOutAnimation;

    /**
     * With an out animation set, hide() leaves visibility to this listener, which sets GONE only
     * after the out animation ends, so the layout stays drawn while it plays.
     */
    private Animation.AnimationListener mOutAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }
    };

    public AnimatedRelativeLayout(Context context) {
        this(context, null);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCtx = context;
    }

    public void show() {
        // Made visible before the animation starts so the in animation is actually drawn.
        setVisibility(VISIBLE);
        if (mInAnimation != null) {
            startAnimation(mInAnimation);
        }
    }

    public void hide() {
        if (mOutAnimation != null) {
            startAnimation(mOutAnimation);
        } else {
            setVisibility(GONE);
        }
    }

    public void setInAnimation(int resourceID) {
        // Ids of zero or less are ignored and the previous animation is kept.
        if (resourceID > 0) {
            setInAnimation(AnimationUtils.loadAnimation(mCtx, resourceID));
        }
    }

    public void setOutAnimation(int resourceID) {
        if (resourceID > 0) {
            setOutAnimation(AnimationUtils.loadAnimation(mCtx, resourceID));
        }
    }

    public void setInAnimation(Animation inAnimation) {
        if (inAnimation != null) {
            mInAnimation = inAnimation;
        }
    }

    public void setOutAnimation(Animation outAnimation) {
        if (outAnimation != null) {
            mOutAnimation = outAnimation;
            // The GONE listener is attached only here, so setting the out animation through this
            // method is what lets hide() end in GONE.
            mOutAnimation.setAnimationListener(mOutAnimationListener);
        }
    }
}
