/*
 * Rotates a list of points in place by quarter turns against the current camera preview size,
 * rounding the rotation to the nearest multiple of 90 degrees.
 */
package com.talbemex.dms.readers;

import android.graphics.Point;

import com.talbemex.capture.camera.CameraWrapperBase;

import java.util.List;

public class Utility {
    public static List<Point> applyRotationToPoints(List<Point> points, int rotation) {
        int size = points.size();
        if (0 == rotation)
            rotation = 90;

        // convert to scale factor
        float scaledDegrees = rotation;
        scaledDegrees /= 90.0f;
        int adjustment = Math.round(scaledDegrees);
        Point previewSize = null;

        CameraWrapperBase wrapper = CameraWrapperBase.get();
        if (null != wrapper)
            previewSize = wrapper.getPreviewSizeAsPoint();

        // Without a camera wrapper or a preview size, the list is returned untouched.
        if (null == previewSize)
            return points;

        // Each pass removes the head and appends its rotated copy, so after size passes the list
        // holds every point rotated, in the original order; the list must allow removal and
        // addition.
        for (int i = 0; i < size; ++i) {
            Point point = points.remove(0);
            Point fixedPoint = new Point();

            switch (adjustment) {
                case 0:
                    fixedPoint.x = point.x;
                    fixedPoint.y = point.y;
                    break;
                case 1:
                    // Example with preview (640, 480): point (100, 50) becomes (430, 100).
                    fixedPoint.x = previewSize.y - point.y;   // These must be based on the captured image width or scale is wrong
                    fixedPoint.y = point.x;
                    break;
                case 2:
                    fixedPoint.x = previewSize.x - point.x;
                    fixedPoint.y = previewSize.y - point.y;
                    break;
                case 3:
                    fixedPoint.x = point.y;
                    fixedPoint.y = previewSize.x - point.x;
                    break;
            }

            points.add(fixedPoint);
        }

        return points;
    }
}
