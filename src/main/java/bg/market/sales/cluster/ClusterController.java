/*
 * Serves the /api/cluster endpoints that tie tills together: login info, joining, cluster info,
 * binding this till to a register and setting a peer's address. Except for pair, each endpoint
 * first calls requireLocal, which throws NotLocal for requests not from this machine; the admin
 * endpoints also need ADMIN through @PreAuthorize. The exception handlers map NotLocal to 403, a
 * pairing Refusal to its own status and code, and a join refusal to 409 with the authored rows.
 * Pairing is open to other tills and is passed the caller's address as clientAddress resolves it.
 */
package bg.market.sales.cluster;

import bg.market.replication.web.LocalRequests;
import bg.market.sales.dto.RegisterResponse;
import bg.market.sales.service.RegisterService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cluster")
public class ClusterController {

    private final ClusterService cluster;
    private final TillBinding binding;

    public ClusterController(ClusterService cluster, TillBinding binding) {
        this.cluster = cluster;
        this.binding = binding;
    }

    // - Public, this machine only

    /**
     * What the login screen needs before any user exists.
     */
    @GetMapping("/login-info")
    public ClusterDtos.LoginInfo loginInfo(HttpServletRequest request) {
        // Without ADMIN this endpoint still answers, but only to requests from this machine.
        requireLocal(request);
        return cluster.loginInfo();
    }

    // - Open to the cluster's other tills

    /**
     * Pairing request from another till; not limited to this machine.
     */
    @PostMapping("/pair")
    public ClusterDtos.PairResponse pair(@RequestBody ClusterDtos.PairRequest body,
                                         HttpServletRequest request) {
        // No requireLocal here, since another till calls this endpoint; JoinApprovals.Refusal from
        // acceptPairing is turned into a response by pairRefused.
        return cluster.acceptPairing(body, clientAddress(request));
    }

    // - The cluster itself
    @PostMapping("/join")
    @PreAuthorize("hasRole('ADMIN')")
    public ClusterDtos.JoinResult join(@RequestBody ClusterDtos.JoinRequest body,
                                       HttpServletRequest request) {
        // A JoinRefusedException from join reaches joinRefused and comes back as 409.
        requireLocal(request);
        return cluster.join(body);
    }

    @GetMapping("/info")
    @PreAuthorize("hasRole('ADMIN')")
    public ClusterDtos.ClusterInfo info(HttpServletRequest request) {
        requireLocal(request);
        return cluster.info();
    }

    /**
     * Binds this till to a register.
     */
    @PostMapping("/bind")
    @PreAuthorize("hasRole('ADMIN')")
    public RegisterResponse bind(@RequestBody ClusterDtos.BindRequest body,
                                 HttpServletRequest request) {
        requireLocal(request);
        // Converts the bound register to the shared response shape through
        // RegisterService.toResponse.
        return RegisterService.toResponse(binding.bind(body.registerId(), body.name()));
    }

    /**
     * Lets an admin say where a paired till is now reachable.
     */
    @PutMapping("/peers/{nodeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> setPeerAddress(@PathVariable("nodeId") String nodeId,
                                               @RequestBody ClusterDtos.PeerAddressRequest body,
                                               HttpServletRequest request) {
        // Answers 204 with no body once the address is stored.
        requireLocal(request);
        cluster.setPeerAddress(nodeId, body.address());
        return ResponseEntity.noContent().build();
    }

    /**
     * Carries no message; notLocal builds the response body.
     */
    private static final class NotLocal extends RuntimeException {
    }

    /**
     * Turns NotLocal into 403 with a fixed message.
     */
    @ExceptionHandler(NotLocal.class)
    public ResponseEntity<Map<String, String>> notLocal() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message", "Достъпно само от тази каса."));
    }

    @ExceptionHandler(JoinApprovals.Refusal.class)
    public ResponseEntity<ClusterDtos.PairRefusal> pairRefused(JoinApprovals.Refusal refused) {
        // The HTTP status comes from the refusal itself, not a fixed code.
        return ResponseEntity.status(refused.status())
                .body(new ClusterDtos.PairRefusal(refused.getMessage(), refused.code()));
    }

    @ExceptionHandler(ClusterService.JoinRefusedException.class)
    public ResponseEntity<ClusterDtos.JoinRefusal> joinRefused(ClusterService.JoinRefusedException refused) {
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(new ClusterDtos.JoinRefusal(refused.getMessage(), refused.authoredRows()));
    }

    /**
     * Every endpoint except pair calls this before doing any work.
     */
    private static void requireLocal(HttpServletRequest request) {
        if (!LocalRequests.isLocal(request)) {
            throw new NotLocal();
        }
    }

    /**
     * The address this request came from as this till sees it: when the request
     * arrived from this machine itself, the last
     * {@code X-Forwarded-For} entry (across all such headers, split on commas)
     * that is not this machine itself, else the remote address.
     */
    static String clientAddress(HttpServletRequest request) {
        // A request from another machine is taken at its socket address, and any X-Forwarded-For
        // it sends is ignored.
        if (!LocalRequests.isThisMachine(request.getRemoteAddr())) {
            return request.getRemoteAddr();
        }
        // Collects every X-Forwarded-For header in order, split on commas and trimmed, as one
        // chain.
        List<String> chain = new ArrayList<>();
        for (String header : Collections.list(request.getHeaders("X-Forwarded-For"))) {
            for (String part : header.split(",")) {
                chain.add(part.trim());
            }
        }
        for (int i = chain.size() - 1; i >= 0; i--) {
            if (!chain.get(i).isEmpty() && !LocalRequests.isThisMachine(chain.get(i))) {
                return chain.get(i);
            }
        }
        // With no usable header entry, the local remote address is returned.
        return request.getRemoteAddr();
    }
}
