/*
 * Renders a day's food-safety journals as a PDF and keeps each rendering as a numbered archive
 * version. archiveDay asks JournalService for the day's content and hashes its fingerprint
 * together with whether the day is over. It compares that hash with the newest stored version and
 * only on a difference renders the PDF through document() and saves a new FoodSafetyArchive.
 * preview renders the same document without storing it, while list, versionsOf and find read
 * stored archives. document() turns each journal into PDF sections, using owner-form layouts or a
 * plain table depending on the printing mode derived from the optional HACCP repositories.
 */
package bg.market.sales.service;

import bg.market.sales.domain.FoodSafetyArchive;
import bg.market.sales.dto.FoodSafetyArchiveResponse;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalAttachmentResponse;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.haccp.HaccpEditionRepository;
import bg.market.sales.haccp.HaccpOwnerForms;
import bg.market.sales.haccp.HaccpProfile;
import bg.market.sales.haccp.HaccpProfileRepository;
import bg.market.sales.pdf.CompanyHeader;
import bg.market.sales.pdf.FoodSafetyDocument;
import bg.market.sales.pdf.FoodSafetyPdfGenerator;
import bg.market.sales.repository.FoodSafetyArchiveRepository;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Daily archive of the food-safety journals.
 *
 * <p>A day is archived as a PDF, idempotently: the content fingerprint is compared with the
 * latest version of that date, and a new version is produced only if it changed.
 */
@Service
public class FoodSafetyArchiveService {

    /** Above this many columns, a journal's values collapse into a single column. */
    static final int MAX_COLUMNS = 8;

    /** Message when an archive's PDF has not yet arrived on this till. */
    public static final String NOT_ARRIVED = "Архивът още не е пристигнал на тази каса.";

    /**
     * Why an archive was produced; the enum name is stored in the archive's reason column, and the
     * text is printed in the document after "повод: ".
     */
    public enum Reason {
        SHIFT_CLOSE("приключване на смяна"),
        NIGHTLY("нощно архивиране"),
        STARTUP("архивиране при стартиране"),
        MANUAL("ръчно архивиране");

        private final String text;

        Reason(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }

    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    private static final Locale BULGARIAN = Locale.forLanguageTag("bg-BG");

    private final JournalService journalService;
    private final FoodSafetyArchiveRepository archiveRepository;
    private final FoodSafetyPdfGenerator pdfGenerator;
    private final CompanyHeader companyHeader;
    // Optional - null with the four-argument constructor, which prints no owner forms.
    private final HaccpEditionRepository editions;
    private final HaccpProfileRepository profiles;

    public FoodSafetyArchiveService(
            JournalService journalService,
            FoodSafetyArchiveRepository archiveRepository,
            FoodSafetyPdfGenerator pdfGenerator,
            CompanyHeader companyHeader) {
        this(journalService, archiveRepository, pdfGenerator, companyHeader, null, null);
    }

    /**
     * Spring injects through this constructor; the four-argument one delegates here with both
     * HACCP repositories null.
     */
    @Autowired
    public FoodSafetyArchiveService(
            JournalService journalService,
            FoodSafetyArchiveRepository archiveRepository,
            FoodSafetyPdfGenerator pdfGenerator,
            CompanyHeader companyHeader,
            HaccpEditionRepository editions,
            HaccpProfileRepository profiles) {
        this.journalService = journalService;
        this.archiveRepository = archiveRepository;
        this.pdfGenerator = pdfGenerator;
        this.companyHeader = companyHeader;
        this.editions = editions;
        this.profiles = profiles;
    }

    /** Owner-form mode for this company right now (approved edition + owner profile answers). */
    HaccpOwnerForms.Printing printing() {
        // Without an edition repository, or with no edition stored at all, no owner forms are
        // printed; otherwise the mode depends on the current profile's answers, which are null
        // when there is no profile repository or no "CURRENT" profile.
        if (editions == null) {
            return HaccpOwnerForms.Printing.NONE;
        }
        boolean approved = editions.findFirstByOrderByEditionDesc().isPresent();
        if (!approved) {
            return HaccpOwnerForms.Printing.NONE;
        }
        String answers = profiles == null ? null
                : profiles.findByProfileKey("CURRENT").map(HaccpProfile::getAnswersJson).orElse(null);
        return HaccpOwnerForms.printing(true, answers);
    }

