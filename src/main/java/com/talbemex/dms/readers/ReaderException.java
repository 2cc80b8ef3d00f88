package com.talbemex.dms.readers;

import com.talbemex.dms.internal.SdkInitProvider;

/**
 * A reader failure whose message is one of the SDK's error strings.
 */
public class ReaderException extends Exception {

    public ReaderException(int stringResId) {
        // The message comes from the app context held by SdkInitProvider, so that context must
        // exist first.
        super(SdkInitProvider.getAppContext().getString(stringResId));
    }

    public ReaderException(String message) {
        super(message);
    }
}
