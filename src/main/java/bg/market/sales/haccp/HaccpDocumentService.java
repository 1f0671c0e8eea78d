package bg.market.sales.haccp;

import bg.market.sales.domain.JournalAttachment;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.JournalAttachmentResponse;
import bg.market.sales.haccp.HaccpDtos.DocumentFact;
import bg.market.sales.haccp.HaccpDtos.DocumentResponse;
import bg.market.sales.repository.JournalAttachmentRepository;
import bg.market.sales.repository.JournalRepository;
import bg.market.sales.service.JournalService;

import java.time.Clock;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The HACCP file store - the papers kept alongside the journals. Each is a
 * file the merchant uploads, optionally with the date it was issued and the
 * date it is valid until.
 *
 * <p>Files of most kinds are stored here as {@link HaccpDocument} rows keyed
 * by kind and content hash. A pest contract goes into the pest-control
 * journal when one exists, and the listing also includes the unattached
 * files of the pest and waste journals.
 */
@Service
public class HaccpDocumentService {

    /** The document kinds accepted by {@link #add}. */
    public static final Set<String> KINDS = Set.of(
            "REGISTRATION", "PEST", "ABP", "WASTE",
            "USED_OIL", "SEPTIC", "WATER_SUPPLY", "WATER_TEST",
            "LABORATORY", "OCCUPATIONAL_MEDICINE", "PRESCRIPTION",
            "SUPPLIER_CERTIFICATE", "PACKAGING", "PREMISES");

    /** Kinds reported for files that live in journals. */
    static final String PEST = "PEST";
    /**
     * Files of the waste template journal are listed under this kind, not under WASTE. PEST is
     * used for files of the pest-control journal.
     */
    static final String ABP = "ABP";

    /** Source markers: stored here or in a journal. */
    static final String HACCP = "HACCP";
    static final String JOURNAL = "JOURNAL";

    /**
     * Returned as the response message when the uploaded bytes are already stored. ALREADY is used
     * when neither date was sent, and ALREADY_DATED when at least one was.
     */
    static final String ALREADY =
            "Този файл вече е прикачен.";
    static final String ALREADY_DATED =
            "Този файл вече е прикачен - датата е обновена.";

    /** Format of the issue date appended to a signed contract's title. */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** The waste template journal, addressed by its template id. */
    static final UUID WASTE_JOURNAL = HaccpIds.templateJournal("WASTE");

    private final HaccpDocumentRepository documents;
    private final JournalService journals;
    private final JournalRepository journalRows;
    private final JournalAttachmentRepository attachments;
    private final Clock clock;

    /**
     * Spring uses this constructor, with a clock in the HaccpService.SOFIA zone. The
     * package-private one below takes any clock, so upload times can be fixed.
     */
    @Autowired
    public HaccpDocumentService(HaccpDocumentRepository documents, JournalService journals,
                                JournalRepository journalRows, JournalAttachmentRepository attachments) {
        this(documents, journals, journalRows, attachments, Clock.system(HaccpService.SOFIA));
    }

    HaccpDocumentService(HaccpDocumentRepository documents, JournalService journals,
                         JournalRepository journalRows, JournalAttachmentRepository attachments,
                         Clock clock) {
        this.documents = documents;
        this.journals = journals;
        this.journalRows = journalRows;
        this.attachments = attachments;
        this.clock = clock;
    }

    /** Meta and dates only - never a file's bytes. */
    @Transactional(readOnly = true)
    public List<DocumentResponse> list() {
        List<DocumentResponse> out = new ArrayList<>();
        // Stored rows come first, then pest-journal files, then waste-journal files. Nothing here
        // sorts the combined list.
        for (HaccpDocumentMeta d : documents.findMeta()) {
            out.add(new DocumentResponse(d.id(), d.kind(), d.title(), d.fileName(),
                    d.mediaType(), d.sizeBytes(), d.issuedOn(), d.validUntil(), d.note(),
                    d.uploadedAt(), d.uploadedBy(), HACCP, null, d.sha256(), null));
        }
        // The contract files kept in the pest and waste journals.
        UUID pest = pestJournal();
        // Each journal is listed only when it exists, so a shop without either still gets its
        // stored rows.
        if (pest != null) journalFiles(out, pest, PEST);
        if (journalRows.existsById(WASTE_JOURNAL)) journalFiles(out, WASTE_JOURNAL, ABP);
        return out;
    }

    /** Kind and validity of every listed document. */
    @Transactional(readOnly = true)
    public List<DocumentFact> facts() {
        // Built from list(), so journal files count too. validUntil is null for any document sent
        // without one.
        return list().stream().map(d -> new DocumentFact(d.kind(), d.validUntil())).toList();
    }

