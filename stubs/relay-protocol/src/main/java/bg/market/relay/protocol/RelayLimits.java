// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// the size and time limits of the protocol.
package bg.market.relay.protocol;

/** Limits of the protocol. */
public final class RelayLimits {

    /** Longest time a published pairing handle is kept by the relay. */
    public static final long MAX_HANDLE_TTL_MILLIS = 60L * 60 * 1000;
    /** Largest body of a tunnelled request or response. */
    public static final int MAX_BODY_BYTES = 8 * 1024 * 1024;
    /** Largest encoded frame: a body with its tunnelled headers, sealing and frame header. */
    public static final int MAX_FRAME_BYTES = MAX_BODY_BYTES + 256 * 1024;

    private RelayLimits() {
    }
}
