/*
 * Blurs a bitmap by shrinking each side by SCALE and running a box blur along rows, then down
 * columns. It returns the small blurred ARGB_8888 copy; the source is left as it is.
 */
package com.brinotro.xdddev.yuan.newadd.utils;

import android.graphics.Bitmap;

/**
 * 模糊图片：先缩小再做盒式模糊（横竖各一遍），用作背景
 */
public class FastBlurUtil {

    /** 缩小的倍数，越大越快越糊 */
    private static final int SCALE = 4;

    public static Bitmap toBlur(Bitmap src, int radius) {
        int w = Math.max(1, src.getWidth() / SCALE);
        int h = Math.max(1, src.getHeight() / SCALE);
        // The filtered scale is copied to a mutable ARGB_8888 bitmap so setPixels can write into
        // it; a 400x300 source becomes 100x75.
        Bitmap bitmap = Bitmap.createScaledBitmap(src, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        blur(pixels, tmp, w, h, 1, w, radius);
        // The second pass swaps roles: h pixels per column with step w, and w columns one index
        // apart, reading tmp and writing back into pixels.
        blur(tmp, pixels, h, w, w, 1, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * 沿一个方向的盒式模糊：lines 行，每行 len 个像素；step 为行内相邻像素的下标差，
     * lineStep 为相邻两行起点的下标差
     */
    private static void blur(int[] in, int[] out, int len, int lines, int step, int lineStep, int radius) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at the edges, so n is smaller there; with radius 2, pixel
                // 0 averages pixels 0 to 2, so n = 3.
                for (int k = Math.max(0, i - radius); k <= Math.min(len - 1, i + radius); k++) {
                    int p = in[base + k * step];
                    // The unsigned shift keeps alpha from going negative; the other channels are
                    // masked to 8 bits.
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
    }
}
