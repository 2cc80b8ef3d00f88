/*
 * Checks that SessionInfo reports the licence as invalid, both for a session built with no key and
 * for one given an arbitrary key.
 */
package com.talbemex.dms;

import static org.junit.Assert.assertFalse;

import com.talbemex.dms.internal.SdkInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {

    @Before
    public void setUp() {
        // SdkInitProvider is set up first, so the builder can read the application manifest.
        Robolectric.setupContentProvider(SdkInitProvider.class);
    }

    @Test
    public void everyLicenseKeyIsRefused() {
        // the manifest carries no key, so the builder starts from ""
        assertFalse(new SessionInfo(SdkSession.Builder().build()).isLicenseValid());
        assertFalse(new SessionInfo(SdkSession.Builder().setLicenseKey("anything").build()).isLicenseValid());
    }
}
