package com.talbemex.dms.readers;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;

/**
 * A copy of a captured frame, kept after the camera or pool buffer it came from is reused.
 */
public class ImageFrame {
    private final ImageData imageData;

    /** Copies the frame's pixels; the dimensions and format are those of the frame. */
    public ImageFrame(ImageData frame) {
        // Only ImagePlane[] and byte[] pixels are copied; any other type is kept by reference.
        Object pixels = frame.mImageData;
        if (pixels instanceof ImagePlane[]) {
            ImagePlane[] planes = (ImagePlane[]) pixels;
            ImagePlane[] copies = new ImagePlane[planes.length];
            for (int i = 0; i < planes.length; i++) {
                // Null planes stay null; every other plane goes through ImagePlane's copy
                // constructor.
                copies[i] = planes[i] == null ? null : new ImagePlane(planes[i]);
            }
            pixels = copies;
        } else if (pixels instanceof byte[]) {
            pixels = ((byte[]) pixels).clone();
        }
        imageData = new ImageData(pixels, frame);
    }

    public ImageData getImageData() {
        return imageData;
    }
}
