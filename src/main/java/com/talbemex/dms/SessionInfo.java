/*
 * Exposes the license fields of an SdkSession through public getters, reading the package-private
 * fields of the wrapped session on each call.
 */
package com.talbemex.dms;

import androidx.annotation.NonNull;

import com.talbemex.dms.internal.License;

/**
 * Read-only view of the license information of an {@link SdkSession}.
 */
public class SessionInfo {

    private SdkSession session;

    public SessionInfo(@NonNull SdkSession session) {
        this.session = session;
    }

    public String getAppName() {
        return session.appName;
    }

    public String getLicenseType() {
        return session.licenseType;
    }

    public String getLicenseId() {
        return session.licenseId;
    }

    /**
     * Any status other than License.Status.Valid returns false.
     */
    public boolean isLicenseValid() {
        return session.licenseStatus == License.Status.Valid;
    }
}