    /**
     * Archives the journals of {@code date}, producing a new version only when the content
     * changed since the latest archive. A day cannot be archived before it happens.
     */
    @Transactional
    public FoodSafetyDtos.ArchiveResult archiveDay(LocalDate date, Reason reason, String generatedBy) {
        // Dates after today are rejected outright; today itself is allowed but is archived as a
        // day still in progress.
        if (date.isAfter(journalService.today())) {
            throw new IllegalArgumentException("Ден, който още не е дошъл, не се архивира.");
        }
        // dayOver is true only for past days; it selects how dayContent builds the day and is
        // folded into the fingerprint, so a day archived at shift close and archived again after
        // midnight gets a new version even with no new entries.
        boolean dayOver = date.isBefore(journalService.today());
        JournalService.DayContent content = journalService.dayContent(date, dayOver);
        // With no journals nothing is rendered or saved, and the result carries no archive.
        if (content.journals().isEmpty()) {
            return new FoodSafetyDtos.ArchiveResult(false, "Няма включени дневници и записи за този ден.", null);
        }
        String fingerprint = archivedFingerprint(content.fingerprint(), dayOver);

        List<FoodSafetyArchiveResponse> versions = archiveRepository.findSummariesOf(date);
        // Depends on findSummariesOf listing the newest version first, so index 0 is the version
        // to compare against.
        FoodSafetyArchiveResponse latest = versions.isEmpty() ? null : versions.get(0);
        // An unchanged fingerprint returns the existing latest version with created false, which
        // makes repeated runs for the same day idempotent.
        if (latest != null && fingerprint.equals(latest.contentFingerprint())) {
            return new FoodSafetyDtos.ArchiveResult(false,
                    "Няма нови записи след версия " + latest.version() + " - архивът не е променен.", latest);
        }

        // Versions count up from 1, e.g. a day whose newest archive is version 3 gets version 4;
        // the id is derived from date and version, so each pair maps to one id.
        int version = latest == null ? 1 : latest.version() + 1;
        Instant at = journalService.now();
        // The PDF is rendered with archived=true and the owner-form mode read at this moment, and
        // its SHA-256 is stored beside it so find can check the bytes later.
        byte[] pdf = pdfGenerator.generate(document(content, true, version, reason, at, generatedBy));
        FoodSafetyArchive archive = FoodSafetyArchive.builder()
                .id(JournalService.derivedId("food-safety-archive", date, version))
                .archiveDate(date)
                .version(version)
                .fileName("dnevnici-babh-" + date + "-v" + version + ".pdf")
                .pdf(pdf)
                .pdfSha256(JournalService.sha256(pdf))
                .sizeBytes(pdf.length)
                .contentFingerprint(fingerprint)
                .entriesCount(content.entries())
                .missedCount(content.unfilled())
                .deviationsCount(content.deviations())
                .reason(reason.name())
                .generatedAt(at)
                .generatedBy(generatedBy)
                .build();
        archiveRepository.save(archive);
        return new FoodSafetyDtos.ArchiveResult(true, "Денят е архивиран - версия " + version + ".", toResponse(archive));
    }

    /** The archive's change-detection fingerprint - the day's content tagged with whether the day is over. */
    static String archivedFingerprint(String contentFingerprint, boolean dayOver) {
        // SHA-256 over the UTF-8 bytes of the content fingerprint plus "|day-over" or "|day-on",
        // so the same content hashes differently before and after the day ends.
        return JournalService.sha256(
                (contentFingerprint + (dayOver ? "|day-over" : "|day-on")).getBytes(StandardCharsets.UTF_8));
    }

    /** Live preview PDF of a day - built on the fly, never saved. */
    @Transactional(readOnly = true)
    public byte[] preview(LocalDate date, String requestedBy) {
        // Always built as a day in progress (dayOver false), version 0 and no reason, so no
        // "повод" line is printed; unlike archiveDay it does not reject future dates.
        JournalService.DayContent content = journalService.dayContent(date, false);
        return pdfGenerator.generate(
                document(content, false, 0, null, journalService.now(), requestedBy));
    }

