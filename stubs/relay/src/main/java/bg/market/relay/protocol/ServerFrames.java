// Part of the plain relay stand-in (stubs/relay), not of sales-service: the frames the relay
// stand-in sends, and the header fields it reads. It sits in the protocol package of the relay
// protocol replacement because those header fields are package-private there.
package bg.market.relay.protocol;

import java.util.List;

/** Builds the frames the relay stand-in sends and reads the fields of the sign-in frames a till sends. */
public final class ServerFrames {

    private ServerFrames() {
    }

    /** Asks the till to sign {@link RelayCrypto#authPayload} with this nonce. */
    public static Frame challenge(String nonce) {
        return new Frame(new FrameHeader(FrameType.CHALLENGE).nonce(nonce));
    }

    /** Ends the connection, with the reason. */
    public static Frame error(FailReason reason, String message) {
        return new Frame(new FrameHeader(FrameType.ERROR).reason(reason).message(message));
    }

    public static String pubKey(Frame frame) {
        return frame.header().pubKey();
    }

    public static List<String> routingIds(Frame frame) {
        return frame.header().routingIds() == null ? List.of() : frame.header().routingIds();
    }

    public static String signature(Frame frame) {
        return frame.header().signature();
    }
}
