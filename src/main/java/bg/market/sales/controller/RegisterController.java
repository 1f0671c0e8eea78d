/*
 * Manages tills and the current pairing code over REST. Till creation, editing and deactivation go
 * to RegisterService, and pairing-code reads and changes go to PairingCodeService. Every change
 * needs ADMIN, while reading tills needs no role of its own. Edits consult SentFields.current()
 * next to the @KeepsUnsent body, which lets pairingLocation tell whether locationId was sent at
 * all. Actor names come from the principal: createdBy gives a trimmed, capped username, while
 * deactivate prefers the full name.
 */
package bg.market.sales.controller;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.dto.PairingCodeResponse;
import bg.market.sales.dto.RegisterCreateRequest;
import bg.market.sales.dto.RegisterResponse;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.PairingCodeService;
import bg.market.sales.service.RegisterService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/registers")
public class RegisterController {

    private final RegisterService registerService;
    private final PairingCodeService pairingCodeService;

    public RegisterController(RegisterService registerService, PairingCodeService pairingCodeService) {
        this.registerService = registerService;
        this.pairingCodeService = pairingCodeService;
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<RegisterResponse> create(@Valid @RequestBody RegisterCreateRequest request) {
        // Answers 201 Created with the new register; the body has passed bean validation first.
        RegisterResponse response = registerService.create(request);
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    @GetMapping("/{id}")
    public RegisterResponse getById(@PathVariable("id") UUID id) {
        return registerService.getById(id);
    }

    /** Edit a till. ADMIN only. */
    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public RegisterResponse update(@PathVariable("id") UUID id,
                                   @KeepsUnsent @Valid @RequestBody RegisterCreateRequest request) {
        // The create request type is reused for edits, and SentFields.current() goes to the
        // service next to it, so the service receives this request's sent-field information
        // together with the body.
        return registerService.update(id, request, SentFields.current());
    }

    @GetMapping
    public List<RegisterResponse> listAll() {
        return registerService.listAll();
    }

    /** The current pairing code. Admin-only. */
    @GetMapping("/pairing-code")
    @PreAuthorize("hasRole('ADMIN')")
    public PairingCodeResponse pairingCode(@AuthenticationPrincipal AuthenticatedUser user) {
        // Both pairing-code endpoints record the caller through createdBy, that is the trimmed
        // username and not the full name.
        return pairingCodeService.current(createdBy(user));
    }

    /** New pairing code. Admin-only. */
    @PostMapping("/pairing-code/regenerate")
    @PreAuthorize("hasRole('ADMIN')")
    public PairingCodeResponse regeneratePairingCode(@AuthenticationPrincipal AuthenticatedUser user) {
        return pairingCodeService.regenerate(createdBy(user));
    }

    /** The location attached to the pairing code. */
    public record PairingLocationRequest(java.util.UUID locationId) {}

    @PutMapping("/pairing-code/location")
    @PreAuthorize("hasRole('ADMIN')")
    public PairingCodeResponse pairingLocation(@KeepsUnsent @RequestBody PairingLocationRequest body,
                                               @AuthenticationPrincipal AuthenticatedUser user) {
        String by = createdBy(user);
        // The location changes only when a body exists and SentFields reports locationId as sent.
        // A body whose locationId is explicitly null therefore passes null to setLocation. A body
        // without that key just returns the current code.
        if (body != null && SentFields.sent(SentFields.current(), "locationId")) return pairingCodeService.setLocation(body.locationId(), by);
        return pairingCodeService.current(by);
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deactivate(@PathVariable("id") UUID id,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        // The actor falls back from the full name to the username and is null only without a
        // principal; unlike createdBy, no trimming or length cap applies here.
        registerService.deactivate(id, user == null ? null : user.fullName() != null ? user.fullName() : user.username());
        return ResponseEntity.noContent().build();
    }

    /** The username, trimmed and capped at 128 characters. */
    static String createdBy(AuthenticatedUser user) {
        // A null user or username gives null; a username of only spaces trims to an empty string,
        // not null.
        if (user == null || user.username() == null) return null;
        String u = user.username().trim();
        // Example: a 130-character username keeps its first 128 characters; anything of 128 or
        // fewer passes through unchanged.
        return u.length() <= 128 ? u : u.substring(0, 128);
    }
}
