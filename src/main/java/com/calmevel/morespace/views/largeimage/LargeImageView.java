/*
 * Draws a window of a large image whose position and zoom live in scale, left and top, all in
 * image pixels except scale. Gestures only change those three fields, clamp them and call
 * invalidate. onDraw turns them into a visible rectangle, decodes it when the cached region no
 * longer covers it, and stretches it onto the view. A scale of 0 marks that the fit must be worked
 * out again: setImage and onSizeChanged set it, and the next onDraw with a known width clears it.
 * setImage must run before anything is drawn or any gesture is taken.
 */
package com.calmevel.morespace.views.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.calmevel.morespace.views.largeimage.region.RegionDecoderProvider;

import java.io.IOException;

/**
 * Shows a very large image without loading it whole: only the part on screen is decoded, with
 * BitmapRegionDecoder, at a sample size that fits the current zoom. The image starts fitted to
 * the view's width; pinch zooms (up to 4 times that), dragging moves, a double tap switches
 * between fitted and twice the fit.
 */
public class LargeImageView extends View {

    private static final String TAG = "LargeImageView";

    /**
     * Applies relative to fitScale in zoomTo: with fitScale 0.25 the largest scale is 1.0.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * A null decoder means no image: onDraw draws nothing and onTouchEvent hands events to View.
     */
    private BitmapRegionDecoder decoder;
    private int imageWidth;
    private int imageHeight;

    /**
     * View pixels per image pixel, and the image point drawn at the view's top-left corner.
     */
    private float scale;
    /**
     * View width divided by image width, set in onDraw. It is the smallest scale zoomTo allows and
     * what a double tap returns to.
     */
    private float fitScale;
    /**
     * In image pixels; negative when the image is narrower than the visible span, because
     * clampPosition centres it.
     */
    private float left;
    private float top;

    /**
     * The last decoded region, kept until the visible part or the zoom changes.
     */
    private Bitmap region;
    /**
     * Image-pixel bounds of region. It decides whether region can be reused and places it on the
     * canvas.
     */
    private Rect regionRect = new Rect();
    private int regionSample;

    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public LargeImageView(Context context) {
        this(context, null);
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous minus the current finger position in view pixels, so
                // it is divided by scale to get image pixels. At scale 0.5, a drag of 10 view
                // pixels moves left by 20.
                left += distanceX / scale;
                top += distanceY / scale;
                clampPosition();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above the fit goes back to the fit; at the fit it goes to twice the
                // fit, around the tapped point.
                zoomTo(scale > fitScale ? fitScale : fitScale * 2, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Opens the image. A file that cannot be opened leaves the view empty.
     */
    public void setImage(RegionDecoderProvider provider) {
        // The old decoder and bitmap are recycled first, so they are gone even when the new image
        // fails to open.
        releaseImage();
        try {
            decoder = provider.createDecoder();
        } catch (IOException e) {
            Log.e(TAG, "cannot open image", e);
            // Redraws so the previous image, already released, no longer shows.
            invalidate();
            return;
        }
        imageWidth = decoder.getWidth();
        imageHeight = decoder.getHeight();
        // The next onDraw recomputes fitScale and resets the position once the view has a width.
        scale = 0;
        invalidate();
    }

    private void releaseImage() {
        if (decoder != null) {
            decoder.recycle();
            decoder = null;
        }
        if (region != null) {
            region.recycle();
            region = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new width changes fitScale, so the fit and position are worked out again on the next
        // draw.
        scale = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (decoder == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event, so a pinch and a drag can act on the same gesture.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        // Keeps the scale between fitScale and fitScale times MAX_ZOOM.
        newScale = Math.max(fitScale, Math.min(newScale, fitScale * MAX_ZOOM));
        // The image point under the focus stays under it.
        float focusImageX = left + focusX / scale;
        float focusImageY = top + focusY / scale;
        scale = newScale;
        left = focusImageX - focusX / scale;
        top = focusImageY - focusY / scale;
        clampPosition();
        invalidate();
    }

    /**
     * Keeps the image on screen; an image smaller than the view is centred.
     */
    private void clampPosition() {
        // Visible size in image pixels at the current scale.
        float visibleWidth = getWidth() / scale;
        float visibleHeight = getHeight() / scale;
        if (visibleWidth >= imageWidth) {
            // Centres the image: 800 image pixels in a visible 1000 gives left -100, so the image
            // starts 100 image pixels from the view's edge.
            left = (imageWidth - visibleWidth) / 2;
        } else {
            // Keeps left between 0 and the last position that still fills the view.
            left = Math.max(0, Math.min(left, imageWidth - visibleWidth));
        }
        if (visibleHeight >= imageHeight) {
            top = (imageHeight - visibleHeight) / 2;
        } else {
            top = Math.max(0, Math.min(top, imageHeight - visibleHeight));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A width of 0 means the view has no size yet; scale stays 0 so the fit is computed on a
        // later draw.
        if (decoder == null || imageWidth <= 0 || imageHeight <= 0 || getWidth() == 0) {
            return;
        }
        if (scale == 0) {
            fitScale = (float) getWidth() / imageWidth;
            scale = fitScale;
            left = 0;
            top = 0;
            clampPosition();
        }

        // Clipped to the image bounds. The start is truncated and the end rounded up, so partly
        // visible pixels are decoded too.
        Rect visible = new Rect(
                Math.max(0, (int) left),
                Math.max(0, (int) top),
                Math.min(imageWidth, (int) Math.ceil(left + getWidth() / scale)),
                Math.min(imageHeight, (int) Math.ceil(top + getHeight() / scale)));
        if (visible.isEmpty()) {
            return;
        }
        // Largest power of two whose decoded pixels still span at least one view pixel. At scale
        // 0.3: 2 × 0.3 = 0.6 ≤ 1 gives 2, then 4 × 0.3 = 1.2 stops, so sample is 2. Any scale of
        // 0.5 or more keeps 1.
        int sample = 1;
        while (sample * 2 * scale <= 1f) {
            sample *= 2;
        }
        // Zooming in while the sample stays the same reuses the region, since the smaller visible
        // rectangle lies inside it. Panning or zooming out decodes again.
        if (region == null || sample != regionSample || !regionRect.contains(visible)) {
            if (region != null) {
                region.recycle();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            region = decoder.decodeRegion(visible, options);
            regionRect.set(visible);
            regionSample = sample;
        }
        // A null result from decodeRegion leaves nothing to draw.
        if (region == null) {
            return;
        }
        // Converts the region's image-pixel bounds to view pixels. The bitmap, smaller by the
        // sample factor, is stretched to fill it.
        RectF target = new RectF(
                (regionRect.left - left) * scale,
                (regionRect.top - top) * scale,
                (regionRect.right - left) * scale,
                (regionRect.bottom - top) * scale);
        canvas.drawBitmap(region, null, target, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Afterwards decoder is null, so nothing is drawn again until setImage is called.
        releaseImage();
    }
}
