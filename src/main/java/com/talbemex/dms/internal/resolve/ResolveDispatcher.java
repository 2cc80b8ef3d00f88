/*
 * Hands resolve results and errors from any thread to a ResolveListener on the main looper,
 * through a Handler that holds the dispatcher only weakly. The active flag gates delivery. It
 * starts false, resume() sets it and pause() clears it. The flag is read when a message is
 * handled, not when it is sent, so results handled while paused are dropped rather than queued.
 */
package com.talbemex.dms.internal.resolve;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolveListener;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.Resolver;

import java.lang.ref.WeakReference;

public class ResolveDispatcher {
    private static final int DISPATCH_CONTENT = 1;
    private static final int DISPATCH_ERROR = 2;

    /**
     * Holds the dispatcher weakly so that pending messages do not keep it alive. Once the
     * dispatcher is collected, handleMessage returns without doing anything.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<ResolveDispatcher> contentDispatcherWeakReference;

        MainHandler(ResolveDispatcher dispatcher) {
            super(Looper.getMainLooper());
            contentDispatcherWeakReference = new WeakReference<>(dispatcher);
        }

        @Override public void handleMessage(Message message) {
            ResolveDispatcher dispatcher = contentDispatcherWeakReference.get();
            if (null == dispatcher) {
                return;
            }
            switch (message.what) {
                case DISPATCH_CONTENT: {
                    ResolvedContent content = null;
                    // If the message object has the wrong type, the cast throws. The exception is
                    // printed, content stays null, and the message is dropped.
                    try {
                        content = (ResolvedContent)message.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null != content) {
                        if (dispatcher.active) {
                            dispatcher.listener.onPayloadResolved(content);
                        }
                    }
                } break;
                case DISPATCH_ERROR: {
                    PendingError error = null;
                    try {
                        error = (PendingError)message.obj;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (null != error) {
                        if (dispatcher.active) {
                            dispatcher.listener.onError(error.payload, error.error);
                        }
                    }
                } break;
                default:
                    super.dispatchMessage(message);
            }
        }
    }

    /**
     * Bundles the payload and the error so that both travel in the single obj field of one
     * Message.
     */
    private class PendingError {
        final Payload payload;
        final Resolver.ResolveError error;
        PendingError(Payload payload, Resolver.ResolveError error) {
            this.payload = payload;
            this.error = error;
        }
    }

    private final ResolveListener listener;
    /**
     * Bound to the main looper, so the listener always runs on the main thread, whichever thread
     * called dispatchContent or dispatchError.
     */
    private final MainHandler handler = new MainHandler(this);
    private boolean active;

    public ResolveDispatcher(ResolveListener listener) {
        this.listener = listener;
    }

    public void resume() {
        active = true;
    }

    public void pause() {
        active = false;
    }

    public void dispatchContent(ResolvedContent content) {
        handler.obtainMessage(DISPATCH_CONTENT, content).sendToTarget();
    }

    public void dispatchError(Payload payload, Resolver.ResolveError error) {
        PendingError pending = new PendingError(payload, error);
        handler.obtainMessage(DISPATCH_ERROR, pending).sendToTarget();
    }
}
