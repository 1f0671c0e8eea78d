// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// the JSON header of a frame.
package bg.market.relay.protocol;

import java.util.List;

/** The header of a frame; fields a frame type does not use stay null. */
public class FrameHeader {

    private final FrameType type;
    private FailReason reason;
    private String nodeId;
    private String from;
    private String to;
    private String nonce;
    private String observedIp;
    private String streamId;
    private String requestId;
    private String message;
    private String fromIp;
    private StreamKind kind;
    private List<HandleEntry> handles;
    private String handle;
    private String pubKey;
    private List<String> routingIds;
    private String appVersion;
    private String licence;
    private String licenceSig;
    private String signature;

    public FrameHeader(FrameType type) {
        this.type = type;
    }

    public FrameType type() { return type; }
    public FailReason reason() { return reason; }
    public String nodeId() { return nodeId; }
    public String from() { return from; }
    public String nonce() { return nonce; }
    public String observedIp() { return observedIp; }
    public String streamId() { return streamId; }
    public String requestId() { return requestId; }
    public String message() { return message; }
    public String fromIp() { return fromIp; }
    public StreamKind kind() { return kind; }
    public List<HandleEntry> handles() { return handles; }

    public FrameHeader message(String message) {
        this.message = message;
        return this;
    }

    // Setters for the factories and the decoder.
    FrameHeader reason(FailReason v) { reason = v; return this; }
    FrameHeader nodeId(String v) { nodeId = v; return this; }
    FrameHeader from(String v) { from = v; return this; }
    FrameHeader to(String v) { to = v; return this; }
    FrameHeader nonce(String v) { nonce = v; return this; }
    FrameHeader observedIp(String v) { observedIp = v; return this; }
    FrameHeader streamId(String v) { streamId = v; return this; }
    FrameHeader requestId(String v) { requestId = v; return this; }
    FrameHeader fromIp(String v) { fromIp = v; return this; }
    FrameHeader kind(StreamKind v) { kind = v; return this; }
    FrameHeader handles(List<HandleEntry> v) { handles = v; return this; }
    FrameHeader handle(String v) { handle = v; return this; }
    FrameHeader pubKey(String v) { pubKey = v; return this; }
    FrameHeader routingIds(List<String> v) { routingIds = v; return this; }
    FrameHeader appVersion(String v) { appVersion = v; return this; }
    FrameHeader licence(String v) { licence = v; return this; }
    FrameHeader licenceSig(String v) { licenceSig = v; return this; }
    FrameHeader signature(String v) { signature = v; return this; }

    String to() { return to; }
    String handle() { return handle; }
    String pubKey() { return pubKey; }
    List<String> routingIds() { return routingIds; }
    String appVersion() { return appVersion; }
    String licence() { return licence; }
    String licenceSig() { return licenceSig; }
    String signature() { return signature; }
}
