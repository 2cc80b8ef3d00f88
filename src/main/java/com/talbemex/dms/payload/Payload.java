/*
 * Wraps a CPM path string and derives everything else from it on demand; no parsed state is kept.
 * getSymbology and getRepresentation each parse a fresh CpmBase on every call. Equality and
 * hashing use only the string, null included. A RawPayload and a plain Payload with the same path
 * are therefore equal, whatever RawPayload's private flag holds.
 */
package com.talbemex.dms.payload;

import com.talbemex.dms.imported.CpmBase;
import com.talbemex.dms.internal.payload.BarcodePayload;
import com.talbemex.dms.internal.payload.BarcodePayloadFactory;
import com.talbemex.dms.readers.BaseReader;

/**
 * A detected payload, identified by its CPM path. Two payloads are equal when their paths are.
 */
public class Payload {

    public enum BasicRepresentation {
        UPC_A, EAN_13, GTIN_14, DataBar
    }

    private final String payloadString;

    public Payload(String cpmPath) {
        payloadString = cpmPath;
    }

    public String getPayloadString() {
        return payloadString;
    }

    /**
     * Names the symbology from the CPM grid and protocol; a path that fits none is Undefined.
     */
    public BaseReader.Symbology getSymbology() {
        // The audio and image-watermark checks come first, so those paths return before the grid
        // is examined.
        CpmBase cpm = new CpmBase(payloadString);
        if (cpm.isAudio()) return BaseReader.AudioSymbology.Audio_Talbemex;
        if (cpm.isImageWatermark()) return BaseReader.ImageSymbology.Image_Talbemex;
        // The grid only has to contain "Barcode" somewhere. A protocol not listed below leaves the
        // switch and yields Undefined.
        if (cpm.getGrid().contains("Barcode")) {
            switch (cpm.getProtocol()) {
                case "UPCA": return BaseReader.ImageSymbology.Image_1D_UPCA;
                case "UPCE": return BaseReader.ImageSymbology.Image_1D_UPCE;
                case "EAN13": return BaseReader.ImageSymbology.Image_1D_EAN13;
                case "EAN8": return BaseReader.ImageSymbology.Image_1D_EAN8;
                case "CODE39": return BaseReader.ImageSymbology.Image_1D_Code39;
                case "CODE128": return BaseReader.ImageSymbology.Image_1D_Code128;
                case "DATABAR": return BaseReader.ImageSymbology.Image_1D_DataBar;
                case "DATABAR_EXPANDED": return BaseReader.ImageSymbology.Image_1D_DataBar_Expanded;
                case "QRCODE": return BaseReader.ImageSymbology.Image_QRCode;
                case "ITF_GTIN14": return BaseReader.ImageSymbology.Image_1D_ITF_GTIN_14;
                case "ITF": return BaseReader.ImageSymbology.Image_1D_ITF_Variable;
            }
        }
        return BaseReader.UndefinedSymbology.Undefined;
    }

    /**
     * Returns the payload in the asked form as a String, or null when it has no such form.
     */
    public Object getRepresentation(BasicRepresentation representation) {
        // The barcode payload is built on every call, before the asked form is chosen, so each
        // lookup pays for a full parse.
        BarcodePayload barcode = BarcodePayloadFactory.createPayload(new CpmBase(payloadString));
        switch (representation) {
            case UPC_A: return barcode.getUpcA();
            case EAN_13: return barcode.getEan13();
            case GTIN_14: return barcode.getGtin14();
            case DataBar: return barcode.getGs1String();
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Payload)) return false;
        String other = ((Payload) o).payloadString;
        // Two payloads whose paths are both null are equal, which matches hashCode returning 0 for
        // null.
        return payloadString == null ? other == null : payloadString.equals(other);
    }

    @Override
    public int hashCode() {
        return payloadString == null ? 0 : payloadString.hashCode();
    }
}
