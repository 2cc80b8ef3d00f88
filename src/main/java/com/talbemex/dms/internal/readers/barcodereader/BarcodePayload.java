/*
 * Maps the barcode's symbology to a protocol name by comparing it against ImageSymbology
 * constants, and pads the value for the GTIN-type protocols. The parts are then joined with dots.
 * A symbology not in the chain becomes UNDEFINED.
 */
package com.talbemex.dms.internal.readers.barcodereader;

import com.talbemex.dms.internal.StringUtils;
import com.talbemex.dms.readers.BaseReader.ImageSymbology;
import com.talbemex.dms.readers.BaseReader.Symbology;

/**
 * Builds the CPM path of a decoded barcode: Barcode.PROTOCOL.type.version.value, with UPC-A,
 * EAN-13, EAN-8 and ITF GTIN-14 values as 14-digit GTINs.
 */
class BarcodePayload {
    private final DecodedBarcode barcode;

    BarcodePayload(DecodedBarcode barcode) {
        this.barcode = barcode;
    }

    String getRawPayload() {
        Symbology symbology = barcode.getSymbology();
        String value = barcode.getCode();
        String protocol;
        if (symbology == ImageSymbology.Image_1D_UPCA) protocol = "UPCA";
        else if (symbology == ImageSymbology.Image_1D_UPCE) protocol = "UPCE";
        else if (symbology == ImageSymbology.Image_1D_EAN13) protocol = "EAN13";
        else if (symbology == ImageSymbology.Image_1D_EAN8) protocol = "EAN8";
        else if (symbology == ImageSymbology.Image_1D_Code39) protocol = "CODE39";
        else if (symbology == ImageSymbology.Image_1D_Code128) protocol = "CODE128";
        else if (symbology == ImageSymbology.Image_1D_DataBar) protocol = "DATABAR";
        else if (symbology == ImageSymbology.Image_1D_DataBar_Expanded) protocol = "DATABAR_EXPANDED";
        else if (symbology == ImageSymbology.Image_QRCode) protocol = "QRCODE";
        else if (symbology == ImageSymbology.Image_1D_ITF_GTIN_14) protocol = "ITF_GTIN14";
        else if (symbology == ImageSymbology.Image_1D_ITF_Variable) protocol = "ITF";
        else protocol = "UNDEFINED";

        if (protocol.equals("UPCA") || protocol.equals("EAN13") || protocol.equals("EAN8") || protocol.equals("ITF_GTIN14")) {
            // Leading zeros fill the value to 14 digits, so the UPC-A 012345678905 becomes
            // 00012345678905; a value already 14 or more long is kept as it is.
            value = StringUtils.padLeft(value, 14);
        }
        // Only QRCODE is tagged 2D and every other protocol, UNDEFINED included, is 1D. For
        // example EAN8 96385074 gives Barcode.EAN8.1D.v1.00000096385074.
        return "Barcode." + protocol + "." + (protocol.equals("QRCODE") ? "2D" : "1D") + ".v1." + value;
    }
}
