/*
 * Serves two signed replication endpoints. The GET endpoint returns this till's peer-info: a
 * PeerInfoRecord holding its node id, capability list and public keys, signed with its own signing
 * key. The POST endpoint accepts a key change only when the sending node set on the request equals
 * the change's from field, then passes it to SecretRotation. Every response, including 401 and 409
 * errors, goes through signed, which serializes the body to JSON and adds signature headers
 * computed over those exact bytes.
 */
package bg.market.sales.cluster;

import bg.market.replication.NodeIdentity;
import bg.market.replication.ReplicationJson;
import bg.market.replication.web.ReplicationSigner;
import bg.market.sales.cluster.relay.NodeKeys;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** Дава подписаните ключове на касата и списъка ѝ с възможности (peer-info) и приема смяна на ключа ({@code /secret}).
 *  Отговорите са подписани. */
@RestController
public class PeerInfoController {

    /**
     * These are the capabilities this till advertises in peer-info and in pairing answers.
     * PeerInfoRecord sorts them before signing, and PeerIdentityRefresh counts a peer as ANSWERED
     * only when its recorded list is non-empty.
     */
    static final List<String> CAPS = List.of("rot1", "sig2");

    private final NodeIdentity nodeIdentity;
    private final NodeKeys nodeKeys;
    private final SealKeys sealKeys;
    private final ReplicationSigner signer;
    private final SecretRotation rotation;

    public PeerInfoController(NodeIdentity nodeIdentity, NodeKeys nodeKeys, SealKeys sealKeys, ReplicationSigner signer,
                                SecretRotation rotation) {
        this.nodeIdentity = nodeIdentity;
        this.nodeKeys = nodeKeys;
        this.sealKeys = sealKeys;
        this.signer = signer;
        this.rotation = rotation;
    }

    @GetMapping("/api/replication/peer-info")
    public ResponseEntity<byte[]> peerInfo(HttpServletRequest request) {
        // The record carries its own signature inside the body, apart from the response headers,
        // so a receiver can check it against the key it names.
        return signed(request, HttpStatus.OK,
                PeerInfoRecord.signed(nodeIdentity.nodeId(), CAPS, nodeKeys, sealKeys.publicKey()));
    }

    /** Приема смяна на ключа само от касата, отбелязана като изпращач на заявката. Иначе - 401, с обяснение. */
    @PostMapping("/api/replication/secret")
    public ResponseEntity<byte[]> secret(@RequestBody SecretChange change, HttpServletRequest request) {
        Object sender = request.getAttribute("bg.market.replication.peer");
        // A null sender, a missing body, or a change naming another node as its origin all get
        // 401. One till cannot push a key change on behalf of another.
        if (sender == null || change == null || !sender.equals(change.from())) {
            return signed(request, HttpStatus.UNAUTHORIZED, Map.of("message",
                    "Смяната на ключа идва само от касата, която я е направила."));
        }
        try {
            return signed(request, HttpStatus.OK, rotation.accept(change));
        } catch (SecretRotation.Refused refused) {
            // A refusal from the rotation is answered with 409 and its message, still signed.
            return signed(request, HttpStatus.CONFLICT, Map.of("message", refused.getMessage()));
        }
    }

    /** Сериализира отговора и добавя подписващите заглавки. */
    private ResponseEntity<byte[]> signed(HttpServletRequest request, HttpStatus status, Object body) {
        byte[] bytes;
        try {
            // The bytes are fixed before the headers are built, because the signer signs these
            // exact bytes. Changing the body afterwards would break verification on the peer.
            bytes = ReplicationJson.mapper().writeValueAsBytes(body);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
        HttpHeaders headers = new HttpHeaders();
        signer.responseHeaders(request, bytes).forEach(headers::set);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(bytes, headers, status);
    }
}
