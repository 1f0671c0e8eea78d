// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import bg.market.replication.web.ReplicationSigner;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Calls another till's replication API: every request is signed with the group's secret and every
 * answer must be signed by the till that was asked.
 */
@Component
public class PeerClient {

    /** A peer call that failed: not reachable, refused, or answered without a valid signature. */
    public static class PeerException extends RuntimeException {

        private final int status;
        private final String refused;

        public PeerException(int status, String refused, String message) {
            super(message);
            this.status = status;
            this.refused = refused;
        }

        /** The HTTP status of the answer; 0 when there was none. */
        public int status() {
            return status;
        }

        /** The peer does not serve this endpoint (an older version). */
        public boolean notServed() {
            return status == 404 || status == 405;
        }

        /** The peer refused this till because it was dismissed from the group. */
        public boolean revoked() {
            return status == 403 && "revoked".equals(refused);
        }
    }

    static final String API = "/api/replication";

    private final ReplicationSigner signer;
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public PeerClient(ReplicationSigner signer) {
        this.signer = signer;
    }

    /** The peer's signed keys and capabilities ({@code GET /peer-info}). */
    public byte[] peerInfo(String nodeId, String baseUrl) {
        return exchange(nodeId, baseUrl, "GET", "/peer-info", null);
    }

    /** Posts {@code body} (JSON) to {@code path} of the peer's replication API and returns its answer. */
    public byte[] post(String nodeId, String baseUrl, String path, byte[] body) {
        return exchange(nodeId, baseUrl, "POST", path, body);
    }

    /** GETs {@code pathAndQuery} of the peer's replication API. */
    byte[] get(String nodeId, String baseUrl, String pathAndQuery) {
        return exchange(nodeId, baseUrl, "GET", pathAndQuery, null);
    }

    private byte[] exchange(String nodeId, String baseUrl, String method, String pathAndQuery, byte[] body) {
        Map<String, String> headers = signer.requestHeaders(method, API + pathAndQuery, body);
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(trimSlash(baseUrl) + pathAndQuery))
                .timeout(Duration.ofSeconds(30))
                .header("Accept", "application/json");
        headers.forEach(request::header);
        if ("POST".equals(method)) {
            request.header("Content-Type", "application/json; charset=UTF-8")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body == null ? new byte[0] : body));
        } else {
            request.GET();
        }
        HttpResponse<byte[]> response;
        try {
            response = http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new PeerException(0, null, "Till " + nodeId + " is not reachable at " + baseUrl + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PeerException(0, null, "Interrupted");
        }
        byte[] answer = response.body() == null ? new byte[0] : response.body();
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            throw new PeerException(status, response.headers().firstValue(ReplicationSigner.REFUSED).orElse(null),
                    "Till " + nodeId + " answered " + status + message(answer));
        }
        List<String> signatures = new ArrayList<>();
        response.headers().firstValue(ReplicationSigner.SIGNATURE).ifPresent(signatures::add);
        response.headers().firstValue(ReplicationSigner.SIGNATURE_PREVIOUS).ifPresent(signatures::add);
        if (!signer.verifyResponse(nodeId, headers.get(ReplicationSigner.SIGNATURE),
                response.headers().firstValue(ReplicationSigner.NODE).orElse(null),
                response.headers().firstValue(ReplicationSigner.TIME).orElse(null), signatures, answer)) {
            throw new PeerException(status, null, "The answer of till " + nodeId + " is not signed by it");
        }
        return answer;
    }

    private static String message(byte[] body) {
        try {
            JsonNode json = ReplicationJson.mapper().readTree(body);
            if (json != null && json.hasNonNull("message")) {
                return ": " + json.get("message").asText();
            }
        } catch (IOException | RuntimeException notJson) {
            // no message to show
        }
        return "";
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
