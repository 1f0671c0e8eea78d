// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Pulls the other tills' changes: for each peer, reads its changes feed after the cursor kept for
 * it, and applies every version that is newer than the one this till holds (last writer wins by
 * {@code changedAt}), writing the row to its table, logging the version and calling every
 * {@link ApplyHook}, all in one transaction per version.
 */
@Component
public class ReplicationPuller {

    private static final Logger log = LoggerFactory.getLogger(ReplicationPuller.class);
    private static final TypeReference<Map<String, Object>> ROW = new TypeReference<>() {
    };
    /** Versions asked per page of a feed. */
    static final int PAGE = 500;
    /** Pages read from one peer in one cycle. */
    static final int MAX_PAGES = 20;
    /** After this many failed attempts a version is skipped, so one bad row cannot stop the feed. */
    static final int MAX_ATTEMPTS = 5;
    static final String REMOVED_NOTICE = "Тази каса е премахната от групата - другите каси вече не обменят данни с нея.";

    /** A page of a till's changes feed. */
    public record Page(List<ChangeRecord> changes, long last) {
    }

    private final PeerDirectory peers;
    private final PeerRoutes routes;
    private final PeerClient client;
    private final ServiceName serviceName;
    private final ReplicationStore store;
    private final ChangeLog changeLog;
    private final EntityRegistry registry;
    private final RowApplier applier;
    private final ClusterConfig clusterConfig;
    private final ClusterMembership membership;
    private final StartGate gate;
    private final ObjectProvider<ApplyHook> hooks;
    private final ObjectProvider<RevokedNodeCheck> revoked;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;
    private final boolean enabled;

