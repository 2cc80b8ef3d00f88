package com.talbemex.dms.payload;

import com.talbemex.dms.imported.CpmBase;

/**
 * A payload as a reader reported it, with access to its CPM protocol and value fields.
 */
public class RawPayload extends Payload {

    /**
     * Not part of equality: the inherited equals and hashCode compare the path only.
     */
    private final boolean isPrivate;

    public RawPayload(String cpmPath) {
        this(cpmPath, false);
    }

    public RawPayload(String cpmPath, boolean isPrivate) {
        super(cpmPath);
        this.isPrivate = isPrivate;
    }

    /** The CPM protocol field, "" when the path has none. */
    public String getProtocol() {
        // Parses the path again on each call.
        return new CpmBase(getPayloadString()).getProtocol();
    }

    /** The CPM value field, "" when the path has none. */
    public String getBaseValue() {
        return new CpmBase(getPayloadString()).getValue();
    }
}
