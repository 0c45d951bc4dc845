/*
 * Wraps RecogEngine calls for card bitmaps. getCorners asks the engine for four card corners and
 * returns them as a flat array of eight floats. getEnhancedPixels passes such an array back to the
 * engine and returns the resulting image as an int pixel array. Both start from the bitmap's RGB
 * bytes via ImageTool and return null for a null or recycled bitmap or when no data comes back.
 */
package com.selnoren.scanner.carddeal;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.text.TextUtils;

import com.selnoren.scanner.engine.RecogEngine;
import com.selnoren.scanner.util.ImageTool;
import com.selnoren.scanner.util.JsonTool;
import com.selnoren.scanner.util.L;
import com.selnoren.scanner.util.PreviewResult;

/**
 * 名片动画的类
 */
public class CardAnimation {

    private static final int ARR_LENGTH = 8; // 左上，右上，右下，左下的坐标和

    /**
     * 3/5, so the assumed height is 0.6 of the width.
     */
    private static final float HEIGHT_WIDTH_SCALE = 1.0f * 3 / 5;

    private static final int POINT_NUM = 4;

    private static final String TAG = "CardAnimation";

    /**
     * Returns null for a null or recycled bitmap, a corner array whose length is not eight, or
     * missing RGB data. The engine's output is read back from data, and the pixels are then
     * rebuilt using the original bitmap width.
     */
    public static final int[] getEnhancedPixels(Bitmap bm, float[] corners) {
        L.v(TAG, "enhance");

        if (bm == null || bm.isRecycled()) {
            return null;
        }

        if (corners == null || corners.length != ARR_LENGTH) {
            return null;
        }

        int[] enhancedPixels = null;
        byte[] data = ImageTool.getRGBData(bm);

        if (data != null) {
            int dstLength = (int) (HEIGHT_WIDTH_SCALE * bm.getWidth() * bm.getWidth());
            L.d(TAG, "dstLength = " + dstLength);
            L.d(TAG, "width = " + bm.getWidth());
            L.d(TAG, "height = " + bm.getHeight());

            // dstLength is 0.6 × width × width, so a 1000-pixel-wide bitmap gives 600000. If the
            // RGB data is shorter than that, it is copied into a zero-padded buffer of that size
            // before the engine runs.
            if (dstLength > data.length) {
                byte[] temp = new byte[dstLength];
                System.arraycopy(data, 0, temp, 0, data.length);
                data = temp;
            }

            RecogEngine mRecoEngine = RecogEngine.getInstance();
            mRecoEngine.getEnhanceImg(data, bm.getWidth(), bm.getHeight(), corners);
            enhancedPixels = ImageTool.getPixelsFromRgb(data, bm.getWidth());

        }

        return enhancedPixels;
    }

    /**
     * Returns null when the bitmap is unusable, the RGB data or the engine result is empty, JSON
     * parsing yields nothing, or the points fail isRecognizedSuc.
     */
    public static final float[] getCorners(Bitmap bm) {
        L.v(TAG, "getCorners");

        if (bm == null || bm.isRecycled()) {
            return null;
        }

        float[] corners = null;

        byte[] data = ImageTool.getRGBData(bm);

        if (data != null) {
            RecogEngine mRecoEngine = RecogEngine.getInstance();
            String result = mRecoEngine.getRecCorners(data, bm.getWidth(), bm.getHeight());
            L.d(TAG, "result=" + result);
            PreviewResult previewResult;
            if (!TextUtils.isEmpty(result)) {
                previewResult = JsonTool.parsePreResult(result);
                if (previewResult != null) {
                    corners = getPoints(previewResult.getPrePoints(), bm.getWidth(), bm.getHeight());
                }
            }
        }

        return corners;
    }

    /**
     * Flattens the points into x0, y0, x1, y1 and so on. For example, points (10,20) and (300,20)
     * fill indexes 0 to 3 with 10, 20, 300 and 20.
     */
    private static float[] getPoints(PointF[] pointFs, int width, int height) {
        float[] pointF = null;
        if (isRecognizedSuc(pointFs, width, height)) {
            pointF = new float[ARR_LENGTH];
            for (int i = 0; i < POINT_NUM; i++) {
                pointF[2 * i] = pointFs[i].x;
                pointF[2 * i + 1] = pointFs[i].y;
            }
        }

        return pointF;
    }

    /**
     * Accepts exactly four non-null points that lie inside the bitmap, with the edges counted as
     * inside, and no two of which coincide. For a 640×480 bitmap, (640,480) passes, but (641,0)
     * fails, and so do two points both at (5,5).
     */
    private static boolean isRecognizedSuc(PointF[] pointFs, int width, int height) {
        boolean ret = false;
        if (pointFs == null) {
            return ret;
        }

        if (pointFs.length != POINT_NUM) {
            return ret;
        }

        L.v(TAG, "isRecognizedSuc:" + width + "," + height);

        for (int i = 0; i < POINT_NUM; i++) {
            if (pointFs[i] == null || pointFs[i].x < 0 || pointFs[i].x > width || pointFs[i].y < 0
                    || pointFs[i].y > height) {
                L.v(TAG, "isRecognizedSuc:" + pointFs[i] + "@" + i);
                return ret;
            }
            // Checking pointFs[j] for null here also rejects a later null point before its own
            // range check is reached.
            for (int j = i + 1; j < pointFs.length; j++) {
                if (pointFs[j] == null || pointFs[i].x == pointFs[j].x
                        && pointFs[i].y == pointFs[j].y) {
                    L.v(TAG, "isRecognizedSuc:" + i + "," + j);
                    return ret;
                }
            }
        }

        ret = true;
        return ret;
    }
}
