package bg.market.sales.service;

import bg.market.sales.repository.SaleRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Ticks every 15 seconds after a one-minute start. The query runs at most once per EVERY, unless a
 * wake gap is seen.
 */
@Component
public class SaleWarmUp {

    private static final Logger log = LoggerFactory.getLogger(SaleWarmUp.class);

    static final Duration EVERY = Duration.ofMinutes(4);

    /* A gap between ticks longer than this is taken as the process having been suspended,
       and the warm-up runs at once. */
    static final Duration WAKE_GAP = Duration.ofMinutes(1);

    private final SaleRepository sales;

    /* Read-only transactions for the warm-up query. */
    private final TransactionTemplate readOnly;

    /* Zero until the first tick, which is never taken as a wake-up. */
    private long lastTick;

    private long lastWarm;

    public SaleWarmUp(SaleRepository sales, PlatformTransactionManager transactions) {
        this.sales = sales;
        this.readOnly = new TransactionTemplate(transactions);
        this.readOnly.setReadOnly(true);
    }

    @Scheduled(initialDelay = 60_000L, fixedDelay = 15_000L)
    public void tick() {
        long now = System.currentTimeMillis();
        // Ticks are normally about 15 seconds apart. A gap over one minute means the process was
        // paused, so the query runs now.
        boolean woke = lastTick > 0 && now - lastTick > WAKE_GAP.toMillis();
        lastTick = now;
        // lastWarm starts at zero, so the first tick always runs the query.
        if (!woke && now - lastWarm < EVERY.toMillis()) return;
        // Set before the query, so a failure waits a full interval before the next try.
        lastWarm = now;
        try {
            readOnly.executeWithoutResult(status -> {
                // At most one completed sale from the last three days. When there is none, nothing
                // more is loaded.
                List<UUID> ids = sales.findCompletedIdsAfter(Instant.now().minus(Duration.ofDays(3)), PageRequest.of(0, 1));
                // Loads one recent completed sale together with its lines.
                if (!ids.isEmpty()) sales.findWithLinesByIdIn(ids).forEach(sale -> sale.getLines().size());
            });
        } catch (RuntimeException e) {
            // Tried again on a later tick; a failed warm-up is not an error.
            log.debug("Sale warm-up failed: {}", e.toString());
        }
    }
}
