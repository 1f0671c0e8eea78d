// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

/** Which tills were dismissed from the group; implemented by the service. */
public interface RevokedNodeCheck {

    /** Whether the till with this node id is dismissed and has not joined again. */
    boolean isRevoked(String nodeId);

    /** Whether this very till was dismissed from its group. */
    boolean thisTillRemoved();
}
