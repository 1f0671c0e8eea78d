/*
 * Exposes the HACCP records over REST under /api/haccp and hands each request to one of four
 * services, returning their results as they come back. The class-level rule lets ADMIN and
 * WAREHOUSE callers read, and each changing endpoint adds an ADMIN-only rule on top. Saves of the
 * profile, editions, rooms, equipment and cold units are each followed by invalidating the journal
 * check. The acting user's full name goes to the services as the author of each change. isManager
 * tells some reading endpoints whether the caller is an administrator.
 */
package bg.market.sales.haccp;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.security.UserRole;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpStatus;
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
 * The HACCP screen and its API. Administrators and warehouse staff may read;
 * changes require the ADMIN role.
 */
@RestController
@RequestMapping("/api/haccp")
@PreAuthorize("hasAnyRole('ADMIN','WAREHOUSE')")
public class HaccpController {

    /**
     * Holds most HACCP records: the profile, editions, people, rooms, equipment, cold units,
     * products, hazard rows, the food-group map and suppliers.
     */
    private final HaccpService service;
    /**
     * Runs the journal check and holds its cached result; the save endpoints that feed the check
     * call invalidate on it once their save has returned.
     */
    private final HaccpJournalCheckService journalCheck;
    /**
     * Attaches signed declarations to editions.
     */
    private final HaccpDeclarations declarations;
    /**
     * Lists, stores, serves and deletes uploaded HACCP documents.
     */
    private final HaccpDocumentService documents;

    /**
     * All four collaborators arrive through the constructor, so each field is final and set once.
     */
    public HaccpController(
            HaccpService service,
            HaccpJournalCheckService journalCheck,
            HaccpDeclarations declarations,
            HaccpDocumentService documents) {
        this.service = service;
        this.journalCheck = journalCheck;
        this.declarations = declarations;
        this.documents = documents;
    }

    @GetMapping
    public HaccpDtos.SystemResponse system(@AuthenticationPrincipal AuthenticatedUser user) {
        // The service receives only whether the caller is an ADMIN, never the user itself;
        // WAREHOUSE callers and a missing principal both yield false.
        return service.system(isManager(user));
    }

    @GetMapping("/profile")
    public HaccpDtos.ProfileResponse profile() {
        return service.profile();
    }

    @PutMapping("/profile")
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.ProfileResponse saveProfile(
            @RequestBody HaccpDtos.ProfileRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Saving the profile invalidates the cached journal check.
        HaccpDtos.ProfileResponse saved =
                service.saveProfile(request == null ? null : request.answers(), nameOf(user));
        // Runs only after the save returns, so a save that throws leaves the cached check
        // untouched.
        journalCheck.invalidate();
        return saved;
    }

    /**
     * Checks the journal set against the shop's business lines; pass
     * {@code fresh=true} to force a new check.
     */
    @GetMapping("/journal-check")
    public HaccpDtos.JournalCheckResponse journalCheck(
            @RequestParam(name = "fresh", defaultValue = "false") boolean fresh) {
        // With the default false the service may answer from its cache, which the save endpoints
        // clear through invalidate.
        return journalCheck.check(fresh);
    }

    /** Status of the journal check. */
    @GetMapping("/journal-check/status")
    public HaccpDtos.JournalCheckStatus journalCheckStatus() {
        return journalCheck.status();
    }

    @PostMapping("/journal-check/fix")
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.JournalFixResponse fixJournals(@RequestBody HaccpDtos.JournalFixRequest request) {
        // A missing body becomes a null fix id, which is passed on to the service unchanged.
        return journalCheck.fix(request == null ? null : request.fixId());
    }

    @GetMapping("/editions")
    public List<HaccpDtos.EditionResponse> editions() {
        return service.editions();
    }

    @PostMapping("/editions")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<HaccpDtos.EditionResponse> approve(
            @RequestBody HaccpDtos.EditionRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The check is invalidated after the approval returns and before the response is built;
        // the response itself carries 201 Created.
        HaccpDtos.EditionResponse approved = service.approveEdition(request, nameOf(user));
        journalCheck.invalidate();
        return ResponseEntity.status(HttpStatus.CREATED).body(approved);
    }

    /**
     * Attaches the signed HACCP declaration to one edition as a file.
     */
    @PostMapping(value = "/editions/{edition}/declaration", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.EditionResponse declaration(
            @PathVariable("edition") int edition,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "signedAt", required = false)
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate signedAt,
            @AuthenticationPrincipal AuthenticatedUser user) throws IOException {
        // getBytes reads the whole upload into memory, and an IOException from that read
        // propagates to the caller. signedAt is optional; when sent it must be an ISO date in
        // yyyy-MM-dd form, and otherwise null reaches the service. The client's original file name
        // is passed through as given.
        return declarations.attach(edition, file.getOriginalFilename(), file.getBytes(), signedAt, nameOf(user));
    }

    @GetMapping("/documents")
    public List<HaccpDtos.DocumentResponse> documents() {
        return documents.list();
    }

