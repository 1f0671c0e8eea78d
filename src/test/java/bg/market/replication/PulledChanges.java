/*
 * Lets tests push a change record into ReplicationPuller as if it came from the peer named in the
 * record itself. The call returns the puller's applyOrSkip answer unchanged.
 */
package bg.market.replication;

/** Hands the puller a version as if it had just been read from a peer's changes feed. */
public final class PulledChanges {

    private PulledChanges() {
    }

    public static boolean apply(ReplicationPuller puller, ChangeRecord change) {
        return puller.applyOrSkip(change.nodeId(), change);
    }
}
