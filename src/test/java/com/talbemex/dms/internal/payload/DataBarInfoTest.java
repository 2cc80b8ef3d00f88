package com.talbemex.dms.internal.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBarInfoTest {

    private static final String GS = "\u001d";

    @Test
    public void bracketedAndPlainElementStringsParseAlike() {
        List<DataBarInfo> bracketed = DataBarInfo.getDataBarInfoForGs1String("(01)09501101530008(3103)001234(10)AB-1(21)S9");
        List<DataBarInfo> plain = DataBarInfo.getDataBarInfoForGs1String(GS + "0109501101530008" + "3103001234" + "10AB-1" + GS + "21S9");
        assertEquals(DataBarInfo.getDescriptions(bracketed), DataBarInfo.getDescriptions(plain));
        assertEquals("DataBarInfo ( (AI: 01 Value: 09501101530008 Description: GTIN) (AI: 3103 Value: 001234 Description: NET WEIGHT (kg)) "
                + "(AI: 10 Value: AB-1 Description: BATCH/LOT) (AI: 21 Value: S9 Description: SERIAL)  )", DataBarInfo.getDescriptions(plain));
    }

    @Test
    public void malformedElementStringsGiveNoEntries() {
        assertNull(DataBarInfo.getDataBarInfoForGs1String("0109501101530"));        // fixed-length value cut short
        assertNull(DataBarInfo.getDataBarInfoForGs1String("01095011015300AB"));     // numeric AI with letters
        assertNull(DataBarInfo.getDataBarInfoForGs1String("(01)09501101530008(88)X")); // unknown AI
        assertNull(DataBarInfo.getDataBarInfoForGs1String("10" + "ABCDEFGHIJKLMNOPQRSTU")); // lot over 20 characters
        assertNull(DataBarInfo.getDataBarInfoForGs1String(""));
    }

    @Test
    public void assemblySeparatesOnlyVariableLengthValuesThatAreNotLast() {
        List<DataBarInfo> list = DataBarInfo.getDataBarInfoForGs1String("(10)AB-1(01)09501101530008(21)S9(17)251231");
        assertEquals("(10)AB-1(01)09501101530008(21)S9(17)251231", DataBarInfo.getFormatted(list));
        assertEquals("10AB-1" + GS + "0109501101530008" + "21S9" + GS + "17251231", DataBarInfo.getUnformattedList(list));
        assertEquals("10AB-1", DataBarInfo.getUnformattedList(list.subList(0, 1)));
    }
}
