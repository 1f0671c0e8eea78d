// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// a sealed payload that cannot be opened with the keys at hand.
package bg.market.relay.protocol;

/** A sealed payload that cannot be opened: another group's key, tampering or wrong addressing. */
public class ChannelException extends ProtocolException {

    public ChannelException(String message) {
        super(message);
    }
}
