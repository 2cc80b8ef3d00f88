/*
 * Builds an endlessly repeating scale animation for a circle image found by id, and mirrors this
 * view's visibility onto a separate target view. Both views are looked up in the given container
 * at construction, and startAnimation only starts the prepared animator.
 */
package com.talbemex.dis.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talbemex.dms.R;

/**
 * View with a pulsating circle
 */
public class PulseView extends View {
    private ObjectAnimator animator = null;
    private View target = null;

    public PulseView(Context context, View view, AttributeSet attrs, int viewResId) {
        super(context, attrs);

        bindViews(view, viewResId);
    }

    private void bindViews(Object view, int viewResId) {
        // Zero selects the default target id.
        if (viewResId == 0) {
            viewResId = R.id.visualizer;
        }
        ImageView circleView;
        if (view instanceof Activity) {
            Activity activity = (Activity) view;
            target = activity.findViewById(viewResId);
            circleView = activity.findViewById(R.id.viz_circle);
        }
        else if (view instanceof View) {
            View parentView = (View) view;
            target = parentView.findViewById(viewResId);
            circleView = parentView.findViewById(R.id.viz_circle);
        }
        else {
            // Reached when view is null or of another type, in which case the lookup searches this
            // view itself.
            target = findViewById(viewResId);
            circleView = findViewById(R.id.viz_circle);
        }

        // Each 2500 ms cycle grows the circle from 65% to full size, then jumps back to 65%
        // because of RESTART.
        PropertyValuesHolder scaleXValuesHolder = PropertyValuesHolder.ofFloat("scaleX", 0.65f, 1.f);
        PropertyValuesHolder scaleYValuesHolder = PropertyValuesHolder.ofFloat("scaleY", 0.65f, 1.f);
        animator = ObjectAnimator.ofPropertyValuesHolder(circleView, scaleXValuesHolder, scaleYValuesHolder);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setDuration(2500);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Target is null when no view matched the id, and then only this view changes.
        if (target != null) {
            target.setVisibility(visibility);
        }
    }

    public void startAnimation() {
        animator.start();
    }
}