    /** Archived days in a date range (default: last 31 days). */
    @Transactional(readOnly = true)
    public List<FoodSafetyArchiveResponse> list(LocalDate from, LocalDate to) {
        // A missing end defaults to today and a missing start to 31 days before the end; equal
        // dates are accepted, only an end before the start fails.
        LocalDate last = to == null ? journalService.today() : to;
        LocalDate first = from == null ? last.minusDays(31) : from;
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("Крайната дата е преди началната.");
        }
        return archiveRepository.findSummaries(first, last);
    }

    /** All archived versions of a day, newest first. */
    @Transactional(readOnly = true)
    public List<FoodSafetyArchiveResponse> versionsOf(LocalDate date) {
        return archiveRepository.findSummariesOf(date);
    }

    /** One archived document with its PDF bytes; fails while the PDF has not arrived yet. */
    @Transactional(readOnly = true)
    public FoodSafetyArchive find(UUID id) {
        FoodSafetyArchive archive = archiveRepository.findById(id).orElseThrow(
                () -> new NoSuchElementException("Архивът не е намерен: " + id));
        // A stored row whose PDF bytes are absent or do not match the stored hash fails with
        // NOT_ARRIVED, the same exception type as an unknown id but with a different message.
        if (!JournalService.arrived(archive.getPdf(), archive.getPdfSha256())) {
            throw new NoSuchElementException(NOT_ARRIVED);
        }
        return archive;
    }

    /**
     * Reads the current owner-form mode via printing(); the overload below takes the mode
     * explicitly.
     */
    FoodSafetyDocument document(
            JournalService.DayContent content, boolean archived, int version,
            Reason reason, Instant at, String generatedBy) {
        return document(content, archived, version, reason, at, generatedBy, printing());
    }

    FoodSafetyDocument document(
            JournalService.DayContent content, boolean archived, int version,
            Reason reason, Instant at, String generatedBy,
            HaccpOwnerForms.Printing printing) {
        // Sections follow the order of content.journals(); the totals and the journal count in the
        // document come from content, not from the sections built.
        List<FoodSafetyDocument.Section> sections = new ArrayList<>();
        for (JournalService.DayJournal journal : content.journals()) {
            sections.addAll(sections(content.date(), journal, archived, printing));
        }
        return new FoodSafetyDocument(
                content.date(), archived, version,
                reason == null ? null : "повод: " + reason.text(),
                at, generatedBy, companyHeader.lines(), sections,
                content.entries(), content.unfilled(), content.deviations(),
                content.journals().size());
    }

    /**
     * The PDF sections of one journal: its owner-form sections when forms are printed and the
     * journal has them, otherwise the plain report, tagged with the owner-set form code when
     * codes are printed.
     */
    private List<FoodSafetyDocument.Section> sections(
            LocalDate date, JournalService.DayJournal journal, boolean archived,
            HaccpOwnerForms.Printing printing) {
        // When forms are not printed every journal gets the plain table, with no form code.
        if (!printing.forms()) {
            return List.of(section(date, journal, archived));
        }
        // The code is null unless the mode prints codes, so withCode(null) leaves sections
        // untagged.
        String code = printing.codes() ? HaccpOwnerForms.code(journal.kind(), journal.journalId()) : null;
        String empty = emptyText(date, archived);
        // A null result means the journal has no owner-form layout, so it falls back to the plain
        // table; planned sections that already carry their own code keep it and the rest take the
        // journal's code.
        List<FoodSafetyDocument.Section> planned = FoodSafetyOwnerSections.of(journal, empty);
        if (planned == null) {
            return List.of(section(date, journal, archived).withCode(code));
        }
        return planned.stream()
                .map(s -> s.code() == null ? s.withCode(code) : s)
                .toList();
    }

    private String emptyText(LocalDate date, boolean archived) {
        // Only a live preview of today says entries may still come; archives and past days use the
        // final wording.
        return !archived && date.equals(journalService.today())
                ? "Все още няма записи за деня." : "Няма записи за деня.";
    }

    /** One PDF row anchored to its day-timeline position. */
    record Timed(LocalTime at, FoodSafetyDocument.Row row) {}

