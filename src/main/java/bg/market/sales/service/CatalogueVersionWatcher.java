package bg.market.sales.service;

import bg.market.sales.client.ProductServiceClient;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.SmartLifecycle;
import org.springframework.stereotype.Component;

/**
 * The other side of {@link ArticleCache}: polls the product catalogue's version
 * and hands it over. A failed poll switches the cache off, logged once, and
 * the next successful poll switches it back on.
 */
@Component
public class CatalogueVersionWatcher implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(CatalogueVersionWatcher.class);

    /** One stats line per this many polls. */
    private static final int STATS_EVERY = 600;

    private final ProductServiceClient productServiceClient;
    private final ArticleCache cache;
    private final boolean enabled;
    private final long intervalMs;

    // Created on start and dropped on stop.
    private volatile ScheduledExecutorService executor;

    /**
     * These fields are touched by the single poller thread, or by a test calling pollOnce by hand,
     * so they take no lock.
     */
    private boolean failing;
    private int polls;

    public CatalogueVersionWatcher(ProductServiceClient productServiceClient,
                                   ArticleCache cache,
                                   @Value("${sales.article-cache.enabled:true}") boolean enabled,
                                   @Value("${sales.article-cache.poll-ms:1000}") long intervalMs) {
        this.productServiceClient = productServiceClient;
        this.cache = cache;
        this.enabled = enabled;
        // The interval has a floor of 200 ms, so a configured 50 becomes 200.
        this.intervalMs = Math.max(200, intervalMs);
    }

    /** Package-private so a test can run polls by hand. */
    void pollOnce() {
        // An exception escaping a fixed-delay task would cancel all later runs, so every runtime
        // failure is caught here.
        try {
            ProductServiceClient.CatalogueVersionView v
                    = productServiceClient.catalogueVersion(ProductServiceClient.VERSION_TIMEOUTS);
            cache.versionPolled(v);
            // A null version counts as failing without the "off" line. The next non-null poll logs
            // "on".
            if (failing && v != null) log.info("Article cache on - product catalogue version known again");
            failing = v == null;
        } catch (RuntimeException e) {
            cache.versionUnknown();
            // Logged only on the switch to failing, so a long outage gives one line.
            if (!failing) log.info("Article cache off - product catalogue version poll failed: {}", e.toString());
            failing = true;
        }
        // With the default interval this comes to about one line per 10 minutes, plus each call's
        // duration. Counters reset each time, and periods with no hits or misses stay quiet.
        if (++polls >= STATS_EVERY) {
            polls = 0;
            String stats = cache.statsAndReset();
            if (!stats.startsWith("0 hits, 0 misses")) log.info("Article cache: {}", stats);
        }
    }

    /** Starts the poller; idempotent, so two pollers never race one cache. */
    @Override
    public synchronized void start() {
        // When disabled, no poller is ever created.
        if (!enabled || executor != null) return;
        ScheduledExecutorService e =
                Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "article-cache-watcher");
            t.setDaemon(true); // a poller must not keep a stopping JVM alive.
            return t;
        });
        // With a fixed delay the next poll waits for the previous one to finish, so slow calls
        // never overlap. The first poll runs at once.
        e.scheduleWithFixedDelay(this::pollOnce, 0, intervalMs, TimeUnit.MILLISECONDS);
        executor = e;
    }

    /** Stops the poller; without polling the cache's version is unknown. */
    @Override
    public synchronized void stop() {
        // The field is cleared first, so isRunning reports false and start can create a fresh
        // poller.
        var e = executor;
        executor = null;
        if (e != null) {
            e.shutdownNow();
            try {
                e.awaitTermination(3, TimeUnit.SECONDS); // best effort
            } catch (InterruptedException ix) {
                Thread.currentThread().interrupt();
            }
        }
        // This runs even when no poller was started.
        cache.versionUnknown();
    }

    @Override
    public boolean isRunning() {
        return executor != null;
    }
}
