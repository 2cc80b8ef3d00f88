/*
 * Holds the fixed library version and the app's versionName read through PackageManager;
 * appVersion stays empty until refresh is called.
 */
package com.talbemex.dms.internal.resolve;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The SDK version and the hosting app's version, read again by refresh().
 */
public class ClientInfo {
    private static final String LIBRARY_VERSION = "3.0.1";

    private final Context context;
    private String appVersion = "";

    public ClientInfo(Context context) {
        this.context = context;
    }

    public void refresh() {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // A missing package and a null versionName both end as an empty string, so getAppVersion
        // never returns null.
        appVersion = version == null ? "" : version;
    }

    public String getLibraryVersion() {
        return LIBRARY_VERSION;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