    private final ExecutorService soon = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "replication-pull");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean queued = new AtomicBoolean();
    private final Map<String, Integer> attempts = new ConcurrentHashMap<>();
    private final EveryTenth warnings = new EveryTenth();

    public ReplicationPuller(PeerDirectory peers, PeerRoutes routes, PeerClient client, ServiceName serviceName,
                             ReplicationStore store, ChangeLog changeLog, EntityRegistry registry,
                             RowApplier applier, ClusterConfig clusterConfig, ClusterMembership membership,
                             StartGate gate, ObjectProvider<ApplyHook> hooks,
                             ObjectProvider<RevokedNodeCheck> revoked, JdbcTemplate jdbc,
                             PlatformTransactionManager transactionManager,
                             @Value("${replication.pull.enabled:true}") boolean enabled) {
        this.peers = peers;
        this.routes = routes;
        this.client = client;
        this.serviceName = serviceName;
        this.store = store;
        this.changeLog = changeLog;
        this.registry = registry;
        this.applier = applier;
        this.clusterConfig = clusterConfig;
        this.membership = membership;
        this.gate = gate;
        this.hooks = hooks;
        this.revoked = revoked;
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
        this.enabled = enabled;
    }

    /** Starts a pull cycle in the background now instead of at the next scheduled one. */
    public void cycleSoon() {
        if (queued.compareAndSet(false, true)) {
            soon.execute(() -> {
                queued.set(false);
                cycle();
            });
        }
    }

    @Scheduled(fixedDelayString = "${replication.pull.every-ms:10000}",
            initialDelayString = "${replication.pull.every-ms:10000}")
    public void scheduled() {
        cycle();
    }

    @PreDestroy
    void stop() {
        soon.shutdownNow();
    }

    /** One pass over every peer. */
    synchronized void cycle() {
        if (!enabled || !gate.isOpen()) {
            return;
        }
        try {
            membership.ensureInitialised();
        } catch (RuntimeException e) {
            log.warn("This till's data could not be emptied for its new group yet: {}", e.getMessage());
            return;
        }
        RevokedNodeCheck check = revoked.getIfAvailable();
        if (check != null && check.thisTillRemoved()) {
            clusterConfig.markRemoved(null, REMOVED_NOTICE);
        }
        if (clusterConfig.current().removed()) {
            return;
        }
        for (PeerDirectory.Peer peer : peers.all()) {
            if (check != null && check.isRevoked(peer.nodeId())) {
                continue;
            }
            try {
                pull(peer);
            } catch (PeerClient.PeerException e) {
                if (e.revoked()) {
                    log.warn("Till {} refuses this till: it was removed from the group", peer.nodeId());
                    clusterConfig.markRemoved(null, REMOVED_NOTICE);
                    return;
                }
                if (warnings.count(peer.nodeId()) > 0) {
                    log.info("No changes from till {}: {}", peer.nodeId(), e.getMessage());
                }
            } catch (Exception e) {
                if (warnings.count(peer.nodeId()) > 0) {
                    log.warn("Pulling the changes of till {} failed: {}", peer.nodeId(), e.getMessage(), e);
                }
            }
        }
    }

    private void pull(PeerDirectory.Peer peer) throws Exception {
        long since = store.cursor(peer.nodeId()).lastSeq();
        for (int pageNo = 0; pageNo < MAX_PAGES; pageNo++) {
            long from = since;
            byte[] raw = routes.call(peer, serviceName.value(),
                    base -> client.get(peer.nodeId(), base, "/changes?since=" + from + "&limit=" + PAGE));
            Page page = ReplicationJson.mapper().readValue(raw, Page.class);
            List<ChangeRecord> changes = page.changes() == null ? List.of() : page.changes();
            for (ChangeRecord change : changes) {
                if (!applyOrSkip(peer.nodeId(), change)) {
                    store.advance(peer.nodeId(), since, Instant.now());
                    return;
                }
                since = change.seq();
            }
            if (changes.isEmpty() && page.last() < since) {
                // The peer's log is shorter than the cursor (its data was emptied): read it again from the start.
                since = 0;
            }
            store.advance(peer.nodeId(), since, Instant.now());
            if (changes.size() < PAGE) {
                return;
            }
        }
    }

    /** Applies one version; false when it failed and is to be tried again in the next cycle. */
    boolean applyOrSkip(String peerNodeId, ChangeRecord change) {
        String key = peerNodeId + "#" + change.seq();
        try {
            transaction.executeWithoutResult(status -> apply(change));
            attempts.remove(key);
            return true;
        } catch (RuntimeException e) {
            int tried = attempts.merge(key, 1, Integer::sum);
            if (tried >= MAX_ATTEMPTS) {
                attempts.remove(key);
                log.error("Skipping change {} {} {} from till {} after {} failed attempts: {}", change.type(),
                        change.id(), change.operation(), peerNodeId, tried, e.getMessage(), e);
                return true;
            }
            log.warn("Change {} {} {} from till {} could not be applied (attempt {}): {}", change.type(),
                    change.id(), change.operation(), peerNodeId, tried, e.getMessage());
            return false;
        }
    }

    /** Inside the transaction: the version wins over the one held, or it is only passed over. */
    private void apply(ChangeRecord change) {
        if (change.nodeId() == null || change.type() == null || change.id() == null
                || change.operation() == null || change.changedAt() == null) {
            return;
        }
        Optional<ChangeRecord> held = changeLog.winningVersion(change.type(), change.id());
        if (held.isPresent() && !change.newerThan(held.get())) {
            return;
        }
        Optional<EntityRegistry.Descriptor> descriptor = registry.byType(change.type());
        Map<String, Object> row = null;
        if (descriptor.isPresent()) {
            if (change.operation() == ChangeOperation.DELETE) {
                applier.delete(descriptor.get(), change.id());
            } else {
                try {
                    row = ReplicationJson.mapper().readValue(change.payload(), ROW);
                } catch (Exception e) {
                    throw new IllegalStateException("unreadable row: " + e.getMessage(), e);
                }
                applier.upsert(descriptor.get(), change.id(), row);
            }
        }
        // A type this version does not know is still logged, so it reaches the tills that pull from here.
        changeLog.insert(change);
        if (descriptor.isPresent()) {
            for (ApplyHook hook : hooks.orderedStream().toList()) {
                hook.afterApply(change.type(), change.id(), change.operation(), row, jdbc);
            }
        }
    }
}
