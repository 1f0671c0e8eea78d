// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// the factories of the frames a till sends.
package bg.market.relay.protocol;

import java.util.List;

/** Builds the frames a till sends to the relay server. */
public final class Frames {

    private Frames() {
    }

    /** Asks which till published a pairing handle; answered with LOOKUP_RESULT or FAIL. */
    public static Frame lookup(String requestId, String handle) {
        return new Frame(new FrameHeader(FrameType.LOOKUP).requestId(requestId).handle(handle));
    }

    /** Opens a stream to another till; answered with REPLY or FAIL under the same stream id. */
    public static Frame send(String streamId, String to, StreamKind kind, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.SEND).streamId(streamId).to(to).kind(kind), payload);
    }

    /** First frame of a session; the licence document and its signature may be null. */
    public static Frame hello(String nodeId, String pubKey, List<String> routingIds, String appVersion,
                              String licence, String licenceSignature) {
        return new Frame(new FrameHeader(FrameType.HELLO).nodeId(nodeId).pubKey(pubKey)
                .routingIds(List.copyOf(routingIds)).appVersion(appVersion)
                .licence(licence).licenceSig(licenceSignature));
    }

    /** Answers the CHALLENGE with the signature over {@link RelayCrypto#authPayload}. */
    public static Frame auth(String signature) {
        return new Frame(new FrameHeader(FrameType.AUTH).signature(signature));
    }

    /** Replaces the list of pairing handles this till publishes. */
    public static Frame handles(List<HandleEntry> handles) {
        return new Frame(new FrameHeader(FrameType.HANDLES).handles(List.copyOf(handles)));
    }

    /** Refuses a delivered stream. */
    public static Frame failTo(String streamId, String to, FailReason reason, String message) {
        return new Frame(new FrameHeader(FrameType.FAIL).streamId(streamId).to(to).reason(reason).message(message));
    }

    /** Answers a delivered stream. */
    public static Frame reply(String streamId, String to, byte[] payload) {
        return new Frame(new FrameHeader(FrameType.REPLY).streamId(streamId).to(to), payload);
    }
}
