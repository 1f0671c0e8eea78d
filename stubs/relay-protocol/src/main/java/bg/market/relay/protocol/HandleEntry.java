// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// one published pairing handle.
package bg.market.relay.protocol;

/** A pairing handle published to the relay, valid until the given time (epoch milliseconds). */
public record HandleEntry(String handle, long expiresAtMillis) {
}
