// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.time.Instant;
import java.util.UUID;

/**
 * One version of one replicated row: which till made it ({@code nodeId}), the entity type and id,
 * the operation, the row as JSON keyed by Java property names (null for a delete), when and by whom.
 * {@code seq} is the position in this till's change log (0 before it is stored).
 */
public record ChangeRecord(long seq, String nodeId, String type, UUID id, ChangeOperation operation,
                           String payload, Instant changedAt, String changedBy) {

    /** A version made on this till, not yet stored. */
    public static ChangeRecord local(String nodeId, String type, UUID id, ChangeOperation operation,
                                     String payloadJson, Instant changedAt, String changedBy) {
        return new ChangeRecord(0L, nodeId, type, id, operation, payloadJson, changedAt, changedBy);
    }

    /** Whether this version wins over {@code other}: the later change, the larger node id on a tie. */
    public boolean newerThan(ChangeRecord other) {
        if (other == null) {
            return true;
        }
        int byTime = changedAt.compareTo(other.changedAt());
        if (byTime != 0) {
            return byTime > 0;
        }
        return nodeId.compareTo(other.nodeId()) > 0;
    }
}
