package com.talbemex.dms.internal.readers;

import android.graphics.RectF;

import com.talbemex.capture.camera.CameraWrapperBase;

/**
 * Helper class to rotate rectangles to account for rotated images and preview.
 * Rectangles are given as floats that specify a fraction of the
 * input image dimension.
 */
public class RectRotator {
    /**
     * Rotates a fractional (0..1) rectangle in steps of 90 degrees. For example, 90 maps
     * (0.1,0.2,0.3,0.4) to (0.2,0.7,0.4,0.9).
     */
    public static RectF rotateRect(RectF rect, int degrees) {
        RectF rotated = rect;

        // Rounds to the nearest quarter turn. For example, 80 becomes 1, and 360 becomes 4, which
        // falls to the default case unchanged.
        degrees = Math.round(degrees / 90.0F);

        switch (degrees) {
            case 1:
                // 90
                rotated = new RectF(rect.top, 1 - rect.right, rect.bottom, 1 - rect.left);
                break;
            case 2:
                // 180
                rotated = new RectF(1 - rect.right, 1 - rect.bottom, 1 - rect.left, 1 - rect.top);
                break;
            case 3:
                // 270
                rotated = new RectF(1 - rect.bottom, rect.left, 1 - rect.top, rect.right);
                break;
            default:
                // other rotations are left unchanged
                break;
        }

        return rotated;
    }

    public static RectF rotateForCamera(RectF rect) {
        // Assumes 90 degrees when no camera wrapper is available.
        int degrees = 90;

        CameraWrapperBase cameraBase = CameraWrapperBase.get();
        if (cameraBase != null) {
            degrees = cameraBase.getOrientation();
        }

        return rotateRect(rect, degrees);
    }
}
