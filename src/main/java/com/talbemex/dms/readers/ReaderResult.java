/*
 * Declares the accessors a reader result exposes: payload lists, metadata lists per payload, an
 * image frame and two integer counters.
 */
package com.talbemex.dms.readers;

import com.talbemex.dms.payload.Payload;

import java.util.List;
import java.util.Map;

public interface ReaderResult {
    Map<Payload, List<DataDictionary>> getMetadataForAllPayloads();

    List<DataDictionary> getMetadata(Payload payload);

    List<Payload> getNewPayloads();

    List<Payload> getPayloads();

    ImageFrame getImageFrame();

    int getFrameNumber();

    int getSymbologiesProcessed();
}
