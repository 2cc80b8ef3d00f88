/*
 * Recycles direct ByteBuffers used to copy camera frames. acquire returns a pooled buffer at least
 * as large as requested, or allocates a new one, and release puts a buffer back on a concurrent
 * queue. Each PooledBuffer wraps one direct buffer as its first plane, and fillFrom copies a
 * frame's pixels into its planes and builds an ImageData over them.
 */
package com.talbemex.dms.internal.readers;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.capture.camera.ImagePlane;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ImageBufferPool {
    public class PooledBuffer {
        final ByteBuffer buffer;
        final ImagePlane[] planes;

        /**
         * Plane 0 wraps the direct buffer; planes 1 and 2 are created only when a multi-plane
         * frame is copied in.
         */
        PooledBuffer(int bufferSize) {
            buffer = ByteBuffer.allocateDirect(bufferSize);
            planes = new ImagePlane[3];
            planes[0] = new ImagePlane(buffer, 0, 0);
            planes[1] = null;
            planes[2] = null;
        }

        /**
         * Plane arrays are copied plane by plane, creating any missing plane from its source; a
         * byte array is put into the buffer at its current position. Any other pixel type returns
         * null.
         */
        public ImageData fillFrom(ImageData data) {
            ImageData copy = null;
            Object pixels = data.mImageData;

            if (pixels instanceof ImagePlane[]) {
                ImagePlane[] sourcePlanes = (ImagePlane[]) pixels;
                for (int p = 0; p < sourcePlanes.length; p++) {
                    if (planes[p] == null) {
                        planes[p] = new ImagePlane(sourcePlanes[p]);
                    } else {
                        planes[p].copy(sourcePlanes[p]);
                    }
                }
                copy = new ImageData(planes, data);
            } else if (pixels instanceof byte[]) {
                byte[] bytes = (byte[]) pixels;
                buffer.put(bytes);
                copy = new ImageData(planes, data);
            }

            return copy;
        }

        public ImagePlane[] getPlanes() {
            return planes;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }
    }

    private final ConcurrentLinkedQueue<PooledBuffer> buffers = new ConcurrentLinkedQueue<>();

    public void clearPool() {
        buffers.clear();
    }

    /**
     * Undersized buffers polled from the queue are discarded, not put back; for example, a pool
     * holding only 1 MB buffers and a 2 MB request empties the pool and allocates a new buffer.
     */
    public PooledBuffer acquire(int size) {
        PooledBuffer poolBuffer = null;

        do {
            poolBuffer = buffers.poll();
            if (poolBuffer == null) {
                break;
            } else if (poolBuffer.buffer.capacity() < size) {
                poolBuffer = null;
            }
        } while (poolBuffer == null);

        if (poolBuffer == null) {
            poolBuffer = new PooledBuffer(size);
        }

        // Rewinds reused planes so new writes start at the beginning.
        for (ImagePlane plane : poolBuffer.planes) {
            if (plane != null) {
                plane.rewind();
            }
        }

        return poolBuffer;
    }

    public void release(PooledBuffer buffer) {
        buffers.add(buffer);
    }
}
