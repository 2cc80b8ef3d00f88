/*
 * Loads camera settings KBs from JSON strings, each with a single rule, and checks whether that
 * rule is picked for a device whose Build fields are fixed in setUp. The tests cover each key's
 * operator, the inclusive numeric version bounds, and entries that begin with "//".
 */
package com.talbemex.dms.imported.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsKbTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(SdkInitProvider.class);
        ShadowBuild.setModel("Pixel 9a");
        ShadowBuild.setBrand("google");
        ShadowBuild.setHardware("tensor");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setVersionRelease("14");
    }

    /** Name of the rule a one-rule KB picks for this device, or null. */
    private static String pick(String fields) {
        // The rule is always named r, so a match gives "r" and no match gives null.
        CameraSettingsKb kb = new CameraSettingsKb();
        kb.load("{\"kbVersion\":\"1\",\"rules\":[{\"ruleName\":\"r\"," + fields + "}]}");
        return kb.getCurrentRuleName();
    }

    @Test
    public void eachKeyMatchesItsDeviceFieldWithItsOperator() {
        // matches is exact and case-sensitive, and any one list entry is enough; contains looks
        // for a substring and startsWith for a prefix.
        assertEquals("r", pick("\"modelName\":{\"matches\":[\"x\",\"Pixel 9a\"]}"));
        assertNull(pick("\"modelName\":{\"matches\":[\"Pixel 9\"]}"));
        assertNull(pick("\"modelName\":{\"matches\":[\"google\"]}"));
        assertEquals("r", pick("\"brand\":{\"contains\":[\"oog\"]}"));
        assertNull(pick("\"brand\":{\"contains\":[\"googles\"]}"));
        assertEquals("r", pick("\"hardware\":{\"startsWith\":[\"ten\"]}"));
        assertNull(pick("\"hardware\":{\"startsWith\":[\"sor\"]}"));
        assertEquals("r", pick("\"manufacturer\":{\"matches\":[\"Google\"]}"));
        assertNull(pick("\"manufacturer\":{\"matches\":[\"google\"]}"));
        // every criteria given must hold
        assertNull(pick("\"modelName\":{\"startsWith\":[\"Pixel\"]},\"brand\":{\"matches\":[\"tensor\"]}"));
    }

    @Test
    public void versionBoundsAreInclusiveAndNumeric() {
        assertEquals("r", pick("\"minDMSDKVersion\":\"3.0\",\"maxDMSDKVersion\":\"3.0.1\""));
        assertNull(pick("\"minDMSDKVersion\":\"3.1\""));
        assertNull(pick("\"maxDMSDKVersion\":\"3.0\""));
        // Versions are compared numerically by part: 9 ≤ 14 even though "9" sorts after "14" as
        // text, and 14 < 14.0.1, so that minimum fails.
        assertEquals("r", pick("\"minOSVersion\":\"9\",\"maxOSVersion\":\"14\""));
        assertNull(pick("\"maxOSVersion\":\"13.1\""));
        assertNull(pick("\"minOSVersion\":\"14.0.1\""));
    }

    @Test
    public void commentEntriesNeverMatch() {
        ShadowBuild.setModel("//Pixel 9a");
        // An entry starting with "//" fails under matches and startsWith, even against an
        // identical model. The contains rule still matches, which its Pixel entry alone accounts
        // for.
        assertNull(pick("\"modelName\":{\"matches\":[\"//Pixel 9a\"]}"));
        assertNull(pick("\"modelName\":{\"startsWith\":[\"//Pix\"]}"));
        assertEquals("r", pick("\"modelName\":{\"contains\":[\"//\",\"Pixel\"]}"));
    }
}
