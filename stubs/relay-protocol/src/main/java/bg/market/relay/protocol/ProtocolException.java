// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// a frame or tunnelled message that cannot be encoded or read.
package bg.market.relay.protocol;

/** A frame or tunnelled message that cannot be encoded or read. */
public class ProtocolException extends Exception {

    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
