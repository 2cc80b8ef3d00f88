/*
 * Picks PayloadInfoBarcode for v8 or v9 reads (compared case-insensitively) and for encoded UPC-E
 * reads; anything else gets a plain BarcodePayload.
 */
package com.talbemex.dms.internal.payload;

import com.talbemex.dms.imported.CpmBase;

public class BarcodePayloadFactory {

    public static BarcodePayload createPayload(CpmBase cpmBase) {
        if (cpmBase.getVersion().equalsIgnoreCase("v8") || cpmBase.getVersion().equalsIgnoreCase("v9") || cpmBase.isEncodedUPCE()) {
            return new PayloadInfoBarcode(cpmBase);
        }
        return new BarcodePayload(cpmBase);
    }
}
