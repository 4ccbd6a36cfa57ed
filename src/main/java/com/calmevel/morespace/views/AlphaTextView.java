/*
 * Draws its text centred, with a paint alpha fed from setmAlpha, in place of the usual TextView
 * drawing.
 */
package com.calmevel.morespace.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;

/**
 * 居中绘制文字、透明度可调的文本控件
 */
public class AlphaTextView extends AppCompatTextView {
    private Paint paint;
    private Rect textBounds = new Rect();
    private float alpha;

    public AlphaTextView(Context context) {
        super(context);
    }

    /**
     * Adds 0.20 and caps the result at 1.0, so 0.5 gives 0.7 and 0.9 gives 1.0. Before any call
     * alpha is 0, so the text draws invisible.
     */
    public void setmAlpha(float alpha) {
        alpha = alpha + 0.20f;
        alpha = alpha > 1.0f ? 1.0f : alpha;
        alpha = alpha == 0 ? 0.20f : alpha;
        this.alpha = alpha;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint = getPaint();
        paint.setAlpha((int) (alpha * 255));

        String text = getText().toString();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        // Centres the measured text bounds on the view's middle point.
        canvas.drawText(text, getMeasuredWidth() / 2 - textBounds.width() / 2, getMeasuredHeight() / 2 + textBounds.height() / 2, paint);
    }

}
