// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// the kind of a stream between two tills.
package bg.market.relay.protocol;

/** What a stream between two tills carries: sealed group traffic or an unsealed join request. */
public enum StreamKind {
    CLUSTER, PAIR
}
