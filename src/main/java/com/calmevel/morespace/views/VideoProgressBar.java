/*
 * Circular record button, redrawn on each invalidate: a filled circle in the video_btn color plus
 * a stroked arc that grows clockwise from the top. Progress strictly between 0 and 100 draws a
 * partial green arc, and 0 draws a transparent ring. At 100 no arc is drawn, but the end listener
 * is called once, until setProgress with another value re-arms it. setCancel draws one transparent
 * ring; values outside 0 to 100 draw only the circle.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.calmevel.morespace.hub.R;

public class VideoProgressBar extends View {

    private Paint fillPaint;

    private Paint strokePaint;

    private RectF arcRect;

    private int viewWidth;

    private int viewHeight;

    private int progress;

    private OnProgressEndListener onProgressEndListener;

    private boolean cancelled = false;

    private boolean endNotified = false;

    public VideoProgressBar(Context context) {
        super(context, null);
        initPaints();
    }

    public VideoProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        strokePaint = new Paint();
        fillPaint = new Paint();
        arcRect = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The smaller side is used for both dimensions so the arc box is square. For example, a
        // 200x150 view gives a 150 box.
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();

        if (viewWidth != viewHeight) {
            int min = Math.min(viewWidth, viewHeight);
            viewWidth = min;
            viewHeight = min;
        }

        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(10);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Insets the box by half the 10 px stroke plus a small extra margin, so the stroke stays
        // inside the view. For a 150 box the arc spans 5.8 to 143.5.
        arcRect.left = 5 + 0.8f;
        arcRect.top = 5 + 0.8f;
        arcRect.right = viewWidth - 5 - 1.5f;
        arcRect.bottom = viewHeight - 5 - 1.5f;

        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(10);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.video_btn));

        // viewWidth is the square side after the min step. The integer halving truncates, so a
        // side of 151 gives a centre of 75.
        canvas.drawCircle(viewWidth / 2, viewWidth / 2, viewWidth / 2 - 0.5f, fillPaint);

        if (cancelled) {
            strokePaint.setColor(Color.TRANSPARENT);
            canvas.drawArc(arcRect, -90, 360, false, strokePaint);
            // cancelled is one-shot: it is reset here, so the next draw uses the progress branches
            // again.
            cancelled = false;
        } else if (progress > 0 && progress < 100) {
            strokePaint.setColor(Color.rgb(0, 192, 127));
            // Sweep scales linearly from -90 degrees, the top. For example, progress 25 gives 90
            // degrees.
            canvas.drawArc(arcRect, -90, 360 * ((float) progress / 100), false, strokePaint);
        } else if (progress == 0) {
            strokePaint.setColor(Color.TRANSPARENT);
            canvas.drawArc(arcRect, -90, 360, false, strokePaint);
        } else if (progress == 100) {
            // endNotified limits the callback to once per arrival at 100, even across repeated
            // redraws.
            if (!endNotified && null != onProgressEndListener) {
                endNotified = true;
                onProgressEndListener.onProgressEnd();
            }
        }
    }

    public void setCancel(boolean state) {
        cancelled = state;
        invalidate();
    }

    public void setOnProgressEndListener(OnProgressEndListener listener) {
        this.onProgressEndListener = listener;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progress != 100) {
            endNotified = false;
        }
        this.invalidate();
    }

    public interface OnProgressEndListener {
        void onProgressEnd();
    }
}
