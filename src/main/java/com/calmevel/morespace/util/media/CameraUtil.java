/*
 * Picks a camera preview size near a target, keeping only sizes that also appear among the picture
 * sizes.
 */
package com.calmevel.morespace.util.media;

import android.hardware.Camera.Size;

import java.util.List;

public class CameraUtil {
    //寻找最优的预览尺寸
    public static Size getOptimalPreviewSize(final List<Size> supportedSizes, final List<Size> pictureSizes, final int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;//比例宽容度

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        double targetRatio = (double) w / h;
        // A null supportedSizes falls back to pictureSizes; pictureSizes itself must be non-null
        // because contains is called on it.
        List<Size> sampleSizes = supportedSizes != null ? supportedSizes : pictureSizes;
        // Attempt to find a size matching the aspect ratio
        for (Size size : sampleSizes) {
            // Skips ratios more than 0.1 from w/h: for 1920x1080 the target is 1.778, so 1280x720
            // passes and 1024x768 (1.333) does not.
            if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE)
                continue;
            // The strict < keeps the first of equally close heights.
            if (Math.abs(size.height - h) < minDiff && pictureSizes.contains(size)) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        //如果没有找到接近的一致的比例
        //寻找忽略比例
        if (optimalSize == null) {
            // The second pass drops the ratio test; if no size is in pictureSizes, the result is
            // null.
            minDiff = Double.MAX_VALUE;
            for (Size size : sampleSizes) {
                if (Math.abs(size.height - h) < minDiff && pictureSizes.contains(size)) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }

        return optimalSize;
    }
}
