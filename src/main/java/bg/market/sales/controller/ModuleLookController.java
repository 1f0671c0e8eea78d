/*
 * Lists, reads and saves module looks by forwarding straight to ModuleLookService, and sends every
 * successful body through withSchema. The module name from the path goes on as a plain string and
 * is not checked here. Reads need no role check, while saving needs ADMIN.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.ModuleLookDtos;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.ModuleLookRules;
import bg.market.sales.service.ModuleLookService;

import jakarta.validation.Valid;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The sales module's saved look, under {@code /api/till-layouts/modules/}.
 *
 * <p>Every answer carries a header naming the schema version of the look.
 * Reads are open to any user; only the write is {@code ADMIN}.
 */
@RestController
@RequestMapping("/api/till-layouts/modules")
public class ModuleLookController {

    /** Response header naming the schema version of a look. */
    public static final String SCHEMA_HEADER = "X-Module-Look-Schema";

    private final ModuleLookService service;

    public ModuleLookController(ModuleLookService service) {
        this.service = service;
    }

    @GetMapping
    public ResponseEntity<List<ModuleLookDtos.Summary>> list() {
        // Wrapped in withSchema like the other endpoints, so list, get and save all carry the same
        // header.
        return withSchema(service.list());
    }

    @GetMapping("/{module}")
    public ResponseEntity<ModuleLookDtos.Full> get(@PathVariable("module") String module) {
        return withSchema(service.get(module));
    }

    @PutMapping("/{module}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ModuleLookDtos.Full> save(@PathVariable("module") String module,
                                                    @Valid @RequestBody ModuleLookDtos.SaveRequest request,
                                                    @AuthenticationPrincipal AuthenticatedUser user) {
        // A missing principal gives a null author name instead of a failure here; the module, the
        // validated request and that name all go to the service.
        return withSchema(service.save(module, request, user == null ? null : user.fullName()));
    }

    private static <T> ResponseEntity<T> withSchema(T body) {
        // The header value is always the constant SUPPORTED_SCHEMA, never read from the body, so
        // every answer names the version this server supports, whatever the returned look holds.
        return ResponseEntity.ok()
                .header(SCHEMA_HEADER, String.valueOf(ModuleLookRules.SUPPORTED_SCHEMA))
                .body(body);
    }
}
