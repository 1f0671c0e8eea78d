package bg.market.sales.cluster.relay;

import bg.market.relay.protocol.Ids;
import bg.market.relay.protocol.StreamKind;
import bg.market.relay.protocol.TunnelPolicy;
import bg.market.relay.protocol.TunneledHttp;
import bg.market.replication.ReplicationJson;
import bg.market.replication.web.LocalRequests;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * API-call relay: a local caller's replication request for another node is sent through the relay on the
 * {@code cluster} stream and the node's answer is passed back. Only requests the shared {@link TunnelPolicy}
 * allows are tunnelled.
 */
@RestController
@RequestMapping("/api/cluster/relay")
public class RelayTunnelController {

    static final String PREFIX = "/api/cluster/relay";
    /** Largest POST body forwarded through the relay. */
    static final int MAX_POST_BYTES = 64 * 1024;

    private final RelayAgent relay;

    public RelayTunnelController(RelayAgent relay) { this.relay = relay; }

    @RequestMapping(value = "/{nodeId}/api/replication/**",
            method = {RequestMethod.GET, RequestMethod.POST})
    public ResponseEntity<byte[]> replication(@PathVariable("nodeId") String nodeId, HttpServletRequest request) {
        // Only local callers may use the tunnel.
        if (!LocalRequests.isLocal(request)) {
            return error(HttpStatus.FORBIDDEN, "forbidden", "Достъпно само от тази каса.");
        }

        // Drops the context path, so with context "/sales" the URI
        // "/sales/api/cluster/relay/n1/api/replication/x" becomes
        // "/api/cluster/relay/n1/api/replication/x".
        String uri = request.getRequestURI().substring(request.getContextPath().length());
        String prefix = PREFIX + "/" + nodeId;
        // With nodeId "n1" the prefix is "/api/cluster/relay/n1", leaving "/api/replication/x"; if
        // the raw URI does not start with that prefix, TunnelPolicy sees an empty path.
        String path = uri.startsWith(prefix) ? uri.substring(prefix.length()) : "";   // → /api/replication/...
        // A missing query becomes an empty string, so neither the policy nor the tunnelled request
        // receives null.
        String query = request.getQueryString() == null ? "" : request.getQueryString();
        // Upper-cased with Locale.ROOT so the "POST" comparison and the policy check do not depend
        // on the default locale.
        String method = request.getMethod().toUpperCase(Locale.ROOT);

        if (!Ids.validNodeId(nodeId) || !TunnelPolicy.allowed(StreamKind.CLUSTER, method, path, query)) {
            return error(HttpStatus.FORBIDDEN, "forbidden", "Заявката не е позволена през сървъра за свързване.");
        }

        // Headers keep the order of REQUEST_HEADERS; headers the caller did not send are left out
        // rather than forwarded as null.
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : InboundForwarder.REQUEST_HEADERS) {
            String value = request.getHeader(name);
            if (value != null) headers.put(name, value);
        }

        byte[] body = new byte[0];
        if ("POST".equals(method)) {
            try {
                // Reading one byte past the limit is how an oversized body is detected without
                // reading all of it: 65536 bytes pass, while 65537 or more give 413.
                body = request.getInputStream().readNBytes(MAX_POST_BYTES + 1);
            } catch (IOException unreadable) {
                return error(HttpStatus.BAD_REQUEST, "bad_request", "Заявката не се прочете.");
            }
            if (body.length > MAX_POST_BYTES) {
                return error(HttpStatus.PAYLOAD_TOO_LARGE, "too_large",
                        "Заявката е твърде голяма за сървъра за свързване.");
            }
        }

        TunneledHttp.Response response;
        try {
            response = relay.exchange(nodeId, StreamKind.CLUSTER,
                    new TunneledHttp.Request(method, path, query, headers, body));
        } catch (RelayException failed) {
            // A missing relay configuration gets its own code, checked before the transport reasons below.
            if (failed.isNotConfigured()) {
                return error(HttpStatus.SERVICE_UNAVAILABLE, "not-configured", failed.getMessage());
            }
            // For example, a TIMEOUT reason gives the code "timeout", which goes into
            // X-Relay-Error.
            String code = failed.reason().name().toLowerCase(Locale.ROOT);
            // Timeout gives 504; rate limiting, offline and shutdown give 503; every other reason
            // gives 502.
            return switch (failed.reason()) {
                case TIMEOUT -> error(HttpStatus.GATEWAY_TIMEOUT, code, failed.getMessage());
                case RATE_LIMITED, OFFLINE, SHUTTING_DOWN ->
                        error(HttpStatus.SERVICE_UNAVAILABLE, code, failed.getMessage());
                default -> error(HttpStatus.BAD_GATEWAY, code, failed.getMessage());
            };
        }

        HttpHeaders out = new HttpHeaders();
        response.headers().forEach((name, value) -> {
            // Names are lower-cased before the lookup, so RESPONSE_HEADERS must hold lower-case
            // names; set replaces any earlier value under the same name.
            if (InboundForwarder.RESPONSE_HEADERS.contains(name.toLowerCase(Locale.ROOT)))
                out.set(name, value);
        });
        // HttpStatusCode.valueOf passes the node's status through as is, including codes
        // HttpStatus has no constant for.
        return new ResponseEntity<>(response.body(), out, HttpStatusCode.valueOf(response.status()));
    }

    /** A small JSON error body plus the machine-readable code in {@code X-Relay-Error}. */
    private static ResponseEntity<byte[]> error(HttpStatus status, String code, String message) {
        byte[] body;
        try {
            // The body is {"message": ...}; if Jackson cannot write it, the plain UTF-8 message
            // bytes are sent instead.
            body = ReplicationJson.mapper().writeValueAsBytes(Map.of("message", message));
        } catch (JsonProcessingException e) {
            body = message.getBytes(StandardCharsets.UTF_8);
        }
        return ResponseEntity.status(status)
                .header("X-Relay-Error", code)
                .contentType(MediaType.APPLICATION_JSON)
                .body(body);
    }
}
