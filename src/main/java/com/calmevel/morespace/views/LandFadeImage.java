package com.calmevel.morespace.views;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Landing page background: a top-to-bottom gradient per category page ({begin, end} colours),
 * cross-faded from the page at mPosition to the next one by mDegree (0..1) while the pager
 * scrolls. The list wraps, so the page after the last blends back into the first.
 */
public class LandFadeImage extends View {

    private List<int[]> mDrawableLists;
    private float mDegree;
    private int mPosition;

    private Paint paint = new Paint();
    private ArgbEvaluator evaluator = new ArgbEvaluator();

    public LandFadeImage(Context context) {
        super(context);
    }

    public LandFadeImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setmDrawableLists(List<int[]> mDrawableLists) {
        this.mDrawableLists = mDrawableLists;
    }

    public void setmDegree(float mDegree) {
        this.mDegree = mDegree;
    }

    public void setmPosition(int mPosition) {
        this.mPosition = mPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before the first page colours arrive.
        if (mDrawableLists == null || mDrawableLists.isEmpty()) {
            return;
        }
        int[] near = mDrawableLists.get(mPosition % mDrawableLists.size());
        int[] far = mDrawableLists.get((mPosition + 1) % mDrawableLists.size());
        int startColor = (Integer) evaluator.evaluate(mDegree, near[0], far[0]);
        int endColor = (Integer) evaluator.evaluate(mDegree, near[1], far[1]);
        paint.setShader(new LinearGradient(0, 0, 0, getHeight(), startColor, endColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }
}
