/*
 * Exposes look variants of a till-layout module over REST, taking the module name from the path
 * and handing every call straight to ModuleLookVariantService. Reads need no role of their own,
 * while create, save, rename, delete and activate need ADMIN. Each write passes the acting user's
 * full name, resolved through name, so a missing principal becomes a null actor. Every response,
 * including the bodiless delete, carries SUPPORTED_SCHEMA from ModuleLookRules in the
 * X-Module-Look-Schema header, so clients can tell which schema the data follows.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.ModuleLookVariantDtos;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.ModuleLookRules;
import bg.market.sales.service.ModuleLookVariantService;

import jakarta.validation.Valid;

import java.util.List;
import java.util.UUID;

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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Module-look variants for any module. The module rides in the path so one
 * controller serves them all.
 *
 * <p>Every response carries {@code X-Module-Look-Schema}.
 */
@RestController
@RequestMapping("/api/till-layouts/modules/{module}/variants")
public class ModuleLookVariantController {

    /**
     * The only collaborator; the controller keeps no other state and checks nothing itself beyond
     * bean validation of request bodies.
     */
    private final ModuleLookVariantService service;

    public ModuleLookVariantController(ModuleLookVariantService service) {
        this.service = service;
    }

    @GetMapping
    public ResponseEntity<List<ModuleLookVariantDtos.Summary>> list(@PathVariable("module") String module) {
        // Goes through withSchema, so the list comes back as 200 with the schema header even when
        // it is empty.
        return withSchema(service.list(module));
    }

    @GetMapping("/{id}")
    public ResponseEntity<ModuleLookVariantDtos.Full> get(@PathVariable("module") String module,
                                                          @PathVariable("id") UUID id) {
        return withSchema(service.get(module, id));
    }

    /** New variant, named by the admin. */
    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ModuleLookVariantDtos.Full> create(@PathVariable("module") String module,
                                                             @Valid @RequestBody ModuleLookVariantDtos.CreateRequest request,
                                                             @AuthenticationPrincipal AuthenticatedUser user) {
        // Creation also answers 200 through withSchema, not 201; the body has passed bean
        // validation before the service is called.
        return withSchema(service.create(module, request, name(user)));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ModuleLookVariantDtos.Full> save(@PathVariable("module") String module,
                                                           @PathVariable("id") UUID id,
                                                           @Valid @RequestBody ModuleLookVariantDtos.SaveRequest request,
                                                           @AuthenticationPrincipal AuthenticatedUser user) {
        return withSchema(service.save(module, id, request, name(user)));
    }

    @PutMapping("/{id}/name")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ModuleLookVariantDtos.Full> rename(@PathVariable("module") String module,
                                                             @PathVariable("id") UUID id,
                                                             @Valid @RequestBody ModuleLookVariantDtos.RenameRequest request,
                                                             @AuthenticationPrincipal AuthenticatedUser user) {
        return withSchema(service.rename(module, id, request, name(user)));
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> delete(@PathVariable("module") String module,
                                       @PathVariable("id") UUID id,
                                       @RequestParam(value = "till", required = false) String till,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // The optional till query parameter reaches the service as null when the client leaves it
        // out.
        service.delete(module, id, name(user), till);
        // There is no body here, so withSchema cannot be reused; the header is set by hand and
        // must stay in step with the one in withSchema.
        return ResponseEntity.noContent()
                .header("X-Module-Look-Schema", String.valueOf(ModuleLookRules.SUPPORTED_SCHEMA)).build();
    }

    /**
     * The id stays a plain String here, unlike the UUID ids of the other routes, so it reaches the
     * service without UUID parsing.
     */
    @PostMapping("/{id}/activate")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<ModuleLookVariantDtos.Activated> activate(@PathVariable("module") String module,
                                                                    @PathVariable("id") String id,
                                                                    @Valid @RequestBody ModuleLookVariantDtos.ActivateRequest request,
                                                                    @AuthenticationPrincipal AuthenticatedUser user) {
        return withSchema(service.activate(module, id, request, name(user)));
    }

    /**
     * An absent principal yields a null actor name instead of a NullPointerException.
     */
    private static String name(AuthenticatedUser user) {
        return user == null ? null : user.fullName();
    }

    /**
     * Holds the 200-plus-schema-header shape used by every endpoint except delete; the body is
     * passed through as given, so a null from the service becomes a 200 with no content.
     */
    private static <T> ResponseEntity<T> withSchema(T body) {
        return ResponseEntity.ok()
                .header("X-Module-Look-Schema", String.valueOf(ModuleLookRules.SUPPORTED_SCHEMA)).body(body);
    }
}
