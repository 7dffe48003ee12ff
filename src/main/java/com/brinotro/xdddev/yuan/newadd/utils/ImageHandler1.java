/*
 * Drives automatic paging of the DiscoveryFragment image pager. Each MSG_UPDATE_IMAGE moves mImgVp
 * forward one page and queues the next update MSG_DELAY ms later on the fragment's vpHandler. The
 * other codes pause, resume or resync the page counter, and nothing happens once the weakly held
 * fragment is gone.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.os.Handler;
import android.os.Message;

import com.brinotro.xdddev.yuan.newadd.fragment.DiscoveryFragment;

import java.lang.ref.WeakReference;

public class ImageHandler1 extends Handler {

    /**
     * 请求更新显示的View。
     */
    public static final int MSG_UPDATE_IMAGE = 1;
    /**
     * 请求暂停轮播。
     */
    public static final int MSG_KEEP_SILENT = 2;
    /**
     * 请求恢复轮播。
     */
    public static final int MSG_BREAK_SILENT = 3;
    /**
     * 记录最新的页号，当用户手动滑动时需要记录新页号，否则会使轮播的页面出错。
     * 例如当前如果在第一页，本来准备播放的是第二页，而这时候用户滑动到了末页，
     * 则应该播放的是第一页，如果继续按照原来的第二页播放，则逻辑上有问题。
     */
    public static final int MSG_PAGE_CHANGED = 4;

    //轮播间隔时间
    public static final long MSG_DELAY = 4000;

    //使用弱引用避免Handler泄露
    private WeakReference<DiscoveryFragment> weakReference;
    /**
     * The page the next update moves from; it only grows, or is reset by MSG_PAGE_CHANGED, e.g.
     * arg1 = 5 makes the next update show page 6.
     */
    private int currentItem = 0;

    public ImageHandler1(WeakReference<DiscoveryFragment> wk) {

        this.weakReference = wk;

    }

    @Override
    public void handleMessage(Message msg) {

        super.handleMessage(msg);
        DiscoveryFragment fragment = weakReference.get();
        if (fragment == null) {
            //Fragment已经回收，无需再处理UI了
            return;
        }
        //检查消息队列并移除未发送的消息，这主要是避免在复杂环境下消息出现重复等问题。
        if (fragment.vpHandler.hasMessages(MSG_UPDATE_IMAGE)) {
            fragment.vpHandler.removeMessages(MSG_UPDATE_IMAGE);
        }
        switch (msg.what) {
            case MSG_UPDATE_IMAGE:
                currentItem++;
                fragment.mImgVp.setCurrentItem(currentItem);
                //准备下次播放
                fragment.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_KEEP_SILENT:
                //只要不发送消息就暂停了
                break;
            case MSG_BREAK_SILENT:
                fragment.vpHandler.sendEmptyMessageDelayed(MSG_UPDATE_IMAGE, MSG_DELAY);
                break;
            case MSG_PAGE_CHANGED:
                //记录当前的页号，避免播放的时候页面显示不正确。
                currentItem = msg.arg1;
                break;
        }

    }
}
