package com.talbemex.dms.internal;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.readers.ImageFrame;

import java.util.HashMap;

/**
 * Holds copies of captured frames by frame number until they are released.
 */
public class FrameCache {
    private static final FrameCache instance = new FrameCache();

    private final HashMap<Integer, ImageFrame> frames = new HashMap<>();

    public static FrameCache getInstance() {
        return instance;
    }

    /** Keeps a copy of the frame under its number, replacing any frame kept under it. */
    public synchronized void capture(int frameNo, ImageData data) {
        // A frame stays held until release() or clear(). This cache lives as long as the process,
        // so every captured number must be released.
        frames.put(frameNo, new ImageFrame(data));
    }

    public synchronized ImageFrame get(int frameNo) {
        // Null for a number that was released or never captured.
        return frames.get(frameNo);
    }

    public synchronized void release(int frameNo) {
        frames.remove(frameNo);
    }

    public synchronized void clear() {
        frames.clear();
    }
}
