package com.talbemex.capture.camera;

import java.util.ArrayList;
import java.util.List;

/**
 * Image Plane Pool for an image
 *
 * <p>Used to allocate a ImagePlane that holds an image.</p>
 */
class ImagePlanePool {

    /**
     * Each entry is one image's plane array; the pool starts with a single entry.
     */
    private final List<ImagePlane[]> planes = new ArrayList<>();

    ImagePlanePool(int size) {
        for (int i = 0; i < 1; i++) {
            planes.add(new ImagePlane[] { ImagePlane.allocate(size) });
        }
    }

    /**
     * Returns null when every entry is out, so callers must handle no buffer being free.
     */
    public synchronized ImagePlane[] acquire() {
        if (planes.isEmpty()) return null;
        return planes.remove(0);
    }

    /**
     * The array is added back without checks, so releasing it twice lets two callers acquire the
     * same one.
     */
    public synchronized void release(ImagePlane[] planes) {
        this.planes.add(planes);
    }
}
