/*
 * Routes errors to a registered listener or, when none is set, to a modal dialog, first resolving
 * any resource ids to strings through the stored context.
 */
package com.talbemex.dis.error;

import android.content.Context;

import com.talbemex.dis.DMSDetectorView;
import com.talbemex.dis.interfaces.DISErrorListener;

public class ErrorReporter {
    private final Context context;

    private DISErrorListener errorListener = null;
    /**
     * The last dialog created; a new one is shown only once this one has been confirmed with OK.
     */
    private ErrorMsgDialog errorDialog = null;

    public ErrorReporter(Context context) {
        this.context = context;
    }

    public boolean hasErrorListener() {
        return errorListener != null;
    }

    public void setErrorListener(DISErrorListener listener) {
        this.errorListener = listener;
    }

    public void reportError(DMSDetectorView.DISError error, String title, String message) {
        // The listener gets the error and the message but not the title.
        if (errorListener != null) {
            notifyListener(error, message);
        }
        else {
            showDialog(title, message);
        }
    }

    public void reportErrorResources(DMSDetectorView.DISError error, int titleResID, int messageResID) {
        String title = context.getResources().getString(titleResID);
        String msg = context.getResources().getString(messageResID);
        reportError(error, title, msg);
    }

    public void reportErrorResourceWithMessage(DMSDetectorView.DISError error, int titleResID, String message) {
        String title = context.getResources().getString(titleResID);
        reportError(error, title, message);
    }

    private void notifyListener(final DMSDetectorView.DISError error, final String message) {
        errorListener.onError(error, message);
    }

    public void showDialog(String title, String message) {
        try {
            // A null title throws and is swallowed below; while an earlier dialog is still
            // unconfirmed, a new error is dropped rather than stacked.
            if (!title.isEmpty() && message != null && !message.isEmpty() &&
                    (errorDialog == null || errorDialog.isDismissed()))
            {
                // Not cancelable, so only OK closes it, which is what lets isDismissed turn true.
                errorDialog = new ErrorMsgDialog(context, title, message, false);
            }
        }
        catch (Exception e) {
            // ignored
        }
    }
}