    /** Adds the journal's files that belong to no entry. */
    private void journalFiles(List<DocumentResponse> out, UUID journalId, String kind) {
        for (JournalAttachmentResponse f : journals.attachments(journalId)) {
            // Files attached to an entry belong to that entry and stay out of the document list.
            if (f.entryId() == null) {
                out.add(fromJournal(f, kind, null, null));
            }
        }
    }

    /** A journal attachment in the document list's shape. */
    private static DocumentResponse fromJournal(JournalAttachmentResponse f, String kind,
                                                LocalDate issuedOn, String message) {
        return new DocumentResponse(f.id(), kind, f.title(), f.fileName(), f.mediaType(),
                f.sizeBytes(), issuedOn, f.validUntil(), null, f.uploadedAt(), f.uploadedBy(),
                JOURNAL, f.journalId(), f.sha256(), message);
    }

    /** The first pest-control journal, or null when there is none. */
    private UUID pestJournal() {
        // With several pest-control journals, whichever id the repository returns first is used,
        // both for listing and for filing contracts.
        List<UUID> ids = journalRows.findIdsByKind(JournalKind.PEST_CONTROL);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Files a document under its kind. Both dates are optional.
     *
     * <p>A file that is already there is not stored again: its title, dates
     * and note are updated with what was sent, and the response carries a
     * message saying so. A pest contract goes into the pest-control journal
     * when one exists.
     */
    @Transactional
    public DocumentResponse add(String kind, String fileName, byte[] bytes, String title,
                                LocalDate issuedOn, LocalDate validUntil, String note, String by) {
        // A null kind becomes an empty string, which matches no kind, so it is rejected like any
        // unknown kind. Locale.ROOT keeps the upper-casing independent of the server's locale.
        String k = kind == null ? "" : kind.trim().toUpperCase(Locale.ROOT);
        if (!KINDS.contains(k)) {
            throw new IllegalArgumentException("Непознат вид документ: " + kind);
        }
        // Validated before hashing or any lookup, so an empty, oversized or unsupported file
        // reaches neither store.
        check(bytes);
        String sha = JournalService.sha256(bytes);

        // A pest contract belongs to the pest-control journal when there is one.
        if (PEST.equals(k)) {
            UUID pest = pestJournal();
            // This path returns before the HACCP table is touched, and the note is not passed on.
            if (pest != null) return pestContract(pest, fileName, bytes, sha, clip(title, 255),
                    issuedOn, validUntil, by);
        }

        // The real Content-Type by magic bytes - see JournalService.mediaTypeOf.
        String mediaType = JournalService.mediaTypeOf(bytes);
        // The id is derived from kind and hash, so the same bytes under the same kind always land
        // on one row. The same file under another kind becomes a separate row.
        UUID id = HaccpIds.document(k, sha);
        HaccpDocument d = documents.findById(id).orElse(null);
        String message = null;
        // File name, size, media type and uploader are set only on the first upload. A repeat
        // keeps the originals.
        if (d == null) {
            d = HaccpDocument.builder()
                    .id(id).kind(k).sha256(sha).mediaType(mediaType).sizeBytes(bytes.length)
                    .content(bytes).fileName(name(fileName, mediaType))
                    .uploadedAt(clock.instant()).uploadedBy(by)
                    .build();
        } else {
            // The same file again: only a missing or damaged copy is replaced.
            if (!JournalService.arrived(d.getContent(), d.getSha256())) d.setContent(bytes);
            message = issuedOn == null && validUntil == null ? ALREADY : ALREADY_DATED;
        }
        // Only the fields that were sent are overwritten.
        if (clip(title, 255) != null) d.setTitle(clip(title, 255));
        if (issuedOn != null) d.setIssuedOn(issuedOn);
        if (validUntil != null) d.setValidUntil(validUntil);
        if (clip(note, 1000) != null) d.setNote(clip(note, 1000));
        d = documents.save(d);
        return new DocumentResponse(
                d.getId(), d.getKind(), d.getTitle(), d.getFileName(), d.getMediaType(),
                d.getSizeBytes(), d.getIssuedOn(), d.getValidUntil(), d.getNote(),
                d.getUploadedAt(), d.getUploadedBy(), HACCP, null, d.getSha256(), message);
    }

    /** Files a pest contract in the pest-control journal. A file already there
     * (same sha256, no entry) is not added again; only its title and validity
     * are updated. */
    private DocumentResponse pestContract(UUID pest, String fileName, byte[] bytes, String sha,
                                          String title, LocalDate issuedOn, LocalDate validUntil,
                                          String by) {
        // Only files without an entry are compared, and the hash comparison ignores case. The
        // first match wins.
        JournalAttachmentResponse before = journals.attachments(pest).stream()
                .filter(a -> a.entryId() == null && sha.equalsIgnoreCase(a.sha256()))
                .findFirst().orElse(null);
        if (before == null) {
            var f = journals.addAttachment(pest, null, fileName, bytes,
                    signedTail(title, issuedOn), validUntil, by);
            return fromJournal(f, PEST, issuedOn, null);
        }
        // Re-read as an entity so the title and validity can be changed. This fails if the file
        // vanished after the listing.
        JournalAttachment row = attachments.findById(before.id()).orElseThrow(() ->
                new java.util.NoSuchElementException("Файлът не е намерен: " + before.id()));
        // Without a new title, the stored title gets the date tail. When both title and issuedOn
        // are null, the stored title stays as it is.
        String newTitle = signedTail(title != null ? title : row.getTitle(), issuedOn);
        if (newTitle != null) row.setTitle(newTitle);
        if (validUntil != null) row.setValidUntil(validUntil);
        attachments.save(row);
        // Built from the saved row, so the response shows the stored title and validity.
        JournalAttachmentResponse now = new JournalAttachmentResponse(before.id(), pest, null,
                before.fileName(), before.mediaType(), before.sizeBytes(), before.sha256(),
                row.getTitle(), row.getValidUntil(), before.uploadedAt(), before.uploadedBy());
        // Journal attachments hold no issue date, so issuedOn is only echoed in the response and
        // kept inside the title.
        return fromJournal(now, PEST, issuedOn, issuedOn == null && validUntil == null
                ? ALREADY : ALREADY_DATED);
    }

    /** "Договор за ДДД" becomes "Договор за ДДД от 10.07.2026"; a title that
     * already contains the date is kept as it is. */
    static String signedTail(String title, LocalDate issuedOn) {
        // Without an issue date the title is returned untouched: not trimmed, clipped or
        // defaulted.
        if (issuedOn == null) return title;
        // 10 July 2026 is formatted as "10.07.2026".
        String day = DAY.format(issuedOn);
        String base = title == null || title.isBlank() ? "Договор за ДДД" : title.trim();
        // The contains check keeps a second call from appending the date twice. The " от " plus
        // date tail is 14 chars, so a 250-char base gives 264 chars and is clipped to 255, cutting
        // into the date.
        return base.contains(day) ? clip(base, 255) : clip(base + " от " + day, 255);
    }

    /** The stored copy, for download. */
    @Transactional(readOnly = true)
    public HaccpDocument file(UUID id) {
        // Only stored rows are found here; ids of journal files returned by list() are not.
        HaccpDocument d = documents.findById(id).orElseThrow(() ->
                new java.util.NoSuchElementException("Документът не е намерен: " + id));
        // The row may exist before its bytes have arrived here.
        if (!JournalService.arrived(d.getContent(), d.getSha256())) {
            throw new java.util.NoSuchElementException("Файлът още не е пристигнал на тази каса.");
        }
        return d;
    }

    @Transactional
    public void delete(UUID id) {
        // Deletes only stored rows. A journal file from the list cannot be removed here and raises
        // NoSuchElementException.
        HaccpDocument d = documents.findById(id).orElseThrow(() ->
                new java.util.NoSuchElementException("Документът не е намерен: " + id));
        documents.delete(d);
    }

    private static void check(byte[] bytes) {
        if (bytes == null || bytes.length == 0) throw new IllegalArgumentException("Файлът е празен.");
        if (bytes.length > JournalService.MAX_ATTACHMENT_BYTES) {
            throw new IllegalArgumentException("Файлът е над 15 MB.");
        }
        // This also guarantees a non-null media type for name(), whose switch would throw on null.
        if (JournalService.mediaTypeOf(bytes) == null) {
            throw new IllegalArgumentException("Приемат се PDF, JPG и PNG файлове.");
        }
    }

    /** The submitted name if there is one, else a default name with the
     * extension of the media type; long names keep their last 255 chars. */
    private static String name(String fileName, String mediaType) {
        String chosen;
        if (fileName != null && !fileName.isBlank()) {
            chosen = fileName.trim();
        } else {
            String extension = switch (mediaType) {
                case "application/pdf" -> ".pdf";
                case "image/png" -> ".png";
                // Every type other than PDF and PNG gets ".jpg".
                default -> ".jpg";
            };
            chosen = "dokument" + extension;
        }
        // Keeping the tail keeps the extension. A 300-char name keeps its last 255 chars, from
        // index 45.
        return chosen.length() > 255 ? chosen.substring(chosen.length() - 255) : chosen;
    }

    private static String clip(String text, int max) {
        // Callers treat blank as "not sent" and then leave the stored value alone. The text is
        // trimmed before its length is measured, and the first max chars are kept.
        if (text == null || text.isBlank()) return null;
        String t = text.trim();
        return t.length() > max ? t.substring(0, max) : t;
    }
}
