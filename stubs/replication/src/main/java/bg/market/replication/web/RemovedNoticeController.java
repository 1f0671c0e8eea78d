// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.web;

import bg.market.replication.ClusterConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The notice the login screen shows once this till was removed from its group
 * ({@link ClusterConfig#removal()}); served before login, to this machine only.
 */
@RestController
public class RemovedNoticeController {

    /** The answer: {@code removed} false and the rest null while this till is in its group. */
    public record RemovedNotice(boolean removed, String notice, String removedBy, Instant removedAt) {
    }

    private final ClusterConfig clusterConfig;

    public RemovedNoticeController(ClusterConfig clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    @GetMapping("/api/cluster/removed-notice")
    public ResponseEntity<?> removedNotice(HttpServletRequest request) {
        if (!LocalRequests.isLocal(request)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN)
                    .body(Map.of("message", "Достъпно само от тази каса."));
        }
        return ResponseEntity.ok(clusterConfig.removal()
                .map(r -> new RemovedNotice(true, r.notice(), r.removedBy(), r.removedAt()))
                .orElse(new RemovedNotice(false, null, null, null)));
    }
}
