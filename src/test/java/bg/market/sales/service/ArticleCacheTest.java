/*
 * Checks ArticleCache against a mocked ProductServiceClient, with CatalogueVersionWatcher polling
 * the catalogue version only when pollOnce is called. Prices and versions are re-stubbed between
 * steps, so each read shows whether the cache served a stored price or went back to the client. A
 * nanosecond supplier backed by an AtomicLong lets the test move the cache's clock without
 * waiting.
 */
package bg.market.sales.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import bg.market.sales.client.ProductServiceClient;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/** The article cache keeps a price while the polled catalogue version stays the same. */
class ArticleCacheTest {

    private final ProductServiceClient products = mock(ProductServiceClient.class);
    private final AtomicLong nanos = new AtomicLong(1_000_000_000L);
    /**
     * The cache reads time from nanos::get, so adding to the AtomicLong advances its clock.
     */
    private final ArticleCache cache = new ArticleCache(products, Duration.ofSeconds(30), Clock.systemDefaultZone(), nanos::get);
    private final CatalogueVersionWatcher watcher = new CatalogueVersionWatcher(products, cache, true, 1000);

    private void price(UUID id, String price) {
        when(products.getById(eq(id), any())).thenReturn(new ProductServiceClient.ProductView(id, "Кафе", new BigDecimal(price),
                false, true, true, null, List.of(), null, new BigDecimal("20"), "Кафе"));
    }

    private void version(long seq) {
        // Both sequence arguments of the version view get the same value.
        when(products.catalogueVersion(any())).thenReturn(new ProductServiceClient.CatalogueVersionView("log", 1, seq, seq, "e"));
    }

    @Test
    void priceIsKeptUntilTheCatalogueVersionChangesOrIsLost() {
        UUID coffee = UUID.randomUUID();
        version(7);
        watcher.pollOnce();
        price(coffee, "8.00");
        assertThat(cache.get(coffee).salePrice()).isEqualByComparingTo("8.00");

        price(coffee, "9.00");
        nanos.addAndGet(Duration.ofSeconds(1).toNanos());
        // After one second, well inside the 30 s the cache was built with, an unchanged version 7
        // keeps the stored 8.00 even though the client now answers 9.00.
        watcher.pollOnce();
        assertThat(cache.get(coffee).salePrice()).isEqualByComparingTo("8.00");

        version(8);
        // Version 8 drops the stored entry, so this read fetches 9.00.
        watcher.pollOnce();
        assertThat(cache.get(coffee).salePrice()).isEqualByComparingTo("9.00");

        // A failed poll turns the cache off: every read goes to product-service.
        price(coffee, "9.50");
        // Stubbing again with thenThrow replaces the earlier answer, so this poll fails.
        when(products.catalogueVersion(any())).thenThrow(new IllegalStateException("down"));
        watcher.pollOnce();
        assertThat(cache.active()).isFalse();
        assertThat(cache.get(coffee).salePrice()).isEqualByComparingTo("9.50");
    }
}
