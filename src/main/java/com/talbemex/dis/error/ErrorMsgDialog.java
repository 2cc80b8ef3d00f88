/*
 * Shows a one-button alert from the constructor and records whether the user closed it with OK,
 * which the error reporter checks before showing another.
 */
package com.talbemex.dis.error;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class ErrorMsgDialog {
    /**
     * Set only by the OK handler, so it stays false when the dialog was never shown.
     */
    private boolean dismissed = false;

    /**
     * cancelable controls whether the dialog can be cancelled with Back or an outside touch.
     * Cancelling that way does not set dismissed, so isDismissed stays false afterwards.
     */
    public ErrorMsgDialog(Context ctx, final String title, final String message, boolean cancelable) {
        try {
            // Nothing is shown when either text is empty; a null title or message throws here and
            // is logged by the catch below.
            if (!title.isEmpty() && !message.isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                AlertDialog dialog = builder
                        .setMessage(message)
                        .setTitle(title)
                        .setCancelable(cancelable)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (dialog != null) {
                                    dialog.dismiss();
                                    // Written by the click callback on the UI thread, after the
                                    // dialog has been dismissed.
                                    dismissed = true;
                                }
                            }
                        })
                        .create();

                dialog.show();
            }
        }
        catch(Exception e) {
            Log.e("DISErrorMsgDialog", "ErrorMsgDialog.constructor", e);
        }
    }

    public boolean isDismissed()  { return this.dismissed; }
}
