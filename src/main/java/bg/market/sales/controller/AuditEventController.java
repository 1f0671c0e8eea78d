/*
 * Exposes the audit area over HTTP: recording an event, listing events, per-operator summaries,
 * control signals and the control settings. Each handler checks the role, binds its query
 * parameters or body and forwards to one of four services; the controller holds no state beyond
 * those references. Every read and the settings write need ADMIN, while recording an event is open
 * to any signed-in user, whose full name is passed along with the event.
 */
package bg.market.sales.controller;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.dto.AuditEventResponse;
import bg.market.sales.dto.ControlSettingsDto;
import bg.market.sales.dto.ControlSignalResponse;
import bg.market.sales.dto.OperatorSummaryResponse;
import bg.market.sales.dto.RecordAuditEventRequest;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.AuditEventService;
import bg.market.sales.service.ControlSettingsService;
import bg.market.sales.service.ControlSignalService;
import bg.market.sales.service.OperatorSummaryService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/audit-events")
public class AuditEventController {

    private final AuditEventService auditEventService;
    private final OperatorSummaryService operatorSummaryService;
    private final ControlSignalService controlSignalService;
    private final ControlSettingsService controlSettingsService;

    public AuditEventController(AuditEventService auditEventService,
                                OperatorSummaryService operatorSummaryService,
                                ControlSignalService controlSignalService,
                                ControlSettingsService controlSettingsService) {
        this.auditEventService = auditEventService;
        this.operatorSummaryService = operatorSummaryService;
        this.controlSignalService = controlSignalService;
        this.controlSettingsService = controlSettingsService;
    }

    @GetMapping("/settings")
    @PreAuthorize("hasRole('ADMIN')")
    public ControlSettingsDto settings() {
        // Returns the settings exactly as the service supplies them, with no mapping here.
        return controlSettingsService.get();
    }

    /**
     * Saves the settings, passing along which fields the request actually sent.
     */
    @PutMapping("/settings")
    @PreAuthorize("hasRole('ADMIN')")
    public ControlSettingsDto saveSettings(@KeepsUnsent @Valid @RequestBody ControlSettingsDto settings,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // The set of sent fields is read here, while this request is being handled, after the body
        // marked @KeepsUnsent has been bound; it is passed with the settings and the admin's full
        // name.
        return controlSettingsService.save(settings, user.fullName(), SentFields.current());
    }

    @GetMapping("/signals")
    @PreAuthorize("hasRole('ADMIN')")
    public List<ControlSignalResponse> signals(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // All three filters are optional and reach the service as null when left out; from and to
        // are bound as ISO dates (yyyy-MM-dd).
        return controlSignalService.signals(from, to, locationId);
    }

    @GetMapping("/operators")
    @PreAuthorize("hasRole('ADMIN')")
    public List<OperatorSummaryResponse> operators(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // Takes the same optional from, to and locationId filters as the signals endpoint and
        // passes them on unchanged.
        return operatorSummaryService.summarise(from, to, locationId);
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<AuditEventResponse> record(@Valid @RequestBody RecordAuditEventRequest request,
                                                     @AuthenticationPrincipal AuthenticatedUser user) {
        // The event is recorded under the caller's full name and answered with 201 Created rather
        // than 200, carrying the stored event.
        return ResponseEntity.status(HttpStatus.CREATED).body(auditEventService.record(request, user.fullName()));
    }

    @GetMapping
    @PreAuthorize("hasRole('ADMIN')")
    public List<AuditEventResponse> list(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "types", required = false) String types,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // types arrives as one raw query string and is handed over as is; any splitting or parsing
        // happens in the service.
        return auditEventService.list(from, to, types, locationId);
    }
}
