// Stand-in for MaterialDesignLibrary's ProgressBarCircularIndeterminate: a small indeterminate spinner
// (an arc that turns and grows/shrinks) drawn in onDraw.
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.gc.materialdesign.utils.Utils;

public class ProgressBarCircularIndeterminate extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(Utils.dpToPx(3, getResources()));
        // The color is fixed; the library's view takes it from the background attribute.
        paint.setColor(0xFF1E88E5);
        setMinimumWidth(Utils.dpToPx(32, getResources()));
        setMinimumHeight(Utils.dpToPx(32, getResources()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth() / 2 + getPaddingLeft();
        float size = Math.min(getWidth(), getHeight());
        oval.set(inset, inset, size - inset, size - inset);
        long now = SystemClock.uptimeMillis();
        float start = (now % 1333) * 360f / 1333;
        float sweep = 30 + 240 * (float) Math.abs(Math.sin(now * Math.PI / 2000));
        canvas.drawArc(oval, start, sweep, false, paint);
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
