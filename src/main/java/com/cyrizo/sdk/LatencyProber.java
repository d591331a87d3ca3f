/*
 * Measures TCP connect latency to one or more host/port targets and reports per-target statistics
 * to callbacks on the main thread. probeNodes checks its arguments, copies the target list and
 * starts a four-thread pool. One task in that pool runs probeAll, which submits probeNode for each
 * target to the same pool and collects the results in input order. probeNode opens a socket
 * through VpnController samples times and turns the timings into an average, a 95th percentile and
 * a loss figure. The results, or any exception raised while collecting them, are posted through
 * the shared main-looper Handler, and the pool is shut down afterwards; probe wraps a single host
 * for the same path.
 */
package com.cyrizo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class LatencyProber {
    /**
     * Shared by every probe run, so callbacks arrive on the main thread whichever pool thread
     * finished the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ProbeCallback {
        /** 在主线程调用 */
        void onResults(List<ProbeResult> results);
        /** 在主线程调用 */
        void onError(Exception error);
    }

    public interface LatencyCallback {
        /** Called on the main thread. */
        void onResult(ProbeResult result);
        /** Called on the main thread. */
        void onError(Exception error);
    }

    /**
     * Host/port endpoint checked at construction; a null name or region becomes an empty string,
     * so later code never sees null there.
     */
    public static final class ProbeTarget {
        private final String id;
        private final String name;
        private final String host;
        private final int port;
        private final String region;

        public ProbeTarget(String id, String name, String host, int port, String region) {
            if (isBlank(id)) {
                throw new IllegalArgumentException("id is required");
            }
            if (isBlank(host)) {
                throw new IllegalArgumentException("host is required");
            }
            // Valid TCP port range; 0, negatives or a value such as 70000 fail before any socket
            // is opened.
            if (port <= 0 || port > 65535) {
                throw new IllegalArgumentException("port must be between 1 and 65535");
            }
            this.id = id;
            this.name = name == null ? "" : name;
            this.host = host;
            this.port = port;
            this.region = region == null ? "" : region;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Summary of one target's samples: averageMs is -1 when none succeeded, lossPercent is the
     * failed share of sampleCount in percent, and error is the final sample's failure message or
     * null when that sample succeeded.
     */
    public static final class ProbeResult {
        private final ProbeTarget target;
        private final long averageMs;
        private final long p95Ms;
        private final double lossPercent;
        private final int successCount;
        private final int sampleCount;
        private final String error;

        ProbeResult(ProbeTarget target, long averageMs, long p95Ms,
                    double lossPercent, int successCount, int sampleCount, String error) {
            this.target = target;
            this.averageMs = averageMs;
            this.p95Ms = p95Ms;
            this.lossPercent = lossPercent;
            this.successCount = successCount;
            this.sampleCount = sampleCount;
            this.error = error;
        }

        public ProbeTarget getTarget() {
            return target;
        }

        /** 成功样本平均 TCP 建连耗时；无成功样本时为 -1。 */
        public long getAverageMs() {
            return averageMs;
        }

        public long getP95Ms() {
            return p95Ms;
        }

        public double getLossPercent() {
            return lossPercent;
        }

        public int getSuccessCount() {
            return successCount;
        }

        public int getSampleCount() {
            return sampleCount;
        }

        public String getError() {
            return error;
        }

        public boolean hasSuccess() {
            return successCount > 0;
        }
    }

    /**
     * Treats null and whitespace-only strings alike; used both for argument checks and to decide
     * whether an exception message is usable.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Hands the list to the main looper; the callback runs later, after the pool thread has moved
     * on.
     */
    private static void postResults(ProbeCallback callback, List<ProbeResult> results) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResults(results);
            }
        });
    }

    private static void postError(ProbeCallback callback, Exception error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(error);
            }
        });
    }

    /**
     * Connects one sample at a time, samples times, each through
     * VpnController.openUnderlyingSocket with timeoutMs; try-with-resources closes each socket at
     * once, so only the connect time is measured.
     */
    private static ProbeResult probeNode(final Context context, final ProbeTarget target,
                                         final int samples, final int timeoutMs) {
        List<Long> latencies = new ArrayList<>();
        long sum = 0L;
        String lastError = null;
        for (int i = 0; i < samples; i++) {
            long startNanos = System.nanoTime();
            try (Socket socket = VpnController.openUnderlyingSocket(
                    context, target.host, target.port, timeoutMs)) {
                // Clamped to at least 1 ms so a sub-millisecond connect still records a positive
                // sample, e.g. 400 µs becomes 1.
                long elapsedMs = Math.max(1L,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos));
                sum += elapsedMs;
                latencies.add(elapsedMs);
                // A later success clears any earlier failure, so the result's error describes only
                // the final sample.
                lastError = null;
            } catch (Exception error) {
                String message = error.getMessage();
                // Falls back to the exception's class name so the error text is never blank.
                lastError = isBlank(message)
                        ? error.getClass().getSimpleName()
                        : message;
            }
        }

        // Example: successes of 30, 31 and 34 ms give sum 95 over 3 = 31.67, rounded to 32; no
        // successes give -1.
        long average = latencies.isEmpty()
                ? -1L
                : Math.round((double) sum / latencies.size());
        long p95 = Percentiles.percentile(latencies, 95);
        // samples is at least 1 here because probeNodes rejects 0, so the division is defined;
        // e.g. 2 failures out of 5 samples give 40.0.
        double loss = ((samples - latencies.size()) * 100.0d) / samples;
        return new ProbeResult(target, average, p95, loss,
                latencies.size(), samples, lastError);
    }

    /**
     * Submits every target before waiting on any, then reads futures in submission order, so
     * results line up with nodes. It runs inside the same fixed pool, so this waiting task holds
     * one of the four threads and at most three probes run at once. A failing future surfaces as
     * ExecutionException to probeNodes' handler.
     */
    private static List<ProbeResult> probeAll(final ExecutorService executor,
                                              final Context context,
                                              final List<ProbeTarget> nodes,
                                              final int samples, final int timeoutMs)
            throws InterruptedException, ExecutionException {
        List<Future<ProbeResult>> futures = new ArrayList<>();
        for (final ProbeTarget node : nodes) {
            futures.add(executor.submit(new Callable<ProbeResult>() {
                @Override
                public ProbeResult call() {
                    return probeNode(context, node, samples, timeoutMs);
                }
            }));
        }
        List<ProbeResult> results = new ArrayList<>();
        for (Future<ProbeResult> future : futures) {
            results.add(future.get());
        }
        return Collections.unmodifiableList(results);
    }

    /**
     * 非阻塞并发 TCP 延迟测速。每个节点建连 samples 次，在固定 4 线程的线程池中执行，
     * 完成后无论成功失败都在主线程触发 callback。samples 范围 [1,10]，
     * timeoutMs 范围 [100,10000]；context、nodes、callback 不能为 null。
     */
    public static void probeNodes(final Context context, List<ProbeTarget> nodes,
                                  final int samples, final int timeoutMs,
                                  final ProbeCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        if (nodes == null) {
            throw new IllegalArgumentException("nodes is required");
        }
        if (samples <= 0 || samples > 10) {
            throw new IllegalArgumentException("samples must be between 1 and 10");
        }
        if (timeoutMs < 100 || timeoutMs > 10000) {
            throw new IllegalArgumentException("timeoutMs must be between 100 and 10000");
        }
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }

        final Context appContext = context.getApplicationContext();
        // Copies the caller's list so later changes to it do not affect the run in progress.
        final List<ProbeTarget> snapshot = Collections.unmodifiableList(new ArrayList<>(nodes));
        // A new pool for each call; the finally block below shuts it down once results or the
        // error have been posted.
        final ExecutorService executor = Executors.newFixedThreadPool(4);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    postResults(callback,
                            probeAll(executor, appContext, snapshot, samples, timeoutMs));
                } catch (Exception error) {
                    postError(callback, error);
                } finally {
                    // shutdownNow also interrupts probe tasks still running, which can happen only
                    // when collecting stopped early through an exception.
                    executor.shutdownNow();
                }
            }
        });
    }

    /**
     * Probes one host through probeNodes with a 1500 ms timeout, probeHosts' default. The host and port
     * are checked as ProbeTarget checks them.
     */
    public static void probe(Context context, String host, int port, int samples,
                             final LatencyCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("callback is required");
        }
        // The id is the host and port joined by a colon, e.g. example.org with 443 gives
        // "example.org:443"; a blank host or out-of-range port throws here before probeNodes runs.
        ProbeTarget target = new ProbeTarget(host + ":" + port, host, host, port, "");
        probeNodes(context, Collections.singletonList(target), samples, 1500,
                new ProbeCallback() {
                    @Override
                    public void onResults(List<ProbeResult> results) {
                        // probeNodes was given a one-element list, so index 0 is always present.
                        callback.onResult(results.get(0));
                    }

                    @Override
                    public void onError(Exception error) {
                        callback.onError(error);
                    }
                });
    }
}
