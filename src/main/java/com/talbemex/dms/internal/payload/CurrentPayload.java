package com.talbemex.dms.internal.payload;

import com.talbemex.dms.payload.Payload;

/**
 * Tracks the last payload seen so repeated detections of the same one can be told apart.
 */
public class CurrentPayload {

    private Payload payload = null;

    public CurrentPayload() {
    }

    /**
     * Sets the current payload and returns true if payload is new
     */
    public boolean replacePayload(Payload payload) {
        // A null argument throws here; after clearPayload any non-null payload counts as new.
        boolean payloadIsNew = !payload.equals(this.payload);
        this.payload = payload;
        return payloadIsNew;
    }

    public void clearPayload() {
        this.payload = null;
    }
}
