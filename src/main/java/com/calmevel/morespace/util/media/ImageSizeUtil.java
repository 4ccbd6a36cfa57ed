/*
 * Computes pixel display sizes for an image so that its longer side is a fixed number of dp. The
 * aspect ratio is kept, except that the 150 dp variant clamps it.
 */
package com.calmevel.morespace.util.media;

import com.calmevel.morespace.util.ScreenUtils;

public class ImageSizeUtil {



    public static Size getFitSize200(double pictureWidth, double pictureHeight){
        float pictureRatio = (float) pictureWidth / (float) pictureHeight;
        int newPictureWidth = 0;
        int newPictureHeight = 0;

        // A width-to-height ratio above 1 counts as landscape; a square takes the other branch and
        // gets equal sides.
        if (pictureRatio > 1) { // 横图
            newPictureWidth = ScreenUtils.dpToPx(200);
            // E.g. 400x200 has ratio 2, so the height is half of dpToPx(200), truncated to int.
            newPictureHeight = (int) (newPictureWidth / pictureRatio);
        } else { // 竖图
            newPictureHeight = ScreenUtils.dpToPx(200);
            newPictureWidth = (int) (newPictureHeight * pictureRatio);
        }

        return new Size(newPictureWidth, newPictureHeight);
    }



    public static Size getFitSize150(double pictureWidth, double pictureHeight){
        float pictureRatio = (float) pictureWidth / (float) pictureHeight;
        int newPictureWidth = 0;
        int newPictureHeight = 0;

        if (pictureRatio > 1) { // 横图
            // Ratios are clamped to 0.3..3, so a 1000x100 image (ratio 10) becomes dpToPx(150)
            // wide and a third of that high.
            if (pictureRatio > 3) { // 限制 3 : 1 比例
                pictureRatio = 3;
            }
            newPictureWidth = ScreenUtils.dpToPx(150);
            newPictureHeight = (int) (newPictureWidth / pictureRatio);
        } else { // 竖图
            if (pictureRatio < 0.3) { // 限制  1 : 3 比例
                pictureRatio = (float) 0.3;
            }
            newPictureHeight = ScreenUtils.dpToPx(150);
            newPictureWidth = (int) (newPictureHeight * pictureRatio);
        }

        return new Size(newPictureWidth, newPictureHeight);
    }

    public static class Size{

        public int width;
        public int height;

        public Size(int width, int height){
            this.width = width;
            this.height = height;
        }
    }
}
