package com.talbemex.dis.utils;

import com.talbemex.dms.payload.Payload;

/** The last payload handed on to be resolved, so the same one is not resolved again. */
public class PayloadEntry {

    private final Payload payload;

    public PayloadEntry(Payload payload) {
        this.payload = payload;
    }

    public boolean isNewPayload(Payload other) {
        // The stored payload must not be null, because equals is called on it.
        return !payload.equals(other);
    }
}
