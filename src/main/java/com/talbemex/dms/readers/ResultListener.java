package com.talbemex.dms.readers;

/**
 * Receives the results and errors of the capture readers, each tagged with its ResultType.
 */
public interface ResultListener {
    /**
     * Errors carry no payload; the ResultType tells which capture path failed.
     */
    void onError(BaseReader.ReaderError error, BaseReader.ResultType resultType);

    void onReaderResult(ReaderResult result, BaseReader.ResultType resultType);
}
