package com.talbemex.dis.interfaces;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.resolver.ResolvedContent;

import java.util.List;

/** Receives the reads of a DMSDetectorView and the content they resolve to. */
public interface DISResultListener {
    /** @return the payloads of the result to resolve */
    List<Payload> onAudioResult(ReaderResult result);

    /** @return the payloads of the result to resolve */
    List<Payload> onImageResult(ReaderResult result);

    void onResolved(ResolvedContent content);
}
