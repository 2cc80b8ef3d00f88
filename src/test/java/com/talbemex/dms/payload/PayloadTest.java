package com.talbemex.dms.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbemex.dms.payload.Payload.BasicRepresentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadTest {

    @Test
    public void representationsOfDataBarAndUpcePayloads() {
        // as the barcode reader names them: DataBar Expanded text with GS after the variable lot
        Payload dataBar = new Payload("Barcode.DATABAR_EXPANDED.1D.v1.0109501101530008" + "10AB-1\u001d" + "3103001234");
        // GTIN-14 is the 14 digits after AI 01, and EAN-13 drops its leading 0. UPC-A is null
        // because the second digit is 9, not 0.
        assertEquals("09501101530008", dataBar.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("9501101530008", dataBar.getRepresentation(BasicRepresentation.EAN_13));
        assertNull(dataBar.getRepresentation(BasicRepresentation.UPC_A));
        // The DataBar representation is the whole string after "v1.", with the GS separator kept.
        assertEquals("0109501101530008" + "10AB-1\u001d" + "3103001234", dataBar.getRepresentation(BasicRepresentation.DataBar));

        Payload upce = new Payload("Barcode.UPCE.1D.v1.04252614");
        // UPC-E 04252614 expands to UPC-A 042100005264. GTIN-14 and EAN-13 are that value padded
        // with leading zeros to 14 and 13 digits.
        assertEquals("00042100005264", upce.getRepresentation(BasicRepresentation.GTIN_14));
        assertEquals("042100005264", upce.getRepresentation(BasicRepresentation.UPC_A));
        assertEquals("0042100005264", upce.getRepresentation(BasicRepresentation.EAN_13));
        // no DataBar in the path: the GS1 string is built from AI 01 and the GTIN
        assertEquals("0100042100005264", upce.getRepresentation(BasicRepresentation.DataBar));
    }
}
