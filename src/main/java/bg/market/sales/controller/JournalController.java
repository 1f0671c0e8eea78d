/*
 * Maps the journal HTTP API onto five services: journals, the archive, the archive scheduler, the
 * HACCP journal check and article lookups for deliveries. The controller keeps no state besides
 * those references and a static ObjectMapper. Creating or updating a journal goes through the
 * journal service first and only then invalidates the journal check. Endpoints that return bytes,
 * the PDFs and attachment downloads, build their own responses: pdf sets the type and an inline
 * file name, and notFound turns a NoSuchElementException from a lookup into a JSON 404.
 */
package bg.market.sales.controller;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.domain.FoodSafetyArchive;
import bg.market.sales.domain.JournalAttachment;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyArchiveResponse;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalAttachmentResponse;
import bg.market.sales.dto.JournalCreateRequest;
import bg.market.sales.dto.JournalEntryRequest;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.dto.JournalUpdateRequest;
import bg.market.sales.dto.PendingJournalCheckResponse;
import bg.market.sales.dto.PestControlFilingRequest;
import bg.market.sales.dto.PestControlFilingResponse;
import bg.market.sales.haccp.HaccpJournalCheckService;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.DeliveryArticles;
import bg.market.sales.service.FoodSafetyArchiveScheduler;
import bg.market.sales.service.FoodSafetyArchiveService;
import bg.market.sales.service.JournalService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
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
 * The BABH journal endpoints: journal definitions, entries, attachments and the
 * daily PDF archive. Creating and changing a journal and generating the archive
 * are ADMIN only.
 */
@RestController
@RequestMapping("/api/journals")
public class JournalController {

    /** Writes the JSON body of a 404 answer for endpoints that return bytes. */
    private static final ObjectMapper ERROR_JSON = new ObjectMapper();

    private final JournalService journalService;
    private final FoodSafetyArchiveService archiveService;
    private final FoodSafetyArchiveScheduler archiveScheduler;
    /**
     * Invalidated after each journal create or update made through this controller.
     */
    private final HaccpJournalCheckService journalCheck;
    /**
     * Resolves the article ids a delivery request needs; called only when there is at least one
     * id.
     */
    private final DeliveryArticles deliveryArticles;

    public JournalController(JournalService journalService, FoodSafetyArchiveService archiveService,
                             FoodSafetyArchiveScheduler archiveScheduler, HaccpJournalCheckService journalCheck,
                             DeliveryArticles deliveryArticles) {
        this.journalService = journalService;
        this.archiveService = archiveService;
        this.archiveScheduler = archiveScheduler;
        this.journalCheck = journalCheck;
        this.deliveryArticles = deliveryArticles;
    }

