package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.service.AuditEventService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Writes a removal from the group into the Дневник once.
 *
 * <p>It runs at start and then repeatedly: if the write fails, the removal
 * stays unlogged and the next run tries again.
 */
@Component
public class ClusterRemovalLog {

    private static final Logger log = LoggerFactory.getLogger(ClusterRemovalLog.class);

    private final ClusterConfig clusterConfig;
    private final AuditEventService auditEvents;

    public ClusterRemovalLog(ClusterConfig clusterConfig, AuditEventService auditEvents) {
        this.clusterConfig = clusterConfig;
        this.auditEvents = auditEvents;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void atStart() {
        // A failure here is not fatal; the scheduled run repeats the attempt.
        recordOnce();
    }

    /**
     * The same property sets the first delay and the interval. The default of 30000 ms means a
     * first scheduled run 30 s after start, after atStart has already tried. The method is
     * synchronized so the start call and a tick cannot both log one removal.
     */
    @Scheduled(fixedDelayString = "${cluster.removal-log.every-ms:30000}",
            initialDelayString = "${cluster.removal-log.every-ms:30000}")
    public synchronized void recordOnce() {
        try {
            clusterConfig.removal()
                    .filter(removal -> !removal.logged())
                    .ifPresent(removal -> {
                        // Recording comes before marking: if the write throws, the mark is skipped
                        // and the removal stays pending for the next run.
                        auditEvents.recordServer(AuditEventType.CLUSTER_REMOVED, removal.removedBy(), removal.notice());
                        clusterConfig.markRemovalLogged();
                        log.info("The removal from the group is in this till's Дневник");
                    });
        } catch (RuntimeException notNow) {
            // Not writable yet; the next tick tries again.
            log.debug("The removal from the group could not be written to the Дневник yet: {}", notNow.getMessage());
        }
    }
}
