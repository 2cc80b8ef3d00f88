/*
 * Every method runs under the instance lock, so reader threads can add while another thread reads.
 * Payloads keep the order in which they were first reported. newPayloads lists each payload
 * flagged new once. The captured image is held only by its frame number and is looked up in the
 * shared FrameCache each time it is read.
 */
package com.talbemex.dms.internal;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.DataDictionary;
import com.talbemex.dms.readers.ImageFrame;
import com.talbemex.dms.readers.ReaderResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects what the readers report for one frame or buffer. Several reader threads may add to it
 * at once. The captured frame stays available until FrameCache releases its number.
 */
public class ReaderResultAggregator implements ReaderResult {
    /**
     * Keys rely on Payload equality; the linked order is what getPayloads and
     * getMetadataForAllPayloads return.
     */
    private final Map<Payload, List<DataDictionary>> metadata = new LinkedHashMap<>();
    private final List<Payload> newPayloads = new ArrayList<>();
    private int frameNumber;
    private int symbologies;
    private Integer capturedFrame;

    public synchronized void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public synchronized void addSymbologies(int mask) {
        // Masks accumulate by OR: 0b001 then 0b100 gives 0b101, and adding the same mask twice
        // changes nothing.
        symbologies |= mask;
    }

    public synchronized void addMetadata(Payload payload, DataDictionary dictionary, boolean isNew) {
        List<DataDictionary> list = metadata.get(payload);
        if (list == null) {
            list = new ArrayList<>();
            metadata.put(payload, list);
        }
        list.add(dictionary);
        // A payload first reported as not new and later as new is still added; contains is a
        // linear scan over the list.
        if (isNew && !newPayloads.contains(payload)) {
            newPayloads.add(payload);
        }
    }

    /** Copies the frame's pixels into the FrameCache under frameNo. */
    public synchronized void captureFrame(int frameNo, ImageData data) {
        FrameCache.getInstance().capture(frameNo, data);
        capturedFrame = frameNo;
    }

    @Override
    public synchronized Map<Payload, List<DataDictionary>> getMetadataForAllPayloads() {
        // The copy is shallow: its lists are the same ones addMetadata keeps appending to.
        return new LinkedHashMap<>(metadata);
    }

    @Override
    public synchronized List<DataDictionary> getMetadata(Payload payload) {
        // Returns the live list, not a copy, or null for a payload never added.
        return metadata.get(payload);
    }

    /** Null when no payload was new. */
    @Override
    public synchronized List<Payload> getNewPayloads() {
        return newPayloads.isEmpty() ? null : new ArrayList<>(newPayloads);
    }

    /** Null when nothing was read. */
    @Override
    public synchronized List<Payload> getPayloads() {
        return metadata.isEmpty() ? null : new ArrayList<>(metadata.keySet());
    }

    @Override
    public synchronized ImageFrame getImageFrame() {
        // If FrameCache has released this number this gives null. If a later capture reused the
        // number, it gives that newer frame.
        return capturedFrame == null ? null : FrameCache.getInstance().get(capturedFrame);
    }

    @Override
    public synchronized int getFrameNumber() {
        return frameNumber;
    }

    @Override
    public synchronized int getSymbologiesProcessed() {
        return symbologies;
    }
}
