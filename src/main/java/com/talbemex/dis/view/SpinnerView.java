package com.talbemex.dis.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

import com.talbemex.dis.progress.ProgressListener;
import com.talbemex.dms.R;

/**
 * Spinner view for displaying progress
 */
public class SpinnerView extends View implements ProgressListener {

    private float offsetX = 0.f;
    private float offsetY = 0.f;
    private float progressFraction = 0.f;
    private int diameter;
    private int color;
    private Path path = new Path();
    private final Paint paint = new Paint();

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        color = context.getResources().getColor(R.color.dis_spinner);
    }

    @Override
    public void setProgress(int progress) {
        // progress is expected to run from 0 to 100; for example, 50 gives a fraction of 0.5.
        this.progressFraction = progress / 100.f;
        this.offsetX = 0.f;
        // The vertical offset is that fraction of the diameter, as onLayout derives it; progress
        // 50 with a diameter of 40 gives an offset of 20.
        this.offsetY = diameter * progressFraction;
        rebuildPath();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // clear frame buffer
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.OVERLAY);
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            int yc = (b - t) / 2;
            // When the view has no height, the top coordinate is used as the half-height instead.
            if (yc == 0) {
                yc = t;
            }

            diameter = 2 * yc;
            // Re-derives the offset from the stored fraction so that a layout change keeps a
            // progress value already set.
            if (progressFraction != 0.f) {
                offsetY = diameter * progressFraction;
            }

            rebuildPath();
        }
    }

    private void rebuildPath() {
        // stroke width of 2 dp
        final float density = getContext().getResources().getDisplayMetrics().density;
        // Converts 2 dp to pixels and rounds to the nearest pixel; density 1.5 gives 3.
        final int strokeWidth = (int) (density * 2 + 0.5f);

        // re-init paint
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        int w = getWidth(),
                h = getHeight(),
                xc = w >> 1,
                yc = h >> 1;

        // Sizes the ticks from the shorter side so that they fit in a non-square view.
        int size = w > h ? h : w;

        // gap between the center and the ticks
        float tickGap = size / 12;
        // length of the ticks
        float tickLength = size / 10.f;

        path = new Path();
        // Draws four ticks, one above, one below, one left and one right of the centre.
        path.moveTo(xc, yc - tickGap);
        path.lineTo(xc, (yc - tickGap) - tickLength);

        path.moveTo(xc, yc + tickGap);
        path.lineTo(xc, (yc + tickGap) + tickLength);

        path.moveTo(xc - tickGap, yc);
        path.lineTo((xc - tickGap) - tickLength, yc);

        path.moveTo(xc + tickGap, yc);
        path.lineTo((xc + tickGap) + tickLength, yc);

        // Updates the location of the drawing in the parent view
        float xIn = getLeft(),
                yIn = getTop();

        // The offset is added to the laid-out position, so a rebuild with the same offset leaves
        // the view where it is.
        setX(xIn + offsetX);
        setY(yIn + offsetY);

        invalidate();
    }
}
