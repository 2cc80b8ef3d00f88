/*
 * Dims the screen with a black overlay and cuts a transparent rectangle for a region given in
 * normalised 0 to 1 coordinates. setRegion stores the region and decides visibility, onLayout
 * turns it into pixel bounds adjusted for display rotation, and onDraw clears those bounds.
 */
package com.talbemex.dis.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RegionMaskView extends View {
    private Paint clearPaint;

    private RectF region;
    private Rect bounds;
    private RectF rotatedRegion;
    private Matrix matrix;

    /**
     * Overlay alpha used while a partial region is set; otherwise the view alpha stays 0.
     */
    private float regionAlpha = 0.4f;
    private boolean visible;

    public RegionMaskView(Context context) {
        super(context);
        initPaints();
    }

    public RegionMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        clearPaint = new Paint();
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAlpha(0);
        // CLEAR writes transparent pixels, punching the hole through the black background.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        bounds = new Rect();
        region = new RectF(0, 0, 1, 1);

        setBackgroundColor(Color.BLACK);
        setAlpha(0.f);
        visible = false;

        rotatedRegion = new RectF();
        matrix = new Matrix();
    }

    private void updateVisibility() {
        // The full region (0,0,1,1) hides the mask; any smaller width or height shows it.
        visible = region.width() < 1 || region.height() < 1;
        setAlpha(visible ? regionAlpha : 0.f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (visible) {
            // draw clear area
            canvas.drawRect(bounds, clearPaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        final int width = getWidth();
        final int height = getHeight();
        RectF drawRegion = region;

        // rotate bounds
        final int rotation = -((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation() * 90;
        if (rotation != 0) {
            // Rotates about the centre of the unit square; at rotation 1, region (0.1,0.2,0.9,0.4)
            // maps to (0.2,0.1,0.4,0.9).
            matrix.setRotate(rotation, 0.5f, 0.5f);
            matrix.mapRect(rotatedRegion, region);
            drawRegion = rotatedRegion;
        }
        // Truncates to pixels: region (0.25,0.25,0.75,0.75) on a 400 by 800 view gives bounds
        // (100,200,300,600).
        this.bounds.left = (int) (drawRegion.left * width);
        this.bounds.top = (int) (drawRegion.top * height);
        this.bounds.right = (int) (drawRegion.right * width);
        this.bounds.bottom = (int) (drawRegion.bottom * height);
    }

    /**
     * Sets the unmasked region
     *
     * @param region unmasked region in normalised coordinates
     */
    public void setRegion(RectF region) {
        // Keeps a reference to the caller's RectF rather than a copy. The pixel bounds are
        // recomputed on the next layout, which is requested here.
        this.region = region;
        updateVisibility();
        requestLayout();
    }

    /**
     * Sets the alpha of the masked area
     *
     * @param alpha alpha value
     */
    public void setRegionAlpha(float alpha) {
        this.regionAlpha = alpha;
        // Takes effect at once only while the mask is visible; a hidden mask keeps alpha 0.
        updateVisibility();
    }
}
