/*
 * Front end for resolving payloads. resolve submits a payload to a ResolverExecutor, whose
 * callback forwards each result or error to a ResolveDispatcher that wraps the caller's listener.
 * Instances come from Builder, which checks the license and the listener first. start and stop
 * resume and pause the dispatcher, and release shuts the executor down.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SessionInfo;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.internal.resolve.ClientInfo;
import com.talbemex.dms.internal.resolve.ResolveDispatcher;
import com.talbemex.dms.internal.resolve.ResolverApi;
import com.talbemex.dms.internal.resolve.ResolverExecutor;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;

public class Resolver {
    public enum ResolveError {
        Error_Invalid_License_Key,
        Error_Network,
        Error_Invalid_Response,
        Error_Unsupported_Resolver,
        None
    }
    /**
     * Reads listenerDispatcher only when invoked, so it relies on the constructor having set that
     * field before any resolve is submitted.
     */
    private ResolverExecutor.ResolveCallback resolveCallback = new ResolverExecutor.ResolveCallback() {
        @Override
        public void onError(Payload payload, ResolveError e) {
            listenerDispatcher.dispatchError(payload, e);
        }

        @Override
        public void onPayloadResolved(ResolvedContent content) {
            listenerDispatcher.dispatchContent(content);
        }
    };

    private final ResolverExecutor engine;
    private final ResolveDispatcher listenerDispatcher;

    // Builder style construction
    public static class Builder {

        private SdkSession sdkSession;
        private ResolveListener resultListener;

        protected Builder() {
        }

        public Resolver build() throws ReaderException {
            // Without an explicit session, a default one is built through SdkSession.Builder().
            if (sdkSession == null) {
                sdkSession = SdkSession.Builder().build();
            }
            SessionInfo sessionInfo = new SessionInfo(sdkSession);
            // The license is checked before the listener, so an invalid license is reported even
            // when no listener was set. Both failures are ReaderExceptions carrying a string
            // resource id.
            if (!sessionInfo.isLicenseValid()) {
                throw new ReaderException(R.string.error_dms_invalid_key);
            }

            if (resultListener == null) {
                throw new ReaderException(R.string.error_dms_resolver_no_listener);
            }

            ResolverApi resolverApi = new ResolverApi(sessionInfo.getLicenseId(), sessionInfo.getAppName(), sessionInfo.getLicenseType());
            ClientInfo clientInfo = new ClientInfo(SdkInitProvider.getAppContext());
            return new Resolver(resolverApi, clientInfo, resultListener);
        }

        public Builder setResultListener(ResolveListener resultListener) {
            this.resultListener = resultListener;
            return this;
        }

        public Builder setSdkSession(SdkSession sdkSession) {
            this.sdkSession = sdkSession;
            return this;
        }
    }

    public static Builder Builder() {
        return new Builder();
    }

    Resolver(ResolverApi api, ClientInfo clientInfo, ResolveListener listener) {
        this(new ResolverExecutor(2, api, clientInfo), new ResolveDispatcher(listener));
    }

    /**
     * Package-private; the Builder path reaches it through the constructor above.
     */
    Resolver(ResolverExecutor engine, ResolveDispatcher dispatcher) {
        this.engine = engine;
        this.listenerDispatcher = dispatcher;
    }

    public void release() {
        // engine is final and is never replaced, so a released Resolver cannot get a new executor.
        engine.shutdown();
    }

    /**
     * Resolve the given payload into Talbemex Resolved content
     *
     * @param payload the payload to resolve
     */
    public void resolve(Payload payload) {
        engine.submitResolve(payload, resolveCallback);
    }


    public void start() {
        listenerDispatcher.resume();
    }


    public void stop() {
        // Only the dispatcher is paused; the executor is not touched.
        listenerDispatcher.pause();
    }


}