    @PostMapping(value = "/documents", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.DocumentResponse addDocument(
            @RequestParam("file") MultipartFile file,
            @RequestParam("kind") String kind,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam(value = "issuedOn", required = false)
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate issuedOn,
            @RequestParam(value = "validUntil", required = false)
                    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate validUntil,
            @RequestParam(value = "note", required = false) String note,
            @AuthenticationPrincipal AuthenticatedUser user) throws IOException {
        // kind is required, while title, both dates and note may arrive as null; the bytes and
        // original file name come from the multipart part, as in declaration.
        return documents.add(kind, file.getOriginalFilename(), file.getBytes(), title,
                issuedOn, validUntil, note, nameOf(user));
    }

    @GetMapping("/documents/{id}/file")
    public ResponseEntity<byte[]> documentFile(@PathVariable("id") UUID id) {
        // The stored media type and file name set the response headers, so a malformed stored
        // media type makes parseMediaType throw before any body is sent.
        HaccpDocument document = documents.file(id);
        // Served inline rather than as an attachment.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType(document.getMediaType()))
                .header("Content-Disposition", ContentDisposition.inline()
                        .filename(document.getFileName(), StandardCharsets.UTF_8)
                        .build().toString())
                .body(document.getContent());
    }

    @DeleteMapping("/documents/{id}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deleteDocument(@PathVariable("id") UUID id) {
        // Answers 204 No Content with an empty body once the service returns.
        documents.delete(id);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/people")
    public List<HaccpDtos.PersonResponse> people(@AuthenticationPrincipal AuthenticatedUser user) {
        // Passes the same ADMIN flag as system.
        return service.people(isManager(user));
    }

    @PutMapping("/people/{employeeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.PersonResponse savePerson(
            @PathVariable("employeeId") UUID employeeId,
            @KeepsUnsent @RequestBody HaccpDtos.PersonRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Besides the body, the service gets the author name, the ADMIN flag and
        // SentFields.current() for this request, which pairs with the @KeepsUnsent marker on the
        // body.
        return service.savePerson(employeeId, request, nameOf(user), isManager(user), SentFields.current());
    }

    @DeleteMapping("/people/{employeeId}")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<Void> deletePerson(
            @PathVariable("employeeId") UUID employeeId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The author name goes to the service with the id; the reply is 204 with no body.
        service.deletePerson(employeeId, nameOf(user));
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/people/briefings")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.PersonResponse> recordBriefing(
            @RequestBody HaccpDtos.BriefingRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 200 with the person rows the service returns.
        return service.recordBriefing(request, nameOf(user));
    }

    @GetMapping("/rooms")
    public List<HaccpDtos.RoomDto> rooms() {
        return service.rooms();
    }

    @PutMapping("/rooms")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.RoomDto> saveRooms(
            @RequestBody List<HaccpDtos.RoomDto> rooms,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The whole room list is saved in one call, and the journal check is invalidated only
        // after that save returns.
        List<HaccpDtos.RoomDto> saved = service.saveRooms(rooms, nameOf(user));
        journalCheck.invalidate();
        return saved;
    }

    @GetMapping("/equipment")
    public List<HaccpDtos.EquipmentDto> equipment() {
        return service.equipment();
    }

    @PutMapping("/equipment")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.EquipmentDto> saveEquipment(
            @RequestBody List<HaccpDtos.EquipmentDto> equipment,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Same save-then-invalidate order as rooms.
        List<HaccpDtos.EquipmentDto> saved = service.saveEquipment(equipment, nameOf(user));
        journalCheck.invalidate();
        return saved;
    }

    @GetMapping("/cold-units")
    public List<HaccpDtos.ColdUnitDto> coldUnits() {
        return service.coldUnits();
    }

    @PutMapping("/cold-units")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.ColdUnitDto> saveColdUnits(
            @RequestBody List<HaccpDtos.ColdUnitDto> units,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Same save-then-invalidate order as rooms and equipment.
        List<HaccpDtos.ColdUnitDto> saved = service.saveColdUnits(units, nameOf(user));
        journalCheck.invalidate();
        return saved;
    }

    @GetMapping("/products")
    public List<HaccpDtos.ProductDto> products() {
        return service.products();
    }

    @PutMapping("/products")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.ProductDto> saveProducts(
            @RequestBody List<HaccpDtos.ProductDto> products,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Products, like hazard rows and the food-group map below, are saved without invalidating
        // the journal check.
        return service.saveProducts(products, nameOf(user));
    }

    @GetMapping("/hazard-rows")
    public List<HaccpDtos.HazardRowDto> hazardRows() {
        return service.hazardRows();
    }

    @PutMapping("/hazard-rows")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.HazardRowDto> saveHazardRows(
            @RequestBody List<HaccpDtos.HazardRowDto> rows,
            @AuthenticationPrincipal AuthenticatedUser user) {
        return service.saveHazardRows(rows, nameOf(user));
    }

    @GetMapping("/food-group-map")
    public List<HaccpDtos.FoodGroupMapDto> foodGroupMap() {
        return service.foodGroupMap();
    }

    @PutMapping("/food-group-map")
    @PreAuthorize("hasRole('ADMIN')")
    public List<HaccpDtos.FoodGroupMapDto> saveFoodGroupMap(
            @RequestBody List<HaccpDtos.FoodGroupMapDto> map,
            @AuthenticationPrincipal AuthenticatedUser user) {
        return service.saveFoodGroupMap(map, nameOf(user));
    }

    @GetMapping("/suppliers")
    public List<HaccpDtos.SupplierResponse> suppliers() {
        return service.suppliers();
    }

    @PutMapping("/suppliers/{partnerId}")
    @PreAuthorize("hasRole('ADMIN')")
    public HaccpDtos.SupplierResponse saveSupplier(
            @PathVariable("partnerId") UUID partnerId,
            @KeepsUnsent @RequestBody HaccpDtos.SupplierRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Like savePerson, passes SentFields.current() with the @KeepsUnsent body, but sends no
        // ADMIN flag.
        return service.saveSupplier(partnerId, request, nameOf(user), SentFields.current());
    }

    private static boolean isManager(AuthenticatedUser user) {
        // A null principal counts as not a manager; only the ADMIN role yields true, so WAREHOUSE
        // readers get false.
        return user != null && user.role() == UserRole.ADMIN;
    }

    private static String nameOf(AuthenticatedUser user) {
        // A null principal gives a null author name rather than an exception.
        return user == null ? null : user.fullName();
    }
}
