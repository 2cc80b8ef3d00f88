package com.talbemex.dms.internal.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayloadInfoTest {

    @Test
    public void upceExpandsByItsLastDigit() {
        assertEquals("00012000003455", PayloadInfo.convertUpceToGtin14("01234505")); // 0-2: manufacturer ends in it
        assertEquals("00012300000413", PayloadInfo.convertUpceToGtin14("01234133")); // 3
        assertEquals("00042100005264", PayloadInfo.convertUpceToGtin14("04252614")); // 4
        assertEquals("00112345000062", PayloadInfo.convertUpceToGtin14("11234562")); // 5-9, number system 1
        // a watermark's zero-padded 14-digit form and a short one read as the 8-digit code
        assertEquals("00012345000065", PayloadInfo.convertUpceToGtin14("00000001234565"));
        assertEquals("00012345000065", PayloadInfo.convertUpceToGtin14("1234565"));
    }

    @Test
    public void invalidUpceGivesNoGtin() {
        assertNull(PayloadInfo.convertUpceToGtin14("01234566"));        // wrong check digit
        assertNull(PayloadInfo.convertUpceToGtin14("21234565"));        // number system 2
        assertNull(PayloadInfo.convertUpceToGtin14("10000001234565"));  // more than 8 significant digits
        assertNull(PayloadInfo.convertUpceToGtin14("0123A565"));
    }
}
