package bg.market.sales.service;

import bg.market.sales.client.ProductServiceClient;
import bg.market.sales.config.ServiceCallToken;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Moves rows that reached this service after their article merge was settled. The sweep re-reads
 * the settled merges, re-points what still names a merged article and reports each merge that moved
 * rows back to the product service.
 */
@Component
public class ArticleMergeSweep {

    private static final Logger log = LoggerFactory.getLogger(ArticleMergeSweep.class);

    /** The service name a late-merge report carries. */
    static final String SERVICE = "sales";

    private final ProductServiceClient products;
    private final ArticleMergeService merges;
    private final Queue<Runnable> unsentReports = new ConcurrentLinkedQueue<>();

    public ArticleMergeSweep(ProductServiceClient products, ArticleMergeService merges) {
        this.products = products;
        this.merges = merges;
    }

    @Scheduled(cron = "${article-merge.sweep-cron:0 45 3 * * *}")
    public void nightly() {
        run();
    }

    /** Once, some time after start. */
    @Scheduled(initialDelayString = "${article-merge.sweep-after-start:PT25M}",
               fixedDelayString = "P3650D")
    public void afterStart() {
        run();
    }

    /** One sweep under the service's own token; any failure is logged and left for the next run. */
    void run() {
        try {
            // The whole sweep runs inside ServiceCallToken.asService.
            int merges = ServiceCallToken.asService(this::sweep);
            if (merges > 0) {
                log.info("Article merge sweep: rows that came late moved for {} merge(s)", merges);
            }
        } catch (RuntimeException e) {
            log.warn("Article merge sweep failed - tried again next time: {}", e.getMessage());
        }
    }

    /** The sweep itself. Returns how many merges moved rows. */
    int sweep() {
        int moves = 0;
        for (int i = unsentReports.size(); i > 0; i--) {
            Runnable unsent = unsentReports.poll();
            if (unsent == null) {
                break;
            }
            try {
                unsent.run();
                moves++;
            } catch (RuntimeException e) {
                unsentReports.add(unsent);
                log.warn("Article merge sweep: late-merge report waits - {}", e.getMessage());
            }
        }
        for (ProductServiceClient.SettledMergeView merge : products.settledMerges()) {
            try {
                // Rows already moved no longer carry the merged id, so later sweeps over the same
                // settled merge move nothing; a report that failed is kept and sent by a later sweep.
                Map<String, Integer> moved = this.merges.merge(merge.targetArticleId(),
                        merge.mergedArticleId());
                if (!moved.isEmpty()) {
                    // merge runs in its own transaction, so the moved rows are already committed
                    // when this report is sent.
                    ProductServiceClient.LateMergeReport report =
                            new ProductServiceClient.LateMergeReport(SERVICE, moved);
                    Runnable send = () -> products.reportLateMerge(merge.id(), report);
                    try {
                        send.run();
                    } catch (RuntimeException e) {
                        unsentReports.add(send);
                        throw e;
                    }
                    moves++;
                }
            } catch (RuntimeException e) {
                // One failing merge does not stop the others.
                log.warn("Article merge sweep: merge {} waits - {}", merge.id(), e.getMessage());
            }
        }
        return moves;
    }
}
