package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;
import bg.market.replication.EveryTenth;
import bg.market.replication.PeerClient;
import bg.market.replication.PeerDirectory;
import bg.market.replication.PeerIdentities;
import bg.market.replication.PeerRoutes;
import bg.market.replication.ReplicationJson;
import bg.market.replication.RevokedNodeCheck;
import bg.market.replication.ServiceName;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.service.AuditEventService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/** Опреснява ключовете на касите в групата при пуск и периодично: иска peer-info и го приема само ако е подписано
 *  с ключа, който назовава (PeerInfoRecord.verifies). */
@Component
public class PeerIdentityRefresh {

    private static final Logger log = LoggerFactory.getLogger(PeerIdentityRefresh.class);

    private final PeerDirectory peers;
    private final PeerRoutes routes;
    private final PeerClient client;
    private final ServiceName serviceName;
    private final PeerIdentities identities;
    private final RevokedNodeCheck revokedNodes;
    private final ClusterConfig clusterConfig;
    private final AuditEventService auditEvents;
    private final EveryTenth warnings = new EveryTenth();

    // (каса, ключ), за които вече има одит-събитие - само в паметта, рестартът го изчиства.
    private final Set<String> reported = ConcurrentHashMap.newKeySet();

    public PeerIdentityRefresh(PeerDirectory peers, PeerRoutes routes, PeerClient client, ServiceName serviceName,
                                PeerIdentities identities, RevokedNodeCheck revokedNodes, ClusterConfig clusterConfig,
                                AuditEventService auditEvents) {
        this.peers = peers;
        this.routes = routes;
        this.client = client;
        this.serviceName = serviceName;
        this.identities = identities;
        this.revokedNodes = revokedNodes;
        this.clusterConfig = clusterConfig;
        this.auditEvents = auditEvents;
    }

    /**
     * Also runs at start, because the scheduled run waits a full interval first: by default
     * 3600000 ms, one hour.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void atStart() {
        refresh();
    }

    /**
     * Fixed delay counts from the end of the previous round, so a slow round pushes the next one
     * back.
     */
    @Scheduled(fixedDelayString = "${cluster.peer-info.every-ms:3600000}",
            initialDelayString = "${cluster.peer-info.every-ms:3600000}")
    public void refresh() {
        // извън група и без познати каси няма кого да питаме
        if (!clusterConfig.current().joined() && peers.all().isEmpty()) {
            return;
        }
        for (PeerDirectory.Peer peer : peers.all()) {
            // Once this till is removed from the group, no peer is asked at all.
            if (!revokedNodes.isRevoked(peer.nodeId()) && !revokedNodes.thisTillRemoved()) {
                ask(peer); // отзованите каси не се питат
            }
        }
    }

    /** Пита една каса за peer-info и връща какво е отговорила. */
    public Asked ask(PeerDirectory.Peer peer) {
        try {
            byte[] raw = routes.call(peer, serviceName.value(),
                    baseUrl -> client.peerInfo(peer.nodeId(), baseUrl));
            take(peer.nodeId(), ReplicationJson.mapper().readValue(raw, PeerInfoRecord.class));
            // ANSWERED reflects what is on file after take. A pairing record with empty caps gives
            // UNKNOWN. An older record with caps gives ANSWERED even if this answer was refused.
            return identities.find(peer.nodeId()).filter(identity -> !identity.caps().isEmpty()).isPresent()
                    ? Asked.ANSWERED : Asked.UNKNOWN;
        } catch (PeerClient.PeerException refused) {
            log.debug("No peer-info from {}: {}", peer.nodeId(), refused.getMessage());
            // A till that does not serve peer-info is reported as OLDER. Other refusals are
            // UNKNOWN.
            return refused.notServed() ? Asked.OLDER : Asked.UNKNOWN;
        } catch (Exception e) {
            log.debug("No peer-info from {}: {}", peer.nodeId(), e.getMessage());
            return Asked.UNKNOWN;
        }
    }

    /** Резултатът от питането. */
    public enum Asked {
        /** Касата е отговорила и има записан списък с възможности. */
        ANSWERED,
        /** Касата не обслужва peer-info. */
        OLDER,
        /** Няма ясен отговор. */
        UNKNOWN
    }

    /** Записва ключовете, само ако записът е подписан с ключа, който назовава; ключ, различен от записания, не се
     *  приема - вместо това се пише одит-събитие. */
    void take(String nodeId, PeerInfoRecord record) {
        // The node id must match the till asked, so a validly self-signed record cannot fill in
        // another till. verifies also ensures caps is non-null for Set.copyOf.
        if (record == null || !nodeId.equals(record.nodeId()) || !record.verifies()) {
            if (warnings.count("bad:" + nodeId) > 0) {
                log.warn("The peer-info of till {} is not signed by the key it names - not taken", nodeId);
            }
            return;
        }
        // Nothing is forgotten here, unlike in pairing. A till with a changed key stays refused
        // until it is paired again.
        if (!identities.record(nodeId, record.signKey(), record.sealKey(), Set.copyOf(record.caps()))) {
            if (warnings.count("mismatch:" + nodeId) > 0) {
                log.warn("Till {} now presents another key than the one on file - not taken", nodeId);
            }
            // одит-събитие веднъж за всяка различна двойка ключове; при неуспешен запис се опитва пак следващия път
            if (reported.add(nodeId + "|" + record.signKey() + "|" + record.sealKey())) {
                try {
                    auditEvents.recordServer(AuditEventType.CLUSTER_KEY_MISMATCH, null,
                            "Каса " + nodeId + " представи друг ключ от записания - не е приет. Ако касата е преинсталирана, "
                            + "присъединете я наново с код (одобрение от Управител).");
                } catch (RuntimeException logFailed) {
                    // Removing the entry lets the next refresh retry the audit event.
                    reported.remove(nodeId + "|" + record.signKey() + "|" + record.sealKey());
                }
            }
        }
    }
}
