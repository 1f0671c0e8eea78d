/*
 * Serves the manager's list, approve and reject endpoints on top of JoinApprovals. Every endpoint
 * first runs requirePhone, then reads the waiting queue or decides one request. Each successful
 * decision is written to the audit journal under the deciding user's name. A decision answers with
 * the request's view, with 404 when no waiting request matches the id, or with 403 through the
 * exception handler when the phone check fails.
 */
package bg.market.sales.cluster;

import bg.market.replication.web.LocalRequests;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.AuditEventService;

import jakarta.servlet.http.HttpServletRequest;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The manager's answers to pending pairing requests. Only an admin on a
 * local request from the manager's phone may list and decide them.
 */
@RestController
@RequestMapping("/api/cluster/join-requests")
public class JoinRequestController {

    /** The time format used in the journal entry. */
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.of("Europe/Sofia"));

    private final JoinApprovals approvals;
    private final AuditEventService audit;

    public JoinRequestController(JoinApprovals approvals, AuditEventService audit) {
        this.approvals = approvals;
        this.audit = audit;
    }

    /** Thrown when the call does not come from the manager's phone. */
    static final class NotFromPhone extends RuntimeException {
    }

    /**
     * Returns only requests still WAITING, oldest first. JoinApprovals drops expired requests
     * before building the list.
     */
    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<ClusterDtos.JoinRequestView> waiting(@AuthenticationPrincipal AuthenticatedUser user,
                                                     HttpServletRequest request) {
        requirePhone(user, request);
        return approvals.waiting();
    }

    @PostMapping("/{id}/approve")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ClusterDtos.JoinRequestView> approve(@PathVariable("id") UUID id,
                                                               @AuthenticationPrincipal AuthenticatedUser user,
                                                               HttpServletRequest request) {
        return decide(id, true, user, request);
    }

    @PostMapping("/{id}/reject")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ClusterDtos.JoinRequestView> reject(@PathVariable("id") UUID id,
                                                              @AuthenticationPrincipal AuthenticatedUser user,
                                                              HttpServletRequest request) {
        return decide(id, false, user, request);
    }

    /**
     * Shared by approve and reject, which differ only in the flag they pass.
     */
    private ResponseEntity<ClusterDtos.JoinRequestView> decide(UUID id, boolean approve, AuthenticatedUser user,
                                                               HttpServletRequest request) {
        // The phone check runs before anything changes, so a refused caller decides nothing and
        // writes no journal entry.
        requirePhone(user, request);
        // The recorded name is the full name, or the username when the full name is null or blank.
        String by = user.fullName() != null && !user.fullName().isBlank() ? user.fullName() : user.username();
        // decide only matches a request still WAITING. A second approve or reject of the same id
        // gets null and answers 404 instead of changing the earlier decision.
        JoinApprovals.Request decided = approvals.decide(id, approve, by);
        if (decided == null) {
            // The request expired or was already decided.
            return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
        }
        // The journal is written only after the decision took effect. The event type follows the
        // approve flag.
        audit.recordServer(
                approve ? AuditEventType.CLUSTER_JOIN_APPROVED : AuditEventType.CLUSTER_JOIN_REJECTED,
                by,
                describe(decided));
        return ResponseEntity.ok(decided.view());
    }

    /**
     * The journal's sentence: which register asked, on which computer, from
     * which address and when.
     */
    static String describe(JoinApprovals.Request r) {
        // Each missing part falls back: a null register name is replaced by a fixed placeholder
        // name, a null machine name drops that clause, and a null address becomes a fixed phrase.
        // The creation time is formatted in the Sofia zone as day.month.year hours:minutes.
        return "„" + (r.registerName == null ? "нова каса" : r.registerName) + "“"
                + (r.machineName == null ? "" : " на компютър " + r.machineName)
                + ", " + (r.address == null ? "през интернет" : r.address)
                + ", поискана " + TIME.format(r.created) + " (от CTRL36 Управител)";
    }

    private static void requirePhone(AuthenticatedUser user, HttpServletRequest request) {
        // All three conditions must hold. The null check on user comes before managerPhone(), so a
        // missing principal is refused instead of failing with a NullPointerException.
        if (!LocalRequests.isLocal(request) || user == null || !user.managerPhone()) {
            throw new NotFromPhone();
        }
    }

    /**
     * Maps NotFromPhone to 403 with a fixed message saying that approval is only possible from the
     * manager's phone.
     */
    @ExceptionHandler(NotFromPhone.class)
    public ResponseEntity<Map<String, String>> notFromPhone() {
        return ResponseEntity.status(HttpStatus.FORBIDDEN)
                .body(Map.of("message",
                        "Нова каса се одобрява само от CTRL36 Управител, свързан с QR кода от касата."));
    }
}
