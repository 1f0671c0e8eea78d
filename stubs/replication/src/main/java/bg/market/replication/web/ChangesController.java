// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.web;

import bg.market.replication.ChangeLog;
import bg.market.replication.ReplicationJson;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The changes feed the other tills of the group pull: the versions of this till's change log after
 * {@code since}, in log order, for signed requests of group members only; the answer is signed.
 */
@RestController
public class ChangesController {

    static final int MAX_LIMIT = 1000;

    private final ChangeLog changeLog;
    private final ReplicationSigner signer;

    public ChangesController(ChangeLog changeLog, ReplicationSigner signer) {
        this.changeLog = changeLog;
        this.signer = signer;
    }

    @GetMapping("/api/replication/changes")
    public ResponseEntity<byte[]> changes(@RequestParam(value = "since", defaultValue = "0") long since,
                                          @RequestParam(value = "limit", defaultValue = "500") int limit,
                                          HttpServletRequest request) {
        if (request.getAttribute(ReplicationSigner.PEER_ATTRIBUTE) == null) {
            return signed(request, HttpStatus.UNAUTHORIZED,
                    Map.of("message", "Само каса от групата може да чете промените."));
        }
        return signed(request, HttpStatus.OK, changeLog.page(since, Math.max(1, Math.min(limit, MAX_LIMIT))));
    }

    private ResponseEntity<byte[]> signed(HttpServletRequest request, HttpStatus status, Object body) {
        byte[] bytes;
        try {
            bytes = ReplicationJson.mapper().writeValueAsBytes(body);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        HttpHeaders headers = new HttpHeaders();
        signer.responseHeaders(request, bytes).forEach(headers::set);
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new ResponseEntity<>(bytes, headers, status);
    }
}
