/*
 * Holds one image plane's bytes together with its pixel and row strides. Planes are either copied
 * into new direct buffers, from an Image.Plane or from another ImagePlane, or wrap a buffer
 * without copying (attach and the ByteBuffer constructor). Later copy calls reuse the existing
 * buffer where they can, so one object can take frame after frame.
 */
package com.talbemex.capture.camera;

import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Image Plane
 *
 * <p>Allows for allocation of clone of data from other planes. Supports storage of frame data,
 * such as image plane information. ImagePlane can receive content from the image plane data or
 * existing ImagePlanes.</p>
 */
public class ImagePlane {

    public ByteBuffer mPlane;
    public int mPixelStride;
    public int mRowStride;

    private ImagePlane() {}

    public ImagePlane(Image.Plane plane) {
        // Copies the plane's bytes, so the result stays valid after the Image it came from is
        // closed.
        mPlane = cloneBuffer(plane.getBuffer());
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }

    public ImagePlane(ImagePlane plane) {
        mPlane = cloneBuffer(plane.mPlane);
        mPixelStride = plane.mPixelStride;
        mRowStride = plane.mRowStride;
    }

    public ImagePlane(ByteBuffer plane, int pixelStride, int rowStride) {
        mPlane = plane;
        mPixelStride = pixelStride;
        mRowStride = rowStride;
    }

    /**
     * Only the buffer is created; both strides stay 0 until a copy sets them.
     */
    public static ImagePlane allocate(int size) {
       ImagePlane imagePlane = new ImagePlane();
       imagePlane.mPlane = ByteBuffer.allocateDirect(size);
       return imagePlane;
    }

    public static ImagePlane attachToPlane(Image.Plane plane) {
        ImagePlane imagePlane = new ImagePlane();
        imagePlane.attach(plane);
        return imagePlane;
    }

    /**
     * Shares the plane's buffer without copying, so the data is valid only as long as the source
     * Image.
     */
    public void attach(Image.Plane plane) {
        mPlane = plane.getBuffer();
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }

    public void rewind() {
        if (mPlane != null) ((Buffer) mPlane).rewind();
    }

    public int capacity() {
        return (mPlane != null) ? mPlane.capacity() : 0;
    }

    private ByteBuffer cloneBuffer(ByteBuffer buffer) {
        ByteBuffer result = null;
        if (buffer != null) {
            ((Buffer) buffer).rewind();
            result = ByteBuffer.allocateDirect(buffer.capacity());
            // Copies from position 0 up to the source limit into a new buffer the size of the
            // source capacity, then rewinds both so later readers start at 0.
            result.put(buffer);
            ((Buffer) result).rewind();
            ((Buffer) buffer).rewind();
        }
        return result;
    }

    private void copyBufferContents(ByteBuffer destination, ByteBuffer source) {
        ((Buffer) destination).rewind();
        ((Buffer) source).rewind();
        destination.put(source);
        ((Buffer) destination).rewind();
        ((Buffer) source).rewind();
    }

    public void copy(ImagePlane source) {
        // The existing buffer is reused only when it can hold the whole source; otherwise, or when
        // either buffer is null, a new one is cloned.
        if (mPlane != null && source.mPlane != null && mPlane.capacity() >= source.mPlane.capacity()) {
            copyBufferContents(mPlane, source.mPlane);
        } else {
            mPlane = cloneBuffer(source.mPlane);
        }
        mPixelStride = source.mPixelStride;
        mRowStride = source.mRowStride;
    }

    public void copy(Image.Plane plane) {
        // Reuses the current buffer whenever one exists, without comparing capacities.
        if (mPlane != null) {
            copyBufferContents(mPlane, plane.getBuffer());
        } else {
            mPlane = cloneBuffer(plane.getBuffer());
        }
        mPixelStride = plane.getPixelStride();
        mRowStride = plane.getRowStride();
    }
}
