/*
 * Drives an auto-advancing pager on a school detail screen. Each update message moves the
 * activity's pager forward one page and schedules the next one after MSG_DELAY. Other messages
 * pause, resume or resync the page counter.
 */
package com.brinotro.xdddev.yuan.newadd.adapter.holder;

import android.os.Handler;
import android.os.Message;

import com.brinotro.xdddev.yuan.NearKindergarten.activity.SchoolDetileActivity;

public class SchoolLocationHandler extends Handler {

    /** 请求更新显示的View. */
    public static final int MSG_UPDATE_IMAGE  = 1;
    /** 请求暂停轮播. */
    public static final int MSG_KEEP_SILENT   = 2;
    /** 请求恢复轮播. */
    public static final int MSG_BREAK_SILENT  = 3;
    /** 记录最新的页号，当用户手动滑动时需要记录新页号，否则会使轮播的页面出错。
     例如当前如果在第一页，本来准备播放的是第二页，而这时候用户滑动到了末页，
     则应该播放的是第一页，如果继续按照原来的第二页播放，则逻辑上有问题。 */
    public static final int MSG_PAGE_CHANGED  = 4;

    // 发送消息的时间间隔.
    public static final long MSG_DELAY = 3000;

    private int currentItem = 0; // 当前页面.
    private SchoolDetileActivity activity;

    public SchoolLocationHandler (SchoolDetileActivity activity) {
        this.activity = activity;
    }
    @Override
    public void handleMessage ( Message msg ) {
        super.handleMessage( msg );
        if (activity != null){
            // Queued updates are removed from the activity's vpHandler before any case runs, so a
            // pause or page change stops rotation until an update or resume message arrives.
            if (activity.vpHandler.hasMessages(MSG_UPDATE_IMAGE)){
                activity.vpHandler.removeMessages(MSG_UPDATE_IMAGE);
            }
            switch ( msg.what ) {
                case MSG_UPDATE_IMAGE:
                    // currentItem is not wrapped here, so it keeps growing with each tick: 0, 1,
                    // 2, 3 and so on.
                    currentItem++;
                    activity.mImgVp.setCurrentItem(currentItem);
                    // 准备下次播放
                    activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_KEEP_SILENT:
                    // 只要不发送消息就暂停了
                    break;
                case MSG_BREAK_SILENT:
                    activity.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                    break;
                case MSG_PAGE_CHANGED:
                    // 记录当前的页号，避免播放的时候页面显示不正确。
                    currentItem = msg.arg1;
                    break;
                default:
                    break;
            }
        }
    }

}