    /** Missed, due and upcoming planned occurrences as rows of the day. */
    static List<Timed> statusRows(JournalService.DayJournal journal) {
        // DONE occurrences are skipped; MISSED and OVERDUE become flagged rows, DUE is awaiting
        // filling, and any other status counts as upcoming; each row carries only the time and
        // status text, with no cells.
        List<Timed> rows = new ArrayList<>();
        for (FoodSafetyDtos.Occurrence occurrence : journal.occurrences()) {
            if (occurrence.status() == FoodSafetyDtos.OccurrenceStatus.DONE) {
                continue; // filled occurrences appear through their entries
            }
            String status;
            boolean missed;
            if (occurrence.status() == FoodSafetyDtos.OccurrenceStatus.MISSED
                    || occurrence.status() == FoodSafetyDtos.OccurrenceStatus.OVERDUE) {
                status = "НЕ Е ПОПЪЛНЕНО";
                missed = true;
            } else if (occurrence.status() == FoodSafetyDtos.OccurrenceStatus.DUE) {
                status = "очаква се попълване";
                missed = false;
            } else {
                status = "предстои";
                missed = false;
            }
            rows.add(new Timed(occurrence.time(),
                    new FoodSafetyDocument.Row(HH_MM.format(occurrence.time()), status,
                            missed, List.of(), null, null, null, false)));
        }
        return rows;
    }

    /**
     * An entry as it is printed: its timeline position, planned time, completion text, values,
     * goods lines and attachment lines.
     */
    record Printed(
            JournalEntryResponse entry,
            LocalTime at,
            String planned,
            boolean sameDay,
            String completedAt,
            Map<String, FoodSafetyDtos.EntryValue> values,
            List<String> goodsDetails,
            List<String> attachments) {}

    static Printed printed(JournalEntryResponse entry) {
        // Completion time is judged in the Sofia zone; sameDay is whether it falls on the entry's
        // own date.
        ZonedDateTime completed = entry.completedAt().atZone(JournalService.SOFIA);
        boolean sameDay = completed.toLocalDate().equals(entry.entryDate());
        // Timeline position is the scheduled time, else the completion time when filled the same
        // day, else LocalTime.MAX so the entry sorts last, e.g. an unscheduled entry filled at
        // 08:10 the next day sits at MAX with planned "-".
        LocalTime at = entry.scheduledTime() != null ? entry.scheduledTime()
                : sameDay ? completed.toLocalTime() : LocalTime.MAX;
        String planned = entry.scheduledTime() != null ? HH_MM.format(entry.scheduledTime())
                : sameDay ? HH_MM.format(completed) : "-";

        // LinkedHashMap keeps item order; a repeated key keeps its first position but takes the
        // later value.
        Map<String, FoodSafetyDtos.EntryValue> values = new LinkedHashMap<>();
        List<String> goodsDetails = DeliveryEntries.goodsDetails(entry.goods());
        for (FoodSafetyDtos.EntryValue value : entry.items()) {
            // The delivery's line count stays in the cell; the item lines are printed separately.
            values.put(value.key(), "goods".equals(value.key()) && !goodsDetails.isEmpty()
                    ? new FoodSafetyDtos.EntryValue(value.key(), value.label(),
                            DeliveryEntries.goodsCount(entry.goods()), value.deviation())
                    : value);
        }
        // Same-day completion shows only HH:mm; a later day shows full date and time with a
        // "later" marker.
        String completedAt = sameDay
                ? HH_MM.format(completed)
                : DAY_TIME.format(completed) + " (по-късно)";
        // The lateness marker applies only to same-day scheduled entries finished after the
        // scheduled time plus JournalService.GRACE, e.g. one minute past that limit is marked.
        if (sameDay && entry.scheduledTime() != null
                && completed.toLocalTime().isAfter(entry.scheduledTime().plus(JournalService.GRACE))) {
            completedAt = completedAt + " (закъсняло)";
        }
        // Attachment lines point back to the entry they belong to.
        String row = sameDay
                ? "към записа от " + planned
                : "към записа, попълнен на " + DAY_TIME.format(completed);
        // Each attachment line gives file name, rounded size and a pointer to its entry by planned
        // time or completion moment.
        List<String> attachments = new ArrayList<>();
        for (JournalAttachmentResponse file : entry.attachments()) {
            attachments.add(file.fileName() + " (" + size(file.sizeBytes()) + ") - " + row);
        }
        return new Printed(entry, at, planned, sameDay, completedAt, values, goodsDetails, attachments);
    }