    /** Creates a journal and invalidates the journal check. */
    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<JournalResponse> create(@Valid @RequestBody JournalCreateRequest request) {
        JournalResponse created = journalService.create(request);
        // Runs only after create has returned; if create throws, the check is not invalidated and
        // no 201 is sent.
        journalCheck.invalidate();
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    /**
     * Updates a journal with the fields the request sent and invalidates the
     * journal check.
     */
    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public JournalResponse update(@PathVariable("id") UUID id,
                                  @KeepsUnsent @Valid @RequestBody JournalUpdateRequest request) {
        // The sent fields are read during the same request whose body was bound with @KeepsUnsent,
        // so they describe this body.
        JournalResponse saved = journalService.update(id, request, SentFields.current());
        journalCheck.invalidate();
        return saved;
    }

    @GetMapping
    public List<JournalResponse> listAll() {
        return journalService.listAll();
    }

    /**
     * The pending journal checks. {@code deliveries} and {@code unfinished} are
     * two names for the same flag; either one set includes them.
     */
    @GetMapping("/pending")
    public List<PendingJournalCheckResponse> getPending(
            @RequestParam(name = "deliveries", defaultValue = "false") boolean deliveries,
            @RequestParam(name = "unfinished", defaultValue = "false") boolean unfinished) {
        // Example: ?unfinished=true with deliveries left out calls getPending(true); with neither
        // parameter given, both default to false and the call gets false.
        return journalService.getPending(deliveries || unfinished);
    }

    /**
     * Files one entry in the journal, stamped with the signed-in user.
     */
    @PostMapping("/{id}/entries")
    public JournalEntryResponse submitEntry(@PathVariable("id") UUID id,
                                            @Valid @RequestBody JournalEntryRequest request,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // The journal id from the path, the request, and the caller's full name and user id all go
        // to the service; this handler needs a resolved principal, unlike the pest-control one,
        // which handles a null user.
        return journalService.submitEntry(id, request, user.fullName(), user.userId());
    }

    /**
     * Completes an open entry of the journal, stamped with the signed-in user.
     */
    @PostMapping("/{id}/entries/{entryId}/complete")
    public JournalEntryResponse completeEntry(@PathVariable("id") UUID id,
                                              @PathVariable("entryId") UUID entryId,
                                              @Valid @RequestBody JournalEntryRequest request,
                                              @AuthenticationPrincipal AuthenticatedUser user) {
        // Both path ids go to the service together with the request and the caller's name and id.
        return journalService.completeEntry(id, entryId, request, user.fullName(), user.userId());
    }

    /**
     * Records an incoming delivery control. The articles it needs are looked up
     * first, and only when there are any.
     */
    @PostMapping("/incoming-control/deliveries")
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public FoodSafetyDtos.DeliveryControlResult recordDelivery(
            @Valid @RequestBody FoodSafetyDtos.DeliveryControlRequest request) {
        // The service first picks which article ids the request needs; an empty list skips
        // deliveryArticles entirely and passes an empty immutable map, so no lookup is made when
        // there is nothing to resolve.
        List<UUID> articles = journalService.articlesToLookUp(request);
        return journalService.recordDelivery(request,
                articles.isEmpty() ? Map.of() : deliveryArticles.of(articles));
    }

    /**
     * Files a pest-control protocol. Without a signed-in user the filing is
     * attributed to AI reading and carries no user id.
     */
    @PostMapping("/pest-control/protocols")
    public PestControlFilingResponse filePestControlProtocol(
            @Valid @RequestBody PestControlFilingRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // With no principal the name is the fixed label and the user id is null, so the service
        // gets either both values from the user or neither.
        return journalService.filePestControlProtocol(request,
                user == null ? "AI четене" : user.fullName(),
                user == null ? null : user.userId());
    }

    @GetMapping("/{id}/suggestions")
    public Map<String, List<String>> suggestions(@PathVariable("id") UUID id) {
        return journalService.suggestions(id);
    }

    /**
     * The entries taken — one day when {@code date} is given, otherwise the range
     * between {@code from} and {@code to}.
     */
    @GetMapping("/entries")
    public List<JournalEntryResponse> entries(
            @RequestParam(value = "date", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "journalId", required = false) UUID journalId,
            @RequestParam(value = "kind", required = false) JournalKind kind) {
        // date wins over the range: ?date=D&from=A&to=B queries D to D and ignores A and B.
        if (date != null) {
            return journalService.entries(date, date, journalId, kind);
        }
        // Without date, from and to go through as given and are null when absent; journalId and
        // kind are optional filters in both branches.
        return journalService.entries(from, to, journalId, kind);
    }

    /**
     * The status of a day, with its archived versions. {@code date} defaults to today.
     */
    @GetMapping("/day")
    public FoodSafetyDtos.DayStatus day(
            @RequestParam(value = "date", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date) {
        // The default day comes from journalService.today(), not from a clock read in this class.
        LocalDate day = date == null ? journalService.today() : date;
        // The same day value drives both the status and the archive-version lookup, so the two
        // always refer to one day.
        return journalService.day(day, archiveService.versionsOf(day));
    }

    // ===== The BABH archive =====

    /**
     * A preview PDF of the day's journals, rendered on request by the archive service.
     */
    @GetMapping(value = "/day/{date}/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public ResponseEntity<byte[]> dayPdf(
            @PathVariable("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The preview is rendered under the caller's full name, and the file is named
        // dnevnici-babh-yyyy-MM-dd-pregled.pdf using the ISO form of the path date.
        byte[] pdf = archiveService.preview(date, user.fullName());
        return pdf(pdf, "dnevnici-babh-" + date + "-pregled.pdf");
    }

    // ===== Attachments =====

    @PostMapping(value = "/{id}/attachments", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public JournalAttachmentResponse upload(@PathVariable("id") UUID id,
                                            @RequestParam("file") MultipartFile file,
                                            @RequestParam(value = "entryId", required = false) UUID entryId,
                                            @RequestParam(value = "title", required = false) String title,
                                            @RequestParam(value = "validUntil", required = false)
                                            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate validUntil,
                                            @AuthenticationPrincipal AuthenticatedUser user) throws IOException {
        // The whole upload is read into memory with getBytes(); entryId, title and validUntil are
        // optional and reach the service as null when left out, and an IOException from reading
        // leaves the method.
        return journalService.addAttachment(id, entryId, file.getOriginalFilename(), file.getBytes(),
                title, validUntil, user.fullName());
    }

    @GetMapping("/{id}/attachments")
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public List<JournalAttachmentResponse> attachments(@PathVariable("id") UUID id) {
        // Lists the attachments of one journal, returned exactly as the service gives them.
        return journalService.attachments(id);
    }

    @GetMapping("/attachments/{attachmentId}")
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public ResponseEntity<byte[]> download(@PathVariable("attachmentId") UUID attachmentId) {
        // Declared before the try so it is still in scope for the response built after the catch.
        JournalAttachment attachment;
        try {
            // Only NoSuchElementException becomes a 404; any other exception from the lookup
            // propagates unchanged.
            attachment = journalService.attachment(attachmentId);
        } catch (java.util.NoSuchElementException notHere) {
            // An unknown id is a 404, not a server fault.
            return notFound(notHere.getMessage());
        }
        // The stored media type string is parsed for Content-Type, and Spring throws if it is not
        // a valid type; the file name is encoded as UTF-8 so non-ASCII names such as Cyrillic ones
        // survive in the header.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(attachment.getMediaType()))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.inline().filename(attachment.getFileName(), StandardCharsets.UTF_8)
                                .build().toString())
                .body(attachment.getContent());
    }

    // ===== The BABH archive =====

    @GetMapping("/archive")
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public List<FoodSafetyArchiveResponse> archive(
            @RequestParam(value = "from", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        return archiveService.list(from, to);
    }

    @GetMapping(value = "/archive/{id}/pdf", produces = MediaType.APPLICATION_PDF_VALUE)
    @PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
    public ResponseEntity<byte[]> archivePdf(@PathVariable("id") UUID id) {
        FoodSafetyArchive archive;
        try {
            // Uses the same lookup-to-404 pattern as download, then serves the stored PDF under
            // the stored file name.
            archive = archiveService.find(id);
        } catch (java.util.NoSuchElementException notHere) {
            return notFound(notHere.getMessage());
        }
        return pdf(archive.getPdf(), archive.getFileName());
    }

    /**
     * Archives one day now. ADMIN only.
     */
    @PostMapping("/archive/{date}/generate")
    @PreAuthorize("hasRole('ADMIN')")
    public FoodSafetyDtos.ArchiveResult generate(
            @PathVariable("date") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Delegates to the scheduler's archiveNow with the path date and the admin's full name,
        // rather than calling the archive service directly.
        return archiveScheduler.archiveNow(date, user.fullName());
    }

    /**
     * A missing row answers 404 with a JSON body holding the time and the message.
     */
    private static ResponseEntity<byte[]> notFound(String message) {
        // A LinkedHashMap keeps timestamp before message in the JSON output; the timestamp is
        // Instant.toString(), an ISO-8601 UTC value.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timestamp", Instant.now().toString());
        body.put("message", message);
        try {
            // The JSON is serialised to bytes here because the handlers return
            // ResponseEntity<byte[]>, and the Content-Type is set to JSON explicitly so the body
            // is not taken for a PDF.
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(ERROR_JSON.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            // Not reachable for a Map this shape; fail loudly if it ever is.
            throw new IllegalStateException("The error body could not be written", e);
        }
    }

    /**
     * Shared by both PDF endpoints: 200 with application/pdf and an inline Content-Disposition, so
     * a browser can show the file instead of saving it, with the name UTF-8 encoded.
     */
    private static ResponseEntity<byte[]> pdf(byte[] content, String fileName) {
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                        ContentDisposition.inline().filename(fileName, StandardCharsets.UTF_8)
                                .build().toString())
                .body(content);
    }
}
