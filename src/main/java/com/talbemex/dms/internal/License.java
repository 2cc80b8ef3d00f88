package com.talbemex.dms.internal;

import androidx.annotation.NonNull;

/**
 * The licence check. The key format and its verification are not part of this tree and no key
 * is made for it: every key is refused, so nothing runs past the check.
 */
public class License {

    public enum Status {
        Valid,
        Invalid,
        Expired
    }

    @NonNull
    public Status checkLicense(String key) {
        // Always Invalid, whatever the key, including null.
        return Status.Invalid;
    }

    @NonNull
    public String getUser() {
        return "";
    }

    @NonNull
    public String getPassword() {
        return "";
    }

    @NonNull
    public String getServer() {
        return "";
    }
}
