/*
 * Records a till machine's dismissal as a replicated row, one per machine. The row's key comes
 * from the node id through idOf, so tills that dismiss the same machine independently write the
 * same row and do not create two. A machine counts as dismissed while restoredAt is null. Joining
 * again sets restoredAt on the existing row instead of deleting it.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A till machine dismissed from the group, by its node id. The row replicates, so every till
 * learns of the dismissal and refuses the machine. A machine that joins again keeps its row with
 * {@code restoredAt} set, so the time of the old dismissal can still be told.
 */
@Replicated("revoked_node")
@Entity
@Table(name = "revoked_nodes")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RevokedNode {

    /** Derived from the node id, see {@link #idOf}. */
    @Id
    private UUID id;

    /** The dismissed machine's node id. */
    @Column(name = "node_id", nullable = false, length = 64, unique = true)
    private String nodeId;

    @Column(name = "revoked_at", nullable = false)
    private Instant revokedAt;

    /** Who dismissed it; may be null. */
    @Column(name = "revoked_by")
    private String revokedBy;

    /** When the machine joined again; null while it stays dismissed. */
    @Column(name = "restored_at")
    private Instant restoredAt;

    /**
     * The stable row id for a node, derived from its id so that every till writes the same row
     * for the same machine.
     */
    public static UUID idOf(String nodeId) {
        // A name-based (MD5, version 3) UUID of the prefixed text, so the same node id always
        // gives the same UUID on every till. The prefix keeps these ids apart from UUIDs derived
        // the same way from the bare node id.
        return UUID.nameUUIDFromBytes(("revoked-node:" + nodeId).getBytes(StandardCharsets.UTF_8));
    }
}