    private FoodSafetyDocument.Section section(
            LocalDate date, JournalService.DayJournal journal, boolean archived) {
        // Columns are the form fields in form order, then any keys found only in entries, in
        // first-seen order; a form label wins over an entry label for the same key.
        Map<String, String> columns = new LinkedHashMap<>();
        for (FoodSafetyDtos.JournalField field : journal.form()) {
            columns.put(field.key(), field.label());
        }
        for (JournalEntryResponse entry : journal.entries()) {
            for (FoodSafetyDtos.EntryValue value : entry.items()) {
                columns.putIfAbsent(value.key(), value.label());
            }
        }
        // More than MAX_COLUMNS keys collapse the table to one column, e.g. six form fields plus
        // three extra entry keys make nine and collapse.
        boolean collapsed = columns.size() > MAX_COLUMNS;
        List<String> headers = collapsed
                ? List.of("Стойности") : new ArrayList<>(columns.values());

        // Status rows go in first and entry rows after, so the stable sort below puts a status row
        // ahead of an entry with the same time.
        List<Timed> rows = new ArrayList<>(statusRows(journal));
        // Entries with a repeated id are printed once, keeping the first and the original order.
        Map<UUID, JournalEntryResponse> byId = journal.entries().stream()
                .collect(Collectors.toMap(JournalEntryResponse::id, e -> e, (a, b) -> a, LinkedHashMap::new));
        List<String> attachments = new ArrayList<>();
        for (JournalEntryResponse entry : byId.values()) {
            Printed printed = printed(entry);
            LocalTime at = printed.at();
            String planned = printed.planned();
            Map<String, FoodSafetyDtos.EntryValue> values = printed.values();
            List<String> goodsDetails = printed.goodsDetails();

            List<FoodSafetyDocument.Cell> cells = new ArrayList<>();
            if (collapsed) {
                // Collapsed mode writes one "label: value" line per item, and the cell's deviation
                // flag is the whole entry's flag.
                String text = values.values().stream()
                        .map(v -> v.label() + ": " + v.value())
                        .collect(Collectors.joining("\n"));
                cells.add(new FoodSafetyDocument.Cell(text, entry.deviation()));
            } else {
                // Aligned mode gives each entry one cell per column, empty where the entry has no
                // value for that key.
                for (String key : columns.keySet()) {
                    FoodSafetyDtos.EntryValue value = values.get(key);
                    cells.add(new FoodSafetyDocument.Cell(
                            value == null ? "" : value.value(),
                            value != null && value.deviation()));
                }
            }
            String completedAt = printed.completedAt();
            String corrective = entry.correctiveAction();
            // Exactly one branch applies: a pending entry with steps lists the owed steps; a
            // pending entry without steps lists the delivery fields still to fill; a finished
            // entry lists its unmeasured steps.
            if (entry.pending() && !entry.steps().isEmpty()) {
                // A pending entry with steps lists the steps still owed.
                List<String> owed = BatchEntries.owedSteps(entry);
                String unfinished = "НЕ Е ДОВЪРШЕНО"
                        + (owed.isEmpty() ? "" : ": " + String.join(", ", owed));
                corrective = corrective == null ? unfinished : corrective + "\n" + unfinished;
            } else if (entry.pending()) {
                List<String> owed = DeliveryEntries.stillToFill(
                        journal.form(), values.keySet(), entry.goods());
                String unfinished = "НЕ Е ДОВЪРШЕНО"
                        + (owed.isEmpty() ? "" : ": " + String.join(", ", owed));
                corrective = corrective == null ? unfinished : corrective + "\n" + unfinished;
                // Marks the completion time of an unfinished entry without steps as belonging to a
                // delivery.
                completedAt = "доставка " + completedAt;
            } else if (!BatchEntries.unmeasuredSteps(entry).isEmpty()) {
                // A finished entry names the steps left without a measurement.
                String without = "Без измерване: "
                        + String.join(", ", BatchEntries.unmeasuredSteps(entry));
                corrective = corrective == null ? without : corrective + "\n" + without;
            }
            // The note always comes last in the corrective text, after any unfinished or
            // unmeasured lines.
            if (entry.note() != null) {
                corrective = (corrective == null ? "" : corrective + "\n")
                        + "Бележка: " + entry.note();
            }
            // The section's attachment list gathers every entry's attachment lines in entry order.
            attachments.addAll(printed.attachments());

            rows.add(new Timed(at, new FoodSafetyDocument.Row(
                    planned, null, false, cells, corrective, entry.completedBy(), completedAt,
                    entry.deviation(), entry.pending(),
                    DeliveryEntries.goodsDetailsTitle(entry.goods()), goodsDetails)));
        }
        // List.sort is stable, so rows with equal times keep their insertion order.
        rows.sort(Comparator.comparing(Timed::at));
        return new FoodSafetyDocument.Section(journal.name(), scheduleText(journal),
                limitsText(journal.form()), headers,
                rows.stream().map(Timed::row).toList(), attachments, emptyText(date, archived));
    }

