package bg.market.sales.service;

import bg.market.sales.client.ProductServiceClient;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Process-local cache of product reads, used only while the catalogue version is freshly confirmed.
 * An entry serves while the version and the day are unchanged and its ttl has not run out; when the
 * version is unknown every read goes to the product client.
 */
@Component
public class ArticleCache {

    private static final Logger log = LoggerFactory.getLogger(ArticleCache.class);

    /** How long a polled catalogue version is believed. */
    static final Duration VERSION_FRESH_FOR = Duration.ofSeconds(4);

    /** When this many entries are kept, the cache is cleared and refilled. */
    static final int MAX_ENTRIES = 50_000;

    private final ProductServiceClient productServiceClient;
    private final long ttlNanos;
    private final Clock clock;
    private final LongSupplier nanoTime;

    private final Map<UUID, Entry> entries = new ConcurrentHashMap<>();
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();

    /** The latest confirmed version with the time it was confirmed; null = unknown. */
    private volatile Known known;

    @Autowired
    public ArticleCache(ProductServiceClient productServiceClient,
                        @Value("${sales.article-cache.ttl:30s}") Duration ttl) {
        // Production takes the day from the system zone and entry ages from System.nanoTime.
        this(productServiceClient, ttl, Clock.systemDefaultZone(), System::nanoTime);
    }

    ArticleCache(ProductServiceClient productServiceClient, Duration ttl, Clock clock,
                 LongSupplier nanoTime) {
        this.productServiceClient = productServiceClient;
        // A null or negative ttl becomes 0, which turns storing off. The default 30s gives
        // 30,000,000,000 ns.
        this.ttlNanos = ttl == null || ttl.isNegative() ? 0 : ttl.toNanos();
        this.clock = clock;
        this.nanoTime = nanoTime;
    }

    /** Every read a fresh client read (a ttl zero cache stores nothing). */
    public static ArticleCache passThrough(ProductServiceClient productServiceClient) {
        return new ArticleCache(productServiceClient, Duration.ZERO);
    }

    /**
     * The product, from the cache when a usable entry exists, otherwise read from the product
     * client and kept if the version is known and the product is active.
     */
    public ProductServiceClient.ProductView get(UUID articleId) {
        // The version is read once, before the client call. A stale or unknown version bypasses
        // the cache for both lookup and store.
        Known version = currentVersion();
        LocalDate today = LocalDate.now(clock);
        if (version != null) {
            Entry entry = entries.get(articleId);
            if (entry != null && usable(entry, version, today)) {
                hits.increment();
                return entry.view();
            }
        }
        misses.increment();
        ProductServiceClient.ProductView view =
                productServiceClient.getById(articleId, ProductServiceClient.ARTICLE_TIMEOUTS);
        // Only the exact active article, and only while the version is known;
        // everything else goes back to the source next time.
        if (version != null && ttlNanos > 0 && view != null && view.active()
                && articleId.equals(view.id())) {
            // Clearing everything at the cap bounds memory without per-entry eviction, and later
            // reads refill the cache.
            if (entries.size() >= MAX_ENTRIES) {
                entries.clear();
            }
            // The entry is stamped with the version seen before the read. If the version changes
            // meanwhile, usable() rejects the entry.
            entries.put(articleId, new Entry(view, version.version(), today, nanoTime.getAsLong()));
        } else {
            // An answer that cannot be kept also drops any older entry for this id.
            entries.remove(articleId);
        }
        return view;
    }

    /**
     * Called after each version poll. A null version makes the version unknown; a changed version
     * drops the whole cache.
     */
    public void versionPolled(ProductServiceClient.CatalogueVersionView version) {
        if (version == null) {
            versionUnknown();
            return;
        }
        Known before = known;
        // Every poll renews the confirmation time, even when the version is unchanged.
        known = new Known(version, nanoTime.getAsLong());
        // The same version keeps the entries, and only a change or the first poll clears them.
        if (before == null || !before.version().equals(version)) {
            entries.clear();
        }
    }

    /** The catalogue version is no longer known: the cache is off and emptied until the next poll. */
    public void versionUnknown() {
        // Logs only on the change from known to unknown, not on each repeated call.
        if (known != null) {
            log.info("Article cache off - the product catalogue version is unknown");
        }
        known = null;
        entries.clear();
    }

    /** True while a freshly confirmed catalogue version is known. */
    public boolean active() {
        return currentVersion() != null;
    }

    long hits() {
        return hits.sum();
    }

    long misses() {
        return misses.sum();
    }

    int size() {
        return entries.size();
    }

    /** Counters for a log line, reset as they are read. */
    String statsAndReset() {
        return hits.sumThenReset() + " hits, " + misses.sumThenReset() + " misses, "
                + entries.size() + " kept";
    }

    private Known currentVersion() {
        Known current = known;
        if (current == null
                || nanoTime.getAsLong() - current.confirmedAt() > VERSION_FRESH_FOR.toNanos()) {
            return null;
        }
        return current;
    }

    /**
     * A cached row serves while the catalogue's version and the day are unchanged, its ttl runs
     * and the row is active.
     */
    private boolean usable(Entry entry, Known version, LocalDate today) {
        // Comparing the day drops entries when the date changes in the clock's zone, even inside
        // the ttl.
        return entry.version().equals(version.version())
                && entry.day().equals(today)
                && nanoTime.getAsLong() - entry.loadedAt() < ttlNanos
                && entry.view().active();
    }

    private record Known(ProductServiceClient.CatalogueVersionView version, long confirmedAt) {}

    private record Entry(ProductServiceClient.ProductView view,
                         ProductServiceClient.CatalogueVersionView version,
                         LocalDate day, long loadedAt) {}
}
