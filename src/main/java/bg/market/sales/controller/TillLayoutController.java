/*
 * Serves till layouts and the images placed on them under /api/till-layouts. Image uploads reach
 * TillLayoutAssetService as raw bytes, and an image is served back by id with its stored media
 * type and a year-long public, immutable cache header. Layouts are listed as summaries, read in
 * full, saved and deleted through TillLayoutService. Every write passes the caller's full name, or
 * null when there is no principal, and save also passes SentFields.current() alongside its
 * @KeepsUnsent body.
 */
package bg.market.sales.controller;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.domain.TillLayoutAsset;
import bg.market.sales.dto.TillLayoutDtos;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.TillLayoutAssetService;
import bg.market.sales.service.TillLayoutService;

import jakarta.validation.Valid;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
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
import org.springframework.web.multipart.MultipartFile;

/**
 * The store's till layouts and the images placed on them.
 *
 * Writes are ADMIN only.
 */
@RestController
@RequestMapping("/api/till-layouts")
public class TillLayoutController {

    /**
     * Handles layouts; the assets field below handles uploaded images.
     */
    private final TillLayoutService service;
    private final TillLayoutAssetService assets;

    public TillLayoutController(TillLayoutService service, TillLayoutAssetService assets) {
        this.service = service;
        this.assets = assets;
    }

    /** Uploads one image for use on a till layout. */
    @PostMapping(value = "/assets", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public TillLayoutDtos.Asset uploadAsset(@RequestParam("file") MultipartFile file,
                                            @AuthenticationPrincipal AuthenticatedUser user) throws IOException {
        // getBytes reads the whole upload into memory before handing it on, and a missing
        // principal passes a null author instead of failing.
        return assets.upload(file.getBytes(), user == null ? null : user.fullName());
    }

    @GetMapping("/assets/{id}")
    public ResponseEntity<byte[]> asset(@PathVariable("id") UUID id) {
        // The asset is fetched before the response is built, so a lookup failure from the service
        // ends the request before any headers are set.
        TillLayoutAsset asset = assets.get(id);
        // parseMediaType uses the stored media type string, and a malformed value makes Spring
        // throw here instead of sending a wrong content type.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(asset.getMediaType()))
                // An asset's bytes never change under its id, so it may be cached for good.
                .cacheControl(CacheControl.maxAge(365, TimeUnit.DAYS).cachePublic().immutable())
                .body(asset.getContent());
    }

    /** Summaries of the layouts, without their content. */
    @GetMapping
    public List<TillLayoutDtos.Summary> list() {
        // Only summaries are returned here; the full content needs the per-id endpoint.
        return service.list();
    }

    @GetMapping("/{id}")
    public TillLayoutDtos.Full get(@PathVariable("id") UUID id) {
        return service.get(id);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public TillLayoutDtos.Full save(@PathVariable("id") UUID id,
                                    @KeepsUnsent @Valid @RequestBody TillLayoutDtos.SaveRequest request,
                                    @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is bound with @KeepsUnsent and SentFields.current() is read for this same
        // request, so the service receives both together; the author is null when there is no
        // principal.
        return service.save(id, request, user == null ? null : user.fullName(), SentFields.current());
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public TillLayoutDtos.Summary delete(@PathVariable("id") UUID id,
                                         @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers with the Summary the service returns for the deleted id, again with a null
        // author when there is no principal.
        return service.delete(id, user == null ? null : user.fullName());
    }
}
