package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;
import bg.market.replication.NodeIdentity;
import bg.market.replication.RevokedNodeCheck;
import bg.market.sales.domain.RevokedNode;
import bg.market.sales.repository.RevokedNodeRepository;

import java.time.Instant;
import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The machines dismissed from the group. Kept as replicated {@link RevokedNode} rows, so a
 * dismissal made at one till reaches the others, which then refuse the machine.
 */
@Component
public class RevokedNodes implements RevokedNodeCheck {

    private final RevokedNodeRepository revoked;
    private final NodeIdentity nodeIdentity;
    private final ClusterConfig clusterConfig;

    public RevokedNodes(RevokedNodeRepository revoked, NodeIdentity nodeIdentity,
                        ClusterConfig clusterConfig) {
        this.revoked = revoked;
        this.nodeIdentity = nodeIdentity;
        this.clusterConfig = clusterConfig;
    }

    /**
     * Dismisses a machine. Nothing happens for null: a register never paired has no machine. A
     * machine dismissed again gets the new time and author.
     */
    @Transactional
    public void revoke(String machineIdOrNull, String by) {
        if (machineIdOrNull == null || machineIdOrNull.isBlank()) return;
        RevokedNode row = revoked.findById(RevokedNode.idOf(machineIdOrNull))
                .orElseGet(() -> RevokedNode.builder()
                        .id(RevokedNode.idOf(machineIdOrNull))
                        .nodeId(machineIdOrNull)
                        .build());
        row.setRevokedAt(Instant.now());
        row.setRevokedBy(by);
        row.setRestoredAt(null);
        revoked.save(row);
    }

    /**
     * Takes a machine back after it joined again. The row stays, with the time it came back,
     * so {@link #restoredRemoval} can still tell when it had been dismissed.
     */
    @Transactional
    public void restore(String machineId) {
        if (machineId == null) return;
        revoked.findById(RevokedNode.idOf(machineId))
                .filter(row -> row.getRestoredAt() == null)
                .ifPresent(row -> {
                    row.setRestoredAt(Instant.now());
                    revoked.save(row);
                });
    }

    /**
     * When a machine that has since joined again had been dismissed, as an ISO-8601 instant;
     * empty when it was never dismissed or is still dismissed.
     */
    @Transactional(readOnly = true)
    public Optional<String> restoredRemoval(String nodeId) {
        if (nodeId == null) return Optional.empty();
        return revoked.findById(RevokedNode.idOf(nodeId))
                .filter(row -> row.getRestoredAt() != null)
                .map(row -> row.getRevokedAt().toString());
    }

    /** Whether the machine is dismissed and has not joined again. */
    @Override
    @Transactional(readOnly = true)
    public boolean isRevoked(String nodeId) {
        if (nodeId == null) return false;
        return revoked.existsByNodeIdAndRestoredAtIsNull(nodeId);
    }

    /** Whether this till is out of the group: dismissed by the others, or marked removed. */
    @Override
    public boolean thisTillRemoved() {
        return isRevoked(nodeIdentity.nodeId()) || clusterConfig.current().removed();
    }
}
