package com.talbemex.dms;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.talbemex.dms.imported.utils.AppMetricsTracker;
import com.talbemex.dms.internal.License;
import com.talbemex.dms.internal.SdkInitProvider;

/** Holds the license information of an SDK session. */
public final class SdkSession {

    /**
     * Populated positionally from the License getters in createSession, so each field holds
     * whatever the matching constructor argument received there.
     */
    final String appName;
    final String licenseId;
    final String licenseType;
    final License.Status licenseStatus;

    /**
     * Creates a new {@link Builder} for SdkSession
     *
     * @return the new {@link Builder}
     */
    public static Builder Builder() {
        return new Builder();
    }

    private SdkSession(@NonNull String licenseId, @NonNull String appName, @NonNull String licenseType,
            @NonNull License.Status licenseStatus) {

        this.licenseId = licenseId;
        this.appName = appName;
        this.licenseType = licenseType;
        this.licenseStatus = licenseStatus;
    }

    /**
     * Builder for creating a new {@link SdkSession}
     */
    public static class Builder {
        @NonNull
        private String licenseKey = "";

        @NonNull
        private AppMetricsTracker reporter;

        /**
         * The manifest key becomes the default; a later setLicenseKey call replaces it.
         */
        private Builder() {
            reporter = AppMetricsTracker.getInstance();

            // attempt to read the license key from the application's manifest metadata
            try {
                @NonNull
                Context context = SdkInitProvider.getAppContext();
                @NonNull
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // With no meta-data block, metaData is null and the NullPointerException is
                // caught, so licenseKey stays "" and build() still runs the license check on an
                // empty key.
                licenseKey = appInfo.metaData.getString("com.talbemex.LicenseKey", "");
            } catch (PackageManager.NameNotFoundException
                    | NullPointerException e) {
            }
        }

        /**
         * sets the license key for the session to be built
         * @param licenseKey the license key
         * @return the Builder's instance
         */
        public Builder setLicenseKey(@NonNull String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        /**
         * builds a SdkSession
         * @return the new instance
         */
        @NonNull
        public SdkSession build() {
            // Every call runs a fresh license check, so building twice can initialize the reporter
            // twice.
            return createSession(licenseKey, reporter);
        }
    }

    @NonNull
    private static SdkSession createSession(@NonNull String licenseKey, @NonNull AppMetricsTracker reporter) {
        // The status comes from checkLicense, and the getters are read only after it, so their
        // values reflect this key.
        License license = new License();
        License.Status status = license.checkLicense(licenseKey);

        // Arguments map by position to licenseId, appName and licenseType, in that order.
        SdkSession session = new SdkSession(license.getUser(), license.getPassword(),
                license.getServer(), status);

        // The metrics reporter is initialized only for a Valid license; sessions in any other
        // status are still returned to the caller.
        if (session.isValid()) {
            reporter.initialize(session);
        }

        return session;
    }


    private boolean isValid() {
        return licenseStatus == License.Status.Valid;
    }

}
