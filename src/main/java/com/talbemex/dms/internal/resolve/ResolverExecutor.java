/*
 * Resolve and metric jobs are accepted from any thread and run on a fixed pool of daemon workers,
 * so neither submit call blocks its caller. submitResolve queues resolve. resolve handles payloads
 * that are not plain text locally. For the rest, it calls the shared api and turns each HTTP
 * status or exception into exactly one callback. submitMetric passes the status from sendMetric to
 * onMetric. All workers share one api object, so it can be called by up to threads workers at
 * once.
 */
package com.talbemex.dms.internal.resolve;

import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.resolver.ResolvedContent;
import com.talbemex.dms.resolver.ResolvedContentException;
import com.talbemex.dms.resolver.Resolver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs resolves and metric reports on a pool of worker threads and reports each outcome to its
 * callback from the worker thread. Barcodes and other payloads that are not plain text are resolved
 * locally; the rest go to the resolver service.
 */
public class ResolverExecutor {
    public interface ResolveCallback {
        void onError(Payload payload, Resolver.ResolveError error);

        void onPayloadResolved(ResolvedContent content);
    }

    public interface MetricCallback {
        void onMetric(String metric, int httpStatus);

        void onMetricError(String metric, Exception exception);
    }

    private final ExecutorService pool;
    private final ResolverApi api;

    /**
     * The service protocol carries no client details, so clientInfo is not sent.
     */
    public ResolverExecutor(int threads, ResolverApi api, ClientInfo clientInfo) {
        this.api = api;
        // Every worker is a daemon, so queued jobs do not keep the JVM alive. threads must be at
        // least 1, or newFixedThreadPool throws IllegalArgumentException.
        this.pool = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "ResolverExecutor");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void submitResolve(final Payload payload, final ResolveCallback callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                resolve(payload, callback);
            }
        });
    }

    public void submitMetric(final String metric, final MetricCallback callback) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // Only an IOException reaches onMetricError. Any other exception from sendMetric
                // or from onMetric ends that task on the pool thread without reaching the
                // callback.
                try {
                    callback.onMetric(metric, api.sendMetric(metric));
                } catch (IOException e) {
                    callback.onMetricError(metric, e);
                }
            }
        });
    }

    /**
     * Queued jobs still run, but any submit after this is rejected with
     * RejectedExecutionException.
     */
    public void shutdown() {
        pool.shutdown();
    }

    private void resolve(Payload payload, ResolveCallback callback) {
        // These payloads never reach the network: they are resolved with a null body, and a null
        // result counts as an invalid response.
        if (!ContentResolver.isPlainTextPayload(payload)) {
            ResolvedContent content = ContentResolver.resolveContent(null, payload);
            if (content == null) {
                callback.onError(payload, Resolver.ResolveError.Error_Invalid_Response);
            } else {
                callback.onPayloadResolved(content);
            }
            return;
        }
        ResolvedContent content;
        try {
            ResolverApi.Response response = api.resolve(ContentResolver.hexEncodeLastSegment(payload.getPayloadString()));
            // 401 is tested before the general non-200 check so it reports the license error. For
            // example, 401 gives Error_Invalid_License_Key, while 500 or 204 give
            // Error_Invalid_Response.
            if (response.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                callback.onError(payload, Resolver.ResolveError.Error_Invalid_License_Key);
                return;
            }
            if (response.status != HttpURLConnection.HTTP_OK) {
                callback.onError(payload, Resolver.ResolveError.Error_Invalid_Response);
                return;
            }
            content = new ResolvedContent(payload, response.body);
        } catch (ResolvedContentException e) {
            callback.onError(payload, Resolver.ResolveError.Error_Invalid_Response);
            return;
        } catch (IOException e) {
            callback.onError(payload, Resolver.ResolveError.Error_Network);
            return;
        }
        // This call sits outside the try so that an exception thrown by the success callback is
        // not caught and reported as a second outcome for the same payload.
        callback.onPayloadResolved(content);
    }
}
