package com.talbemex.dms.readers;

import com.talbemex.dms.internal.ResultDispatcher;

/**
 * A reader fed by a capture source; it hands each result to its listener.
 */
public abstract class BaseCaptureReader extends BaseReader {
    /**
     * Protected and not final: a subclass may swap it, and each dispatch uses whichever listener
     * is set at that moment.
     */
    protected ResultListener mResultListener;
    private final ResultDispatcher dispatcher = new ResultDispatcher();

    protected BaseCaptureReader(int symbologyMask, ResultListener listener, ReaderOptions options) {
        super(symbologyMask, options);
        mResultListener = listener;
    }

    /** Calls the listener on the calling thread before returning. */
    protected void notifyOfReadResults(ReaderResult result, ResultType resultType) {
        dispatcher.dispatchResult(mResultListener, result, resultType);
    }
}
