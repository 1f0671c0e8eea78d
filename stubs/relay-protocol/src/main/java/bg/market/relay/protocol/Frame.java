// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// one message on the connection to the relay server, with its wire form.
package bg.market.relay.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A frame: a header and a binary payload. On the wire (one binary WebSocket message) it is a
 * 4-byte big-endian header length, the header as UTF-8 JSON, then the payload.
 */
public final class Frame {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final byte[] EMPTY = new byte[0];

    private final FrameHeader header;
    private final byte[] payload;

    public Frame(FrameHeader header) {
        this(header, EMPTY);
    }

    Frame(FrameHeader header, byte[] payload) {
        this.header = header;
        this.payload = payload == null ? EMPTY : payload;
    }

    public FrameType type() {
        return header.type();
    }

    public FrameHeader header() {
        return header;
    }

    public byte[] payload() {
        return payload;
    }

    /** The wire form of this frame. */
    public byte[] toBytes() {
        ObjectNode h = JSON.createObjectNode();
        h.put("type", header.type().name());
        put(h, "reason", header.reason() == null ? null : header.reason().name());
        put(h, "nodeId", header.nodeId());
        put(h, "from", header.from());
        put(h, "to", header.to());
        put(h, "nonce", header.nonce());
        put(h, "observedIp", header.observedIp());
        put(h, "streamId", header.streamId());
        put(h, "requestId", header.requestId());
        put(h, "message", header.message());
        put(h, "fromIp", header.fromIp());
        put(h, "kind", header.kind() == null ? null : header.kind().name());
        put(h, "handle", header.handle());
        put(h, "pubKey", header.pubKey());
        put(h, "appVersion", header.appVersion());
        put(h, "licence", header.licence());
        put(h, "licenceSig", header.licenceSig());
        put(h, "signature", header.signature());
        if (header.routingIds() != null) {
            ArrayNode ids = h.putArray("routingIds");
            header.routingIds().forEach(ids::add);
        }
        if (header.handles() != null) {
            ArrayNode handles = h.putArray("handles");
            for (HandleEntry entry : header.handles()) {
                handles.addObject().put("handle", entry.handle()).put("expiresAt", entry.expiresAtMillis());
            }
        }
        return pack(h, payload);
    }

    /** Reads a frame from its wire form. */
    public static Frame fromBytes(byte[] bytes) throws ProtocolException {
        Unpacked in = unpack(bytes);
        JsonNode h = in.header();
        FrameHeader header = new FrameHeader(constant(FrameType.class, text(h, "type"), "type"))
                .nodeId(text(h, "nodeId"))
                .from(text(h, "from"))
                .to(text(h, "to"))
                .nonce(text(h, "nonce"))
                .observedIp(text(h, "observedIp"))
                .streamId(text(h, "streamId"))
                .requestId(text(h, "requestId"))
                .fromIp(text(h, "fromIp"))
                .handle(text(h, "handle"))
                .pubKey(text(h, "pubKey"))
                .appVersion(text(h, "appVersion"))
                .licence(text(h, "licence"))
                .licenceSig(text(h, "licenceSig"))
                .signature(text(h, "signature"))
                .message(text(h, "message"));
        String reason = text(h, "reason");
        if (reason != null) {
            // A reason this version does not know reads as PROTOCOL rather than failing the frame.
            header.reason(Arrays.stream(FailReason.values()).filter(r -> r.name().equals(reason))
                    .findFirst().orElse(FailReason.PROTOCOL));
        }
        String kind = text(h, "kind");
        if (kind != null) {
            header.kind(constant(StreamKind.class, kind, "kind"));
        }
        if (h.get("routingIds") != null && h.get("routingIds").isArray()) {
            List<String> ids = new ArrayList<>();
            h.get("routingIds").forEach(id -> ids.add(id.asText()));
            header.routingIds(ids);
        }
        if (h.get("handles") != null && h.get("handles").isArray()) {
            List<HandleEntry> handles = new ArrayList<>();
            h.get("handles").forEach(e -> handles.add(
                    new HandleEntry(e.path("handle").asText(), e.path("expiresAt").asLong())));
            header.handles(handles);
        }
        return new Frame(header, in.payload());
    }

    /** The shared wire form of frames and tunnelled messages: header length, JSON header, body. */
    static byte[] pack(JsonNode header, byte[] body) {
        byte[] head;
        try {
            head = JSON.writeValueAsBytes(header);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        byte[] tail = body == null ? EMPTY : body;
        return ByteBuffer.allocate(4 + head.length + tail.length).putInt(head.length).put(head).put(tail).array();
    }

    record Unpacked(JsonNode header, byte[] payload) {
    }

    static Unpacked unpack(byte[] bytes) throws ProtocolException {
        if (bytes == null || bytes.length < 4) {
            throw new ProtocolException("message too short");
        }
        int length = ByteBuffer.wrap(bytes).getInt();
        if (length < 2 || length > bytes.length - 4) {
            throw new ProtocolException("bad header length");
        }
        JsonNode header;
        try {
            header = JSON.readTree(bytes, 4, length);
        } catch (IOException e) {
            throw new ProtocolException("unreadable header", e);
        }
        if (header == null || !header.isObject()) {
            throw new ProtocolException("header is not a JSON object");
        }
        return new Unpacked(header, Arrays.copyOfRange(bytes, 4 + length, bytes.length));
    }

    static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    static <E extends Enum<E>> E constant(Class<E> type, String name, String field) throws ProtocolException {
        try {
            return Enum.valueOf(type, String.valueOf(name));
        } catch (IllegalArgumentException e) {
            throw new ProtocolException("unknown " + field + ": " + name);
        }
    }

    private static void put(ObjectNode node, String field, String value) {
        if (value != null) {
            node.put(field, value);
        }
    }
}
