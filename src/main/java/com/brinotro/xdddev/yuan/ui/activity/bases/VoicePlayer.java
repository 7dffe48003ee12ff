/*
 * Plays one voice at a time through MediaPlayer. A click on a new url releases the current player
 * and starts the new url asynchronously. A click on the playing url only stops it. Playback end
 * and setup errors also release the player.
 */
package com.brinotro.xdddev.yuan.ui.activity.bases;

import android.media.MediaPlayer;

import com.brinotro.xdddev.yuan.util.LogUtils;

/**
 * 页面里播放动态、评论语音的播放器：一次只放一段，再点正在放的那段则停止。
 */
public class VoicePlayer implements IAudioPlay {

    /**
     * Non-null only between a click and the next stop.
     */
    private MediaPlayer mPlayer;
    /**
     * Cleared by stop, so a later click on the same url plays it again.
     */
    private String mPlaying;

    @Override
    public void onVoiceClicked(String voiceUrl) {
        // Compared before stop, because stop clears mPlaying.
        boolean same = voiceUrl.equals(mPlaying);
        stop();
        if (same) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlaying = voiceUrl;
        try {
            mPlayer.setDataSource(voiceUrl);
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stop();
                }
            });
            // Returns at once; playback begins in onPrepared.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            LogUtils.e("VoicePlayer", "play failed", e);
            // Releases the partly set-up player so the next click starts from nothing.
            stop();
        }
    }

    /** 页面关闭时调用 */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mPlaying = null;
    }
}
