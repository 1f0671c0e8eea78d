// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// an HTTP request and response carried as a stream payload.
package bg.market.relay.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP exchange carried through the relay. Wire form as for frames: header length, a JSON
 * header (method, path, query, headers or status, headers), then the body.
 */
public final class TunneledHttp {

    private TunneledHttp() {
    }

    public record Request(String method, String path, String query, Map<String, String> headers, byte[] body) {

        public byte[] toBytes() throws ProtocolException {
            checkBody(body);
            ObjectNode head = Frame.JSON.createObjectNode()
                    .put("method", method).put("path", path).put("query", query == null ? "" : query);
            head.set("headers", Frame.JSON.valueToTree(headers == null ? Map.of() : headers));
            return Frame.pack(head, body);
        }

        public static Request fromBytes(byte[] bytes) throws ProtocolException {
            Frame.Unpacked in = Frame.unpack(bytes);
            JsonNode h = in.header();
            String method = Frame.text(h, "method");
            String path = Frame.text(h, "path");
            if (method == null || path == null) {
                throw new ProtocolException("request without method or path");
            }
            String query = Frame.text(h, "query");
            return new Request(method, path, query == null ? "" : query, readHeaders(h), in.payload());
        }
    }

    public record Response(int status, Map<String, String> headers, byte[] body) {

        public byte[] toBytes() throws ProtocolException {
            checkBody(body);
            ObjectNode head = Frame.JSON.createObjectNode().put("status", status);
            head.set("headers", Frame.JSON.valueToTree(headers == null ? Map.of() : headers));
            return Frame.pack(head, body);
        }

        public static Response fromBytes(byte[] bytes) throws ProtocolException {
            Frame.Unpacked in = Frame.unpack(bytes);
            int status = in.header().path("status").asInt(0);
            if (status < 100 || status > 599) {
                throw new ProtocolException("bad status " + status);
            }
            return new Response(status, readHeaders(in.header()), in.payload());
        }
    }

    private static void checkBody(byte[] body) throws ProtocolException {
        if (body != null && body.length > RelayLimits.MAX_BODY_BYTES) {
            throw new ProtocolException("body over " + RelayLimits.MAX_BODY_BYTES + " bytes");
        }
    }

    private static Map<String, String> readHeaders(JsonNode header) throws ProtocolException {
        Map<String, String> headers = new LinkedHashMap<>();
        JsonNode node = header.get("headers");
        if (node == null || node.isNull()) {
            return headers;
        }
        if (!node.isObject()) {
            throw new ProtocolException("headers are not a JSON object");
        }
        node.fields().forEachRemaining(e -> headers.put(e.getKey(), e.getValue().asText()));
        return headers;
    }
}
