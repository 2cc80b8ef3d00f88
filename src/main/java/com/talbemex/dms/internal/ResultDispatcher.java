package com.talbemex.dms.internal;

import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.ResultListener;

/**
 * Hands reader results to a listener, on the calling thread; a null listener gets nothing.
 */
public class ResultDispatcher {
    public void dispatchResult(ResultListener listener, ReaderResult result, BaseReader.ResultType resultType) {
        if (listener != null) {
            // A listener that blocks also blocks the dispatching thread.
            listener.onReaderResult(result, resultType);
        }
    }
}