    /** The journal's schedule in plain words - or null with neither a schedule nor on-demand filling. */
    static String scheduleText(JournalService.DayJournal journal) {
        // No schedule yields fixed text when the journal is filled on demand and null otherwise;
        // with a schedule, times are sorted and the on-demand note is appended after " · ".
        String onDemand = journal.onDemand() ? "попълва се и при нужда" : null;
        if (journal.schedule().isEmpty()) {
            return journal.onDemand() ? "При събитие, без график" : null;
        }
        String times = journal.schedule().stream()
                .sorted(Comparator.comparing(FoodSafetyDtos.JournalScheduleDto::time))
                .map(s -> HH_MM.format(s.time()) + daysText(s.days()))
                .collect(Collectors.joining(", "));
        return "График: " + times + (onDemand == null ? "" : " · " + onDemand);
    }

    static String daysText(List<DayOfWeek> days) {
        // No day list is shown when days are null, empty or cover all seven days.
        if (days == null || days.isEmpty() || days.size() == DayOfWeek.values().length) {
            return "";
        }
        // Abbreviated Bulgarian day names, in the order the list holds them.
        return " (" + days.stream()
                .map(d -> d.getDisplayName(TextStyle.SHORT, BULGARIAN))
                .collect(Collectors.joining(", ")) + ")";
    }

    /** The form's configured measurement limits, or null when none are set. */
    static String limitsText(List<FoodSafetyDtos.JournalField> form) {
        // Only fields with a minimum or maximum produce a limit; with none the whole line is null
        // and nothing is printed.
        List<String> limits = form.stream()
                .filter(f -> f.min() != null || f.max() != null)
                .map(f -> f.label() + ": " + JournalForms.limitsText(f.min(), f.max(), f.unit()))
                .toList();
        return limits.isEmpty() ? null : "Граници: " + String.join("; ", limits);
    }

    private static String size(long bytes) {
        // Below 1 MiB the size is whole KB, rounded and at least 1, e.g. 300 bytes shows "1 KB"
        // and 1536 shows "2 KB"; from 1 MiB up it is MB with one decimal in Bulgarian format, e.g.
        // 1_572_864 shows "1,5 MB".
        if (bytes < 1_048_576) {
            return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
        }
        return String.format(BULGARIAN, "%.1f MB", bytes / 1_048_576.0);
    }

    /**
     * The summary copies every archive field except the PDF bytes.
     */
    static FoodSafetyArchiveResponse toResponse(FoodSafetyArchive a) {
        return new FoodSafetyArchiveResponse(a.getId(), a.getArchiveDate(), a.getVersion(),
                a.getFileName(), a.getSizeBytes(), a.getPdfSha256(), a.getContentFingerprint(),
                a.getEntriesCount(), a.getMissedCount(), a.getDeviationsCount(),
                a.getReason(), a.getGeneratedAt(), a.getGeneratedBy());
    }
}
