// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.web;

import bg.market.replication.ClusterConfig;
import bg.market.replication.NodeIdentity;
import bg.market.replication.RowSnapshot;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signs and checks the requests and answers exchanged between the tills of a group: an HMAC-SHA256
 * under the group's secret over method, path, sender, time and body hash (an answer: responder,
 * the request's signature, time and body hash). While the previous secret is kept after a change,
 * everything is signed under both secrets and either one is accepted, so tills that did not get the
 * new secret yet still understand each other.
 */
@Component
public class ReplicationSigner {

    public static final String NODE = "X-Replication-Node";
    public static final String TIME = "X-Replication-Time";
    public static final String SIGNATURE = "X-Replication-Signature";
    public static final String SIGNATURE_PREVIOUS = "X-Replication-Signature-Previous";
    /** Set on a refusal: {@code revoked} when the asking till was dismissed from the group. */
    public static final String REFUSED = "X-Replication-Refused";

    /** Request attribute holding the verified sender's node id. */
    public static final String PEER_ATTRIBUTE = "bg.market.replication.peer";
    static final String REQUEST_SIGNATURE_ATTRIBUTE = ReplicationSigner.class.getName() + ".signature";

    private final ClusterConfig clusterConfig;
    private final NodeIdentity nodeIdentity;
    private final long toleranceMillis;

    public ReplicationSigner(ClusterConfig clusterConfig, NodeIdentity nodeIdentity,
                             @Value("${replication.clock-tolerance-seconds:900}") long toleranceSeconds) {
        this.clusterConfig = clusterConfig;
        this.nodeIdentity = nodeIdentity;
        this.toleranceMillis = toleranceSeconds * 1000L;
    }

    /** The headers of a signed request from this till; {@code pathAndQuery} starts with /api/replication. */
    public Map<String, String> requestHeaders(String method, String pathAndQuery, byte[] body) {
        String time = Long.toString(System.currentTimeMillis());
        return sign(requestText(method, pathAndQuery, nodeIdentity.nodeId(), time, body), time);
    }

    /** The headers that sign this till's answer {@code body} to {@code request}. */
    public Map<String, String> responseHeaders(HttpServletRequest request, byte[] body) {
        Object requestSignature = request.getAttribute(REQUEST_SIGNATURE_ATTRIBUTE);
        String time = Long.toString(System.currentTimeMillis());
        String bound = requestSignature == null ? "" : requestSignature.toString();
        return sign(responseText(nodeIdentity.nodeId(), bound, time, body), time);
    }

    /**
     * The sender of a signed request, or null when its signature does not verify under a secret this
     * till holds or its time is too far from this till's clock.
     */
    String verifyRequest(String method, String pathAndQuery, String sender, String time, List<String> signatures,
                         byte[] body) {
        if (sender == null || time == null || !timely(time)) {
            return null;
        }
        return matches(requestText(method, pathAndQuery, sender, time, body), signatures) ? sender : null;
    }

    /** Whether an answer was signed by {@code expectedNode} for the request signed {@code requestSignature}. */
    public boolean verifyResponse(String expectedNode, String requestSignature, String responder, String time,
                                  List<String> signatures, byte[] body) {
        if (expectedNode == null || !expectedNode.equals(responder) || time == null || !timely(time)) {
            return false;
        }
        return matches(responseText(responder, requestSignature == null ? "" : requestSignature, time, body),
                signatures);
    }

    private Map<String, String> sign(String text, String time) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(NODE, nodeIdentity.nodeId());
        headers.put(TIME, time);
        headers.put(SIGNATURE, hmac(clusterConfig.current().secret(), text));
        clusterConfig.previousSecret(Instant.now())
                .ifPresent(previous -> headers.put(SIGNATURE_PREVIOUS, hmac(previous, text)));
        return headers;
    }

    private boolean matches(String text, List<String> signatures) {
        List<byte[]> secrets = new ArrayList<>();
        secrets.add(clusterConfig.current().secret());
        clusterConfig.previousSecret(Instant.now()).ifPresent(secrets::add);
        for (byte[] secret : secrets) {
            byte[] expected = hmac(secret, text).getBytes(StandardCharsets.US_ASCII);
            for (String signature : signatures) {
                if (signature != null && MessageDigest.isEqual(expected,
                        signature.trim().getBytes(StandardCharsets.US_ASCII))) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean timely(String time) {
        try {
            return Math.abs(System.currentTimeMillis() - Long.parseLong(time.trim())) <= toleranceMillis;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String requestText(String method, String pathAndQuery, String sender, String time, byte[] body) {
        return "REQ\n" + method.toUpperCase() + "\n" + pathAndQuery + "\n" + sender + "\n" + time + "\n"
                + RowSnapshot.sha256(body == null ? new byte[0] : body);
    }

    private static String responseText(String responder, String requestSignature, String time, byte[] body) {
        return "RES\n" + responder + "\n" + requestSignature + "\n" + time + "\n"
                + RowSnapshot.sha256(body == null ? new byte[0] : body);
    }

    private static String hmac(byte[] secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
