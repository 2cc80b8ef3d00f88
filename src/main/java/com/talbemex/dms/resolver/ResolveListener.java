package com.talbemex.dms.resolver;

import com.talbemex.dms.payload.Payload;

/**
 * Receives the outcome of {@link Resolver#resolve(Payload)} on the main thread while the resolver is
 * started.
 */
public interface ResolveListener {
    /**
     * The failing payload is passed back so the caller can match it to its request.
     */
    void onError(Payload payload, Resolver.ResolveError error);

    void onPayloadResolved(ResolvedContent content);
}
