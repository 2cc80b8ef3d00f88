package com.talbemex.dms.resolver;

/**
 * Thrown when a resolver response cannot be turned into {@link ResolvedContent}.
 */
public class ResolvedContentException extends Exception {
    /**
     * ResolverExecutor reports this as Error_Invalid_Response, not as a network error.
     */
    public ResolvedContentException(String message) {
        super(message);
    }
}
