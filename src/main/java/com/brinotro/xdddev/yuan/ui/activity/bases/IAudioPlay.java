package com.brinotro.xdddev.yuan.ui.activity.bases;

/**
 * 播放语音的一方（页面）。VoiceView 被点击时调用。
 */
public interface IAudioPlay {

    /**
     * 播放 voiceUrl 指向的语音；它正在播放时则停止。
     */
    void onVoiceClicked(String voiceUrl);
}
