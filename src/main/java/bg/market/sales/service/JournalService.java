/*
 * Manages a shop's food-safety journals: their definitions (measuring points, form fields,
 * schedule), the entries filled against them, and the files attached to journals or entries.
 * Callers set up journals through create and update. Entries then arrive as scheduled checks,
 * on-demand records, delivery records or pest-control protocols that were read from a photo.
 * Entries that are unclear, or batches whose later steps are still open, stay pending until
 * completeEntry closes them. All dates and times are taken in Sofia time from the injected clock.
 * Most rows get identifiers derived from stable parts, so a repeated call finds the existing row
 * instead of adding another. Read methods build per-day views with slot statuses and a fingerprint
 * that changes whenever that day's entries or files change.
 */
package bg.market.sales.service;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalAttachment;
import bg.market.sales.domain.JournalEntry;
import bg.market.sales.domain.JournalEntryValue;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.domain.JournalScheduleTime;
import bg.market.sales.domain.JournalUnit;
import bg.market.sales.dto.FoodSafetyArchiveResponse;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalAttachmentResponse;
import bg.market.sales.dto.JournalCreateRequest;
import bg.market.sales.dto.JournalDefinition;
import bg.market.sales.dto.JournalEntryRequest;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.dto.JournalUpdateRequest;
import bg.market.sales.dto.PendingJournalCheckResponse;
import bg.market.sales.dto.PestControlFilingRequest;
import bg.market.sales.dto.PestControlFilingResponse;
import bg.market.sales.haccp.HaccpJournalPlan;
import bg.market.sales.haccp.HaccpProfileRepository;
import bg.market.sales.repository.JournalAttachmentRepository;
import bg.market.sales.repository.JournalEntryRepository;
import bg.market.sales.repository.JournalRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.PersistenceContext;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds no per-request state: only the repositories, the clock, the optional profile repository
 * and the entity manager are kept. Each public operation runs in the transaction its annotation
 * declares.
 */
@Service
public class JournalService {

    /** Софийско време — всички задачи се определят по него, а не по времето на сървъра. */
    public static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /**
     * Tolerance after a due moment. A scheduled slot reached less than 30 minutes ago is DUE and
     * later OVERDUE (see statusOn). Pending entries and batch steps are flagged overdue only once
     * their moment plus this margin has passed.
     */
    static final Duration GRACE = Duration.ofMinutes(30);

    /** Колко минути преди зададения час служителят може да отвори проверката. */
    static final Duration EARLY_FILL = Duration.ofHours(1);

    /** Колко по-рано от падежа си може да се попълни следваща стъпка на партида. */
    static final Duration STEP_EARLY = Duration.ofMinutes(15);

    /** Колко дни назад може да се добави запис "при нужда". */
    static final int BACKDATE_DAYS = 7;

    /** Колко дни назад се търсят стойностите за автоматично предложение. */
    private static final int SUGGESTION_DAYS = 90;

    /** Най-много предложения за едно поле. */
    private static final int SUGGESTIONS_PER_FIELD = 15;

    /** Максимален размер на прикачен файл. */
    public static final int MAX_ATTACHMENT_BYTES = 15 * 1024 * 1024;

    /**
     * Public message for an attachment whose bytes have not arrived yet. The attachment lookup
     * below throws with the same text.
     */
    public static final String ATTACHMENT_NOT_ARRIVED = "Файлът още не е пристигнал на тази каса.";

    /**
     * Source kind stamped on entries made from deliveries. Together with the delivery id, it finds
     * an existing delivery entry when none exists under the derived entry id.
     */
    public static final String SOURCE_DELIVERY = "DELIVERY";

    /**
     * Formats times in messages and step notes as hours and minutes, e.g. 08:05.
     */
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");

    private final JournalRepository journalRepository;

    private final JournalEntryRepository journalEntryRepository;

    private final JournalAttachmentRepository attachmentRepository;

    /**
     * Always zoned to Sofia by the constructor, so LocalDate.now(clock) and LocalTime.now(clock)
     * give Sofia wall time whatever clock is passed in.
     */
    private final Clock clock;

    /**
     * Null when no profile repository bean exists; holdHours then returns the default.
     */
    private HaccpProfileRepository profiles;

    /** Най-много часове топло задържане според текущия профил; по подразбиране, ако профил няма. */
    int holdHours() {
        // Without a profile repository, the default hot-holding limit applies.
        if (profiles == null) return HaccpJournalPlan.DEFAULT_HOT_HOLD_HOURS;
        // Only the profile with key CURRENT is consulted. Any runtime failure while reading or
        // parsing it also yields the default, so the limit never makes the caller fail.
        try {
            return profiles.findByProfileKey("CURRENT")
                .map(p -> HaccpJournalPlan.hotHoldMaxHours(p.getAnswersJson()))
                .orElse(HaccpJournalPlan.DEFAULT_HOT_HOLD_HOURS);
        } catch (RuntimeException e) {
            return HaccpJournalPlan.DEFAULT_HOT_HOLD_HOURS;
        }
    }

    /**
     * Reads the hold hours lazily through the supplier; the supplier form lets recordsOf read them
     * only once for many entries.
     */
    private List<HaccpJournalPlan.LaterStep> stepsOf(Journal journal, List<FoodSafetyDtos.JournalField> form,
                                                     Map<String, String> values) {
        return stepsOf(journal, form, values, this::holdHours);
    }

    /** По-късните стъпки на партида - само за дневници без график, които позволяват частично попълване. */
    private List<HaccpJournalPlan.LaterStep> stepsOf(
            Journal journal, List<FoodSafetyDtos.JournalField> form,
            Map<String, String> values, IntSupplier hours) {
        // Steps exist only for journals without schedule times whose form
        // HaccpJournalPlan.allowsPartial accepts. The hour supplier is called only in that case,
        // so other journals never touch the profile.
        if (journal != null && journal.getScheduleTimes().isEmpty()
                && HaccpJournalPlan.allowsPartial(journal.getId(), form)) {
            return BatchEntries.stepsOf(journal, form, values, hours.getAsInt());
        }
        return List.of();
    }

    /**
     * Production constructor: uses the system clock converted to Sofia time.
     */
    @Autowired
    public JournalService(JournalRepository journalRepository,
                          JournalEntryRepository journalEntryRepository,
                          JournalAttachmentRepository attachmentRepository) {
        this(journalRepository, journalEntryRepository, attachmentRepository, Clock.system(SOFIA));
    }

    /**
     * Accepts any clock; with a fixed clock, every notion of now in this service is fully
     * controlled.
     */
    JournalService(JournalRepository journalRepository,
                   JournalEntryRepository journalEntryRepository,
                   JournalAttachmentRepository attachmentRepository,
                   Clock clock) {
        this.journalRepository = journalRepository;
        this.journalEntryRepository = journalEntryRepository;
        this.attachmentRepository = attachmentRepository;
        // withZone keeps the instant but changes local readings. For example, 22:30 UTC on the 1st
        // reads as 00:30 (winter) or 01:30 (summer) on the 2nd.
        this.clock = clock.withZone(SOFIA);
    }

    /** Опционален - без профил се ползват стойностите по подразбиране. */
    @Autowired(required = false)
    void setProfiles(HaccpProfileRepository profiles) { this.profiles = profiles; }

    /**
     * Injected by JPA. lockedNow checks it for null, so the service also runs where it is not
     * injected, just without locking.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Transactional
    public JournalResponse create(JournalCreateRequest request) {
        // Random journal id; with derivedRows false, units and schedule times also get random ids.
        return make(UUID.randomUUID(), request, false);
    }

    /**
     * Създава дневник с даден идентификатор. Ако такъв вече има, връща него.
     * Редовете му получават производни, а не случайни идентификатори.
     */
    @Transactional
    public JournalResponse createWithId(UUID id, JournalCreateRequest request) {
        // Repeatable: when the id already exists, the stored journal is returned unchanged and the
        // new request is ignored. Otherwise the unit and schedule-time ids are derived from the
        // journal id, so the same id and request always produce the same row ids.
        if (id == null) throw new IllegalArgumentException("Липсва идентификаторът на дневника.");
        Journal existing = journalRepository.findById(id).orElse(null);
        if (existing != null) return toResponse(existing);
        return make(id, request, true);
    }

    private JournalResponse make(UUID id, JournalCreateRequest request, boolean derivedRows) {
        // Retired kinds (only TRACEABILITY, see isRetired) are refused before anything is built.
        if (isRetired(JournalKind.known(request.kind()))) throw new IllegalArgumentException(
            "Дневник от вид „Проследимост“ вече не се предлага - проследимостта се води автоматично в раздел „Проследимост“.");
        // Built inactive, so that if the request activates it, apply sees a switch-on and stamps
        // activeSince.
        Journal journal = Journal.builder().id(id).name(request.name()).active(false).build();
        // Without a requested order, the journal goes after all others: existing orders 1 and 3
        // give 4, and no journals at all gives 1. A requested order is applied later, inside
        // apply.
        if (request.sortOrder() == null) {
            int next = journalRepository.findAll().stream()
                .mapToInt(Journal::getSortOrder).max().orElse(0);
            journal.setSortOrder(next + 1);
        }
        apply(journal, request, derivedRows);
        return toResponse(journalRepository.save(journal));
    }

    /** Настройката на дневника във вида, в който се редактира. */
    @Transactional(readOnly = true)
    public JournalUpdateRequest definition(UUID id) {
        // Refuses to produce an editable definition while the stored fields JSON cannot be read.
        Journal journal = findJournal(id);
        if (!JournalForms.fieldsReadable(journal.getFieldsJson())) {
            throw new IllegalStateException(JournalKept.unreadable(journal.getName()));
        }
        // Reflects the stored state field by field; units and schedule times follow their
        // collection order.
        return new JournalUpdateRequest(
            journal.getName(),
            journal.getKindCode(),
            journal.isActive(),
            journal.isInTasks(),
            journal.isOnDemand(),
            journal.getInstructions(),
            journal.getSortOrder(),
            journal.getUnits().stream()
                .map(u -> new FoodSafetyDtos.JournalUnitDto(u.getName(), u.getMinValue(), u.getMaxValue()))
                .collect(Collectors.toList()),
            journal.getScheduleTimes().stream()
                .map(JournalKept::schedule)
                .collect(Collectors.toList()),
            JournalForms.parseFields(journal.getFieldsJson())
        );
    }

    @Transactional
    public JournalResponse update(UUID id, JournalUpdateRequest request) {
        return update(id, request, null);
    }

    /** Актуализира дневник; {@code sent} са полетата, изрично изпратени в заявката. */
    @Transactional
    public JournalResponse update(UUID id, JournalUpdateRequest request, Set<String> sent) {
        Journal journal = findJournal(id);

        // The current state is first turned into a response so that JournalUpdateKept.merged can
        // supply the fields the request did not send. The two-argument overload passes null for
        // sent.
        apply(journal, JournalUpdateKept.merged(toResponse(journal), request, sent));
        return toResponse(journalRepository.save(journal));
    }

    private void apply(Journal journal, JournalDefinition definition) {
        apply(journal, definition, false);
    }

    /**
     * Validates the whole definition before writing name, kind, flags, fields, units and schedule.
     * Every check in this method runs before the first setter, so a rejected definition leaves the
     * entity untouched. derivedRows selects derived rather than random ids for rebuilt units and
     * new schedule rows.
     */
    private void apply(Journal journal, JournalDefinition definition, boolean derivedRows) {
        // The name is trimmed; a null or whitespace-only name is refused.
        String name = definition.name() == null ? "" : definition.name().trim();
        if (name.isEmpty()) {
            throw new IllegalArgumentException("Името на дневника е задължително.");
        }
        List<FoodSafetyDtos.JournalUnitDto> units = definition.units() == null
            ? List.of() : definition.units();
        Set<String> unitNames = new LinkedHashSet<>();
        // Unit names are compared after trimming, so "A" and " A " count as duplicates. The set
        // keeps submission order and is later passed to the form helpers.
        for (FoodSafetyDtos.JournalUnitDto unit : units) {
            String unitName = unit.name() == null ? "" : unit.name().trim();
            if (unitName.isEmpty()) {
                throw new IllegalArgumentException("Точка за отчитане без име.");
            }
            if (!unitNames.add(unitName)) {
                throw new IllegalArgumentException(
                    "Точката „" + unitName + "“ е въведена два пъти.");
            }
            // Limits are optional. Only when both are present must min not exceed max: min 8 with
            // max 2 is refused, equal limits pass.
            if (unit.minValue() != null && unit.maxValue() != null
                    && unit.minValue().compareTo(unit.maxValue()) > 0) {
                throw new IllegalArgumentException(
                    "„" + unitName + "“: долната граница е над горната.");
            }
        }
        // Нечетима форма не се пипа - и не може да получи нови полета.
        boolean readable = JournalForms.fieldsReadable(journal.getFieldsJson());
        // A journal with an unreadable stored form can still be saved with its other settings, but
        // only if the request carries no non-null field. fields then stays null and fieldsJson is
        // not rewritten.
        if (!readable && definition.fields() != null
                && definition.fields().stream().anyMatch(Objects::nonNull)) {
            throw new IllegalStateException(JournalKept.fieldsNotSet(journal.getName()));
        }
        List<FoodSafetyDtos.JournalField> fields = readable
            ? JournalKept.form(journal.getFieldsJson(), definition.fields(), unitNames) : null;
        // For a readable form, at least one unit or one resulting field is required. For an
        // unreadable form this check is skipped, because its fields cannot be counted.
        if (readable && unitNames.isEmpty() && fields.isEmpty()) {
            throw new IllegalArgumentException(
                "Дневникът трябва да има поне една точка за отчитане или едно поле.");
        }
        List<FoodSafetyDtos.JournalScheduleDto> schedule = definition.schedule() == null
            ? List.of() : definition.schedule();
        Set<LocalTime> times = new HashSet<>();
        // Times are compared at minute precision, so 08:00:30 and 08:00 count as the same time
        // twice. A null time is refused.
        for (FoodSafetyDtos.JournalScheduleDto slot : schedule) {
            if (slot.time() == null) {
                throw new IllegalArgumentException("Час от графика е празен.");
            }
            LocalTime minute = slot.time().withSecond(0).withNano(0);
            if (!times.add(minute)) {
                throw new IllegalArgumentException(
                    "Часът " + HH_MM.format(slot.time()) + " е въведен два пъти.");
            }
        }

        // Computed from the journal's current schedule rows and the requested schedule before any
        // change to the journal; keepSchedule later consumes these slots.
        List<JournalKept.Slot> slots = JournalKept.slots(journal.getScheduleTimes(), schedule);

        // Дневник без нито един час трябва поне да се попълва при нужда.
        if (schedule.isEmpty() && !definition.onDemand()) {
            // Checked on the requested schedule: an empty schedule is allowed only together with
            // on-demand filling.
            throw new IllegalArgumentException(
                "Задай поне един час за попълване или разреши попълване при нужда.");
        }

        // The kind is resolved from the stored kind code and the requested kind. A null result
        // leaves the stored kind as it is.
        JournalKind kind = JournalKept.kind(journal.getKindCode(), definition.kind());
        journal.setName(name);

        if (kind != null) journal.setKind(kind);
        // Моментът на включване - проверките преди него не се дължат.
        if (definition.active() && (!journal.isActive() || journal.getActiveSince() == null)) {
            // Stamped when the journal is switched on now, or is active without a moment.
            // Re-saving an active journal keeps its original moment, and switching off does not
            // clear it.
            journal.setActiveSince(clock.instant());
        }
        // A retired kind is always stored inactive even when active is requested, although
        // activeSince may already have been stamped above.
        journal.setActive(definition.active() && !isRetired(journal.getKind()));
        journal.setInTasks(definition.inTasks());
        journal.setOnDemand(definition.onDemand());
        journal.setInstructions(blankToNull(definition.instructions()));
        if (definition.sortOrder() != null) journal.setSortOrder(definition.sortOrder());
        if (readable) journal.setFieldsJson(JournalKept.fieldsText(journal.getFieldsJson(), fields, unitNames));

        // Units are rebuilt from scratch in request order with sortOrder 0, 1, 2 and so on. With
        // derivedRows, a unit's id depends only on the journal id and the trimmed name, so
        // recreating the same definition reproduces the same ids.
        journal.getUnits().clear();
        int order = 0;
        for (FoodSafetyDtos.JournalUnitDto unit : units) {
            String unitName = unit.name().trim();
            journal.getUnits().add(JournalUnit.builder()
                .id(derivedRows
                    ? derivedId("journal-unit", journal.getId(), unitName)
                    : UUID.randomUUID())
                .journal(journal)
                .name(unitName)
                .sortOrder(order++)
                .minValue(unit.minValue())
                .maxValue(unit.maxValue())
                .build());
        }
        // Schedule rows are kept from the precomputed slots; new rows get derived or random ids on
        // the same rule as units.
        JournalKept.keepSchedule(journal, slots, time -> derivedRows
            ? derivedId("journal-time", journal.getId(), time) : UUID.randomUUID());
    }

    @Transactional(readOnly = true)
    public List<JournalResponse> listAll() {
        // Retired journals stay stored but are hidden from this list.
        return sorted(journalRepository.findAll()).stream()
            .filter(j -> !isRetired(j.getKind()))
            .map(this::toResponse)
            .collect(Collectors.toList());
    }

    /** Видове дневници, които вече не се водят. */
    static boolean isRetired(JournalKind kind) {
        // Only TRACEABILITY is retired. Such journals cannot be created, are left out of listAll,
        // and are always stored inactive.
        return kind == JournalKind.TRACEABILITY;
    }

    // ----------------------------------------------------------------
    // Проверки за днес
    // ----------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<PendingJournalCheckResponse> getPending() {
        return getPending(false);
    }

    /**
     * Дължимите днес проверки по график.
     *
     * С {@code unfinished} се добавят и незавършените записи.
     */
    @Transactional(readOnly = true)
    public List<PendingJournalCheckResponse> getPending(boolean unfinished) {
        // now is read once, so every slot in the loop is judged against the same instant.
        ZonedDateTime now = ZonedDateTime.now(clock);
        LocalDate today = now.toLocalDate();

        List<PendingJournalCheckResponse> pending = new ArrayList<>();
        for (Journal journal : sorted(journalRepository.findAll())) {
            // Skips journals that are switched off, not shown in tasks, or activated after today.
            if (!journal.isActive() || !journal.isInTasks() || !activeOn(journal, today)) {
                continue;
            }
            List<FoodSafetyDtos.JournalField> form = null;
            for (JournalScheduleTime schedule : journal.getScheduleTimes()) {
                LocalTime time = schedule.getCheckTime();
                // A slot is not pending on weekdays it does not apply to, or before its time.
                // Unlike submitEntry's one-hour early window, a task appears here only once its
                // time has come.
                if (!schedule.appliesOn(today.getDayOfWeek()) || now.toLocalTime().isBefore(time)) {
                    continue;
                }
                // Час преди включването на дневника не се дължи.
                if (beforeActivation(journal, today, time)) {
                    continue;
                }
                // Any entry for the same journal, time and date marks the slot as done.
                boolean alreadyDone = journalEntryRepository
                    .findByJournalIdAndScheduledTimeAndEntryDate(journal.getId(), time, today)
                    .isPresent();
                if (alreadyDone) {
                    continue;
                }

                // The form is built lazily, once per journal, and shared by all of that journal's
                // pending slots.
                if (form == null) form = JournalForms.form(journal);
                pending.add(new PendingJournalCheckResponse(
                    journal.getId(),
                    journal.getName(),
                    journal.getKind(),
                    time,
                    journal.getUnits().stream()
                        .map(JournalUnit::getName)
                        .collect(Collectors.toList()),
                    form,
                    journal.getInstructions(),
                    statusOn(today, time, now, false) == FoodSafetyDtos.OccurrenceStatus.OVERDUE
                ));
            }
        }

        // Sorted before the unfinished entries are appended: those carry a null scheduled time,
        // which Comparator.comparing would pass to compareTo and fail on.
        pending.sort(Comparator.comparing(PendingJournalCheckResponse::scheduledTime));
        if (!unfinished) return pending;

        // Unfinished entries follow in completedAt order, whatever their date. Entries of journals
        // switched off or removed from tasks are left out.
        for (JournalEntry entry : journalEntryRepository.findByPendingTrueOrderByCompletedAtAsc()) {
            Journal journal = entry.getJournal();
            if (!journal.isActive() || !journal.isInTasks()) continue;
            pending.add(pendingOf(entry, journal, now));
        }
        return pending;
    }

    /** Незавършен запис като задача. */
    private PendingJournalCheckResponse pendingOf(JournalEntry entry, Journal journal, ZonedDateTime now) {
        // Built without files; the response already includes the batch steps computed with the
        // current hold hours.
        JournalEntryResponse response = toEntryResponse(entry, List.of());
        List<FoodSafetyDtos.JournalField> form = JournalForms.form(journal);
        List<String> units = journal.getUnits().stream()
            .map(JournalUnit::getName).collect(Collectors.toList());

        // A non-empty step list marks a batch; the task points at its first step not yet done.
        if (!response.steps().isEmpty()) {
            // Партида: задачата е първата неизпълнена стъпка.
            FoodSafetyDtos.LaterStepDue next = response.steps().stream()
                .filter(st -> !st.done()).findFirst().orElse(null);
            LocalDateTime due = next == null ? null : next.dueAt();
            // Overdue once the due moment plus GRACE is strictly in the past: a step due at 14:00
            // becomes overdue after 14:30. With no open step there is neither a due time nor an
            // overdue flag. upcoming means a next step exists but is not due yet.
            boolean overdue = due != null
                && due.plus(GRACE).isBefore(now.toLocalDateTime());
            boolean upcoming = next != null && !next.due();
            return new PendingJournalCheckResponse(
                journal.getId(), journal.getName(), journal.getKind(),
                null, units, form, journal.getInstructions(), overdue,
                entry.getId(), entry.getEntryDate(),
                BatchEntries.title(response.values(), next == null ? null : next.title()),
                response.items(), response.goods(), true,
                next == null ? null : next.title(),
                due == null ? null : due.toLocalTime(),
                upcoming, response.steps());
        }

        // Other unfinished entries are overdue 30 minutes after completedAt, which for deliveries
        // is the receiving moment.
        boolean overdue = entry.getCompletedAt() != null
            && entry.getCompletedAt().plus(GRACE).isBefore(now.toInstant());
        // Pest-control entries take the protocol title. Delivery-sourced entries and all
        // incoming-control entries take the delivery title. Everything else uses the journal name.
        String title = journal.getKind() == JournalKind.PEST_CONTROL
            ? protocolTitle(response.values())
            : !SOURCE_DELIVERY.equals(entry.getSourceKind())
                && journal.getKind() != JournalKind.INCOMING_CONTROL
            ? journal.getName() : DeliveryEntries.title(response.values());
        return new PendingJournalCheckResponse(
            journal.getId(), journal.getName(), journal.getKind(),
            null, units, form, journal.getInstructions(), overdue,
            entry.getId(), entry.getEntryDate(), title, response.items(), response.goods());
    }

    /** Заглавие на ДДД протокол от фирмата и номера му. */
    static String protocolTitle(Map<String, String> values) {
        // Starts with "ДДД протокол", then adds the company, then "№ " plus the number, joined
        // with " · ". Blank or UNREAD values are skipped, e.g. company X with protocol 12 gives
        // "ДДД протокол · X · № 12".
        List<String> parts = new ArrayList<>();
        parts.add("ДДД протокол");
        for (String key : List.of("company", "protocol")) {
            String value = values == null ? null : blankToNull(values.get(key));
            if (value != null && !UNREAD.equals(value)) {
                parts.add("protocol".equals(key) ? "№ " + value : value);
            }
        }
        return String.join(" · ", parts);
    }

    // ----------------------------------------------------------------
    // Входящ контрол на доставки
    // ----------------------------------------------------------------

    @Transactional
    public FoodSafetyDtos.DeliveryControlResult recordDelivery(FoodSafetyDtos.DeliveryControlRequest delivery) {
        // Without article facts; the values are derived from the request alone.
        return recordDelivery(delivery, Map.of());
    }

    /** Включеният дневник "Входящ контрол на доставките". */
    private Journal incomingJournal() {
        // The first active incoming-control journal in sort order, or null when none is switched
        // on.
        return sorted(journalRepository.findAll()).stream()
            .filter(j -> j.getKind() == JournalKind.INCOMING_CONTROL && j.isActive())
            .findFirst().orElse(null);
    }

    /**
     * Артикулите на доставката, за които трябват данни, преди да се запише.
     * Празно, ако записът вече съществува или формата не пита за температурен режим.
     */
    @Transactional(readOnly = true)
    public List<UUID> articlesToLookUp(FoodSafetyDtos.DeliveryControlRequest delivery) {
        if (delivery == null || delivery.deliveryId() == null) return List.of();
        Journal journal = incomingJournal();
        if (journal == null) return List.of();
        // Uses the same derived id and the same source lookup as recordDelivery, so once a
        // delivery is recorded this returns an empty list.
        UUID entryId = derivedId("journal-entry", journal.getId(), "delivery",
            delivery.deliveryId());
        boolean recorded = journalEntryRepository.findById(entryId).isPresent()
            || journalEntryRepository
                .findBySourceKindAndSourceId(SOURCE_DELIVERY, delivery.deliveryId()).isPresent();
        if (recorded) return List.of();
        Set<String> keys = JournalForms.form(journal).stream()
            .map(FoodSafetyDtos.JournalField::key).collect(Collectors.toSet());
        // Article data matters only when the form has a kind or temperatureFrozen field. Each
        // article is then listed once, in line order, with null ids dropped.
        if (!keys.contains("kind") && !keys.contains("temperatureFrozen")) return List.of();
        return delivery.lines().stream()
            .map(FoodSafetyDtos.DeliveryLine::articleId)
            .filter(Objects::nonNull)
            .distinct().toList();
    }

    /**
     * Записва входящия контрол на доставка. Ако контролът не е известен или отклоненията
     * нямат бележки, записът остава непълен и чака проверка на място.
     */
    @Transactional
    public FoodSafetyDtos.DeliveryControlResult recordDelivery(FoodSafetyDtos.DeliveryControlRequest delivery,
                                                               Map<UUID, DeliveryArticles.Facts> articleFacts) {
        if (delivery.deliveryId() == null) {
            throw new IllegalArgumentException("Доставката няма идентификатор.");
        }
        Journal journal = incomingJournal();
        // With no active incoming-control journal, the call returns a result with false and a
        // message instead of throwing.
        if (journal == null) {
            return new FoodSafetyDtos.DeliveryControlResult(false,
                "Дневникът „Входящ контрол на доставките“ не е включен - "
                    + "записът за доставката не е направен.", null);
        }

        // Deterministic id from the journal and the delivery. Recording the same delivery again
        // returns the existing entry, also when that entry is found only by source kind and id.
        UUID entryId = derivedId("journal-entry", journal.getId(), "delivery", delivery.deliveryId());
        JournalEntry existing = journalEntryRepository.findById(entryId)
            .or(() -> journalEntryRepository
                .findBySourceKindAndSourceId(SOURCE_DELIVERY, delivery.deliveryId()))
            .orElse(null);
        if (existing != null) {
            return new FoodSafetyDtos.DeliveryControlResult(true,
                "Записът за доставката вече е направен.",
                toEntryResponse(existing, List.of()));
        }

        List<FoodSafetyDtos.JournalField> form = JournalForms.form(journal);
        Map<UUID, DeliveryArticles.Facts> facts =
            articleFacts == null ? Map.of() : articleFacts;
        Map<String, String> values = DeliveryEntries.valuesOf(delivery, form, facts);

        // complete starts as whether the delivery's control is known. Every later doubt turns it
        // false, and the entry is then saved pending.
        boolean complete = DeliveryEntries.controlKnown(delivery);
        JournalForms.Checked checked = null;
        List<FoodSafetyDtos.DeliveryLine> correctiveLines = List.of();
        if (complete) {
            try {
                // The first pass passes false as the third argument. An IllegalArgumentException
                // from it only makes the entry incomplete; it does not fail the call.
                checked = JournalForms.check(form, values, false, values.keySet());
                if (checked.deviation()) {
                    // Отклонението е обяснено само ако всеки ред зад него има бележка.
                    Set<String> deviating = checked.values().stream()
                        .filter(JournalForms.CheckedValue::deviation)
                        .map(JournalForms.CheckedValue::key)
                        .collect(Collectors.toCollection(LinkedHashSet::new));
                    List<FoodSafetyDtos.DeliveryLine> behind = new ArrayList<>();
                    boolean answered = true;
                    // Example: two lines behind a temperature deviation, one of them without a
                    // note. The deviation is then unexplained and the entry stays pending. A
                    // deviating key with no lines behind it also counts as unexplained.
                    for (List<FoodSafetyDtos.DeliveryLine> lines
                            : DeliveryEntries.linesBehind(delivery, form, facts, deviating).values()) {
                        answered &= !lines.isEmpty() && lines.stream()
                            .allMatch(l -> DeliveryEntries.noteOf(l) != null);
                        behind.addAll(lines);
                    }
                    complete = answered;
                    // Only when every deviation is explained do the distinct lines behind them
                    // become the source of the corrective action.
                    correctiveLines = !answered ? List.of()
                        : behind.stream().distinct().toList();
                }
            } catch (IllegalArgumentException refused) {
                complete = false;
            }
        }

        // Readings whose temperature regime cannot be told also leave the entry pending, and they
        // are named in the note.
        List<String> unclear = DeliveryEntries.unclearReadings(delivery, form, facts);
        if (!unclear.isEmpty()) {
            complete = false;
        }
        // An incomplete entry is checked again with true as the third argument. This path is taken
        // whenever the first pass threw, so checked is never null past this point.
        if (!complete) {
            checked = JournalForms.check(form, values, true, values.keySet());
            correctiveLines = List.of();
        }
        // A delivery that yields no form value at all is refused, rather than saved as an empty
        // entry.
        if (checked.values().isEmpty()) {
            throw new IllegalArgumentException(
                "Доставката не дава нито една стойност за формата на дневника.");
        }

        // A corrective action is written only for a complete entry with a deviation, built from
        // the notes of the explaining lines.
        String corrective = complete && checked.deviation()
            ? DeliveryEntries.notesOf(correctiveLines) : null;
        // Бележките, които не са станали коригиращо действие, отиват в забележката.
        List<FoodSafetyDtos.DeliveryLine> asCorrective = correctiveLines;
        // Line notes already used as the corrective action are kept out of the free note, so they
        // are not stored twice.
        String notes = DeliveryEntries.notesOf(delivery.lines().stream()
            .filter(line -> !asCorrective.contains(line))
            .toList());

        // The transport note is added only when the form has no vehicle field to hold it.
        String transport = values.containsKey("vehicle")
            ? null : DeliveryEntries.transportNote(delivery);

        // A delivery without a receiving moment counts as received now.
        Instant receivedAt = delivery.receivedAt() != null ? delivery.receivedAt() : clock.instant();
        LocalDate today = LocalDate.now(clock);
        LocalDate received = receivedAt.atZone(SOFIA).toLocalDate();
        // Uses the delivery date when it lies between today minus BACKDATE_DAYS and today.
        // Otherwise it uses the received date, capped at today. For example, with today the 10th
        // and a delivery date of the 1st (before the 3rd), the received date is used.
        LocalDate entryDate = delivery.deliveryDate() != null
            && !delivery.deliveryDate().isAfter(today)
            && !delivery.deliveryDate().isBefore(today.minusDays(BACKDATE_DAYS))
            ? delivery.deliveryDate()
            : received.isAfter(today) ? today : received;

        String unclearNote = unclear.isEmpty() ? null
            : "Без температурен режим на артикула - замразен или охладен? "
                + String.join("; ", unclear);
        // Deviations are taken from the final check, which may differ from the first pass, to list
        // the readings out of limits.
        Set<String> deviatingNow = checked.values().stream()
            .filter(JournalForms.CheckedValue::deviation)
            .map(JournalForms.CheckedValue::key)
            .collect(Collectors.toSet());
        List<String> outOfLimits = DeliveryEntries.readingsOutOfLimits(
            delivery, form, facts, deviatingNow);
        String deviationNote = outOfLimits.isEmpty() ? null
            : "Извън допустимото: " + String.join("; ", outOfLimits);
        // Note parts in fixed order: transport, line notes, out-of-limit readings, unclear
        // regimes. Absent parts are skipped, and an all-empty note is stored as null.
        String note = String.join("\n", Stream.of(
            transport, notes, deviationNote, unclearNote).filter(Objects::nonNull).toList());

        // completedAt is the receiving moment. completedBy prefers the receivedBy form value over
        // the request field. scheduledTime is null, as for on-demand entries.
        JournalEntry entry = JournalEntry.builder()
            .id(entryId)
            .journal(journal)
            .scheduledTime(null)
            .entryDate(entryDate)
            .completedAt(receivedAt)
            .completedBy(values.get("receivedBy") != null
                ? values.get("receivedBy") : delivery.receivedBy())
            .deviation(checked.deviation())
            .correctiveAction(corrective)
            .note(note.isBlank() ? null : note)
            .pending(!complete)
            .sourceKind(SOURCE_DELIVERY)
            .sourceId(delivery.deliveryId())
            .goodsJson(DeliveryEntries.writeGoods(
                DeliveryEntries.goodsOf(delivery.lines(), facts)))
            .build();
        // Value rows get ids derived from the entry id and the field key.
        writeValues(entry, checked);

        JournalEntry saved = journalEntryRepository.save(entry);
        return new FoodSafetyDtos.DeliveryControlResult(true, complete
            ? "Записът за доставката е направен."
            : "Записът за доставката чака проверката на място.",
            toEntryResponse(saved, List.of()));
    }

    // ----------------------------------------------------------------
    // Попълване
    // ----------------------------------------------------------------

    /** Довършва непълен запис; за партида - следващата ѝ стъпка. */
    @Transactional
    public JournalEntryResponse completeEntry(UUID journalId, UUID entryId, JournalEntryRequest request,
                                              String completedBy, UUID completedByUserId) {
        // The entry must belong to the given journal.
        Journal journal = findJournal(journalId);
        JournalEntry entry = journalEntryRepository.findById(entryId)
            .orElseThrow(() -> new NoSuchElementException("Записът не е намерен: " + entryId));
        if (!entry.getJournal().getId().equals(journalId)) {
            throw new IllegalArgumentException("Записът е от друг дневник.");
        }
        // An entry that is no longer pending is returned as stored, so completing it again changes
        // nothing.
        if (!entry.isPending()) {
            return toEntryResponse(entry, List.of());
        }

        List<FoodSafetyDtos.JournalField> form = JournalForms.form(journal);
        Map<String, String> written = new LinkedHashMap<>();
        // Batch detection uses every stored value of this entry, blank ones included.
        entry.getValues().forEach(v -> written.put(v.getUnitName(), v.getValue()));
        List<HaccpJournalPlan.LaterStep> steps = stepsOf(journal, form, written);
        if (!steps.isEmpty()) {
            return completeStep(journal, entry, form, steps, request, completedBy, completedByUserId);
        }

        // Вече записаните стойности имат предимство пред изпратените.
        Map<String, String> merged = new LinkedHashMap<>();
        // Blank stored values do not count, so a sent value can fill a field that was stored
        // blank. Stored temp 3 with sent temp 5 keeps 3.
        for (JournalEntryValue value : entry.getValues()) {
            if (value.getValue() != null && !value.getValue().isBlank()) {
                merged.put(value.getUnitName(), value.getValue());
            }
        }
        // Keys taken from the stored record go to the check separately, as its fourth argument.
        Set<String> fromTheDocument = Set.copyOf(merged.keySet());
        if (request.values() != null) {
            request.values().forEach((key, sentValue) -> {
                if (sentValue != null && !sentValue.isBlank()) merged.putIfAbsent(key, sentValue);
            });
        }

        JournalForms.Checked checked = JournalForms.check(form, merged, false, fromTheDocument);
        String corrective = blankToNull(request.correctiveAction());
        // A completion whose values deviate but carries no corrective action is refused before
        // anything on the entry changes.
        if (checked.deviation() && corrective == null) {
            throw new IllegalArgumentException("Извън допустимото: "
                + String.join("; ", checked.deviationTexts())
                + ". Опиши предприетото коригиращо действие.");
        }

        // completedAt becomes now, replacing for example a delivery's receiving moment. registerId
        // is overwritten with the request's value, even when that is null.
        entry.setPending(false);
        entry.setCompletedAt(clock.instant());
        entry.setCompletedBy(completedBy);
        entry.setCompletedByUserId(completedByUserId);
        entry.setRegisterId(request.registerId());
        entry.setDeviation(checked.deviation());
        entry.setCorrectiveAction(corrective);

        String note = blankToNull(request.note());
        if (note != null) {
            // A new note is appended under the existing one instead of replacing it.
            entry.setNote(entry.getNote() == null ? note : entry.getNote() + "\n" + note);
        }
        writeValues(entry, checked);

        return toEntryResponse(journalEntryRepository.save(entry), List.of());
    }

    /** Записва следваща стъпка на партида или я приключва. */
    private JournalEntryResponse completeStep(Journal journal, JournalEntry entry,
                                              List<FoodSafetyDtos.JournalField> form,
                                              List<HaccpJournalPlan.LaterStep> steps,
                                              JournalEntryRequest request,
                                              String completedBy, UUID completedByUserId) {
        Map<String, String> merged = new LinkedHashMap<>();
        for (JournalEntryValue value : entry.getValues()) {
            if (value.getValue() != null && !value.getValue().isBlank()) {
                merged.put(value.getUnitName(), value.getValue());
            }
        }
        // before holds the keys already stored with a value. Everything below treats only keys
        // outside it as newly filled.
        Set<String> before = Set.copyOf(merged.keySet());
        Set<String> formKeys = form.stream().map(FoodSafetyDtos.JournalField::key)
            .collect(Collectors.toSet());

        // finish true closes the batch even with steps still open; absent or false means a step is
        // being recorded.
        boolean finish = Boolean.TRUE.equals(request.finished());
        Map<String, String> sent = new LinkedHashMap<>();
        if (request.values() != null) {
            request.values().forEach((key, sentValue) -> {
                // Only non-blank values for keys of the current form are taken, and they are
                // trimmed. Unknown keys are dropped without an error.
                if (sentValue != null && !sentValue.isBlank() && formKeys.contains(key))
                    sent.put(key, sentValue.trim());
            });
        }
        // Повторно изпратени вече записани стойности не променят нищо.
        if (!finish && !sent.isEmpty()
                && sent.entrySet().stream().allMatch(e -> sameValue(merged.get(e.getKey()), e.getValue()))) {
            // Sending again only values that are already stored returns the entry unchanged.
            // sameValue treats "4" and "4.0" as equal, and ignores case in text.
            return toEntryResponse(entry, List.of());
        }
        // Stored values win; a sent value only fills a key not stored yet.
        sent.forEach(merged::putIfAbsent);
        boolean added = merged.keySet().stream().anyMatch(k -> !before.contains(k));
        // Without any new value, the call must be a finish; otherwise it is refused.
        if (!added && !finish) {
            throw new IllegalArgumentException(
                "Попълни следващото измерване или приключи партидата.");
        }

        // Нова стъпка не се попълва по-рано от падежа си минус STEP_EARLY.
        LocalDateTime now = LocalDateTime.now(clock);
        // Only steps filled in this call are time-checked. A step due at 14:00 can be filled from
        // 13:45; at 13:40 the call is refused, naming both times.
        for (HaccpJournalPlan.LaterStep step : steps) {
            if (before.contains(step.key()) || !merged.containsKey(step.key())) continue;
            LocalDateTime due = BatchEntries.dueAt(
                entry.getEntryDate(), merged, step, entry.getCompletedAt());
            if (due != null && now.isBefore(due.minus(STEP_EARLY))) {
                throw new IllegalArgumentException(
                    "„" + labelOf(form, step.key()) + "“ се попълва от "
                        + HH_MM.format(due.minus(STEP_EARLY)) + " ("
                        + step.title() + " е в " + HH_MM.format(due) + ").");
            }
        }

        // Проверяват се само новите стойности; старите остават както са записани.
        Map<String, String> readNow = new LinkedHashMap<>(merged);
        // Dropping the keys in before keeps stored values away from the check. asWritten then
        // combines the result with the entry's stored rows.
        readNow.keySet().removeAll(before);
        JournalForms.Checked checked = BatchEntries.asWritten(
            form, entry.getValues(), JournalForms.check(form, readNow, true));

        // Two rules apply. A deviation among the new values needs a corrective action in this very
        // request. Any deviation in the combined result needs one either now or stored earlier.
        List<String> newDeviations = checked.values().stream()
            .filter(v -> v.deviation() && !before.contains(v.key()))
            .map(JournalForms.CheckedValue::deviationText).toList();
        String corrective = blankToNull(request.correctiveAction());
        if (!newDeviations.isEmpty() && corrective == null) {
            throw new IllegalArgumentException("Извън допустимото: "
                + String.join("; ", newDeviations) + ". Опиши предприетото коригиращо действие.");
        }

        if (checked.deviation() && corrective == null
                && blankToNull(entry.getCorrectiveAction()) == null) {
            throw new IllegalArgumentException("Извън допустимото: "
                + String.join("; ", checked.deviationTexts())
                + ". Опиши предприетото коригиращо действие.");
        }

        // Each newly filled step adds a line "title: who, HH:mm"; a blank name becomes "без име".
        String at = HH_MM.format(LocalTime.now(clock));
        String who = completedBy == null || completedBy.isBlank()
            ? "без име" : completedBy.trim();
        List<String> lines = new ArrayList<>();
        for (HaccpJournalPlan.LaterStep step : steps) {
            if (before.contains(step.key()) || !merged.containsKey(step.key())) continue;
            lines.add(step.title() + ": " + who + ", " + at);
        }
        // Finishing while a step is still owed adds one line listing the labels of every step
        // without a value.
        boolean owes = BatchEntries.owesAStep(steps, merged);
        if (finish && owes) {
            List<String> without = steps.stream()
                .filter(st -> !merged.containsKey(st.key()))
                .map(st -> labelOf(form, st.key())).toList();
            lines.add("Приключена без: " + String.join(", ", without) + " (" + who + ", " + at + ")");
        }
        String note = blankToNull(request.note());
        if (note != null) lines.add(note);
        if (!lines.isEmpty()) {
            String more = String.join("\n", lines);
            entry.setNote(entry.getNote() == null ? more : entry.getNote() + "\n" + more);
        }

        // Stays pending only when the call is not a finish and a step is still owed. Filling the
        // last owed step without finish therefore also closes the entry.
        entry.setPending(!finish && owes);
        // registerId keeps the value from the first call that supplied one.
        if (request.registerId() != null && entry.getRegisterId() == null) {
            entry.setRegisterId(request.registerId());
        }
        entry.setDeviation(checked.deviation());
        // Corrective actions accumulate, one line per call that gave one.
        if (corrective != null) {
            String earlier = blankToNull(entry.getCorrectiveAction());
            entry.setCorrectiveAction(earlier == null ? corrective : earlier + "\n" + corrective);
        }
        writeValues(entry, checked);

        return toEntryResponse(journalEntryRepository.save(entry), List.of());
    }

    /** Дали двете стойности означават едно и също - като текст или като число. */
    private static boolean sameValue(String kept, String sent) {
        // Null on either side never matches. Otherwise the values match when equal after trimming
        // and ignoring case, or when both parse as numbers that compareTo finds equal, so 2.50 and
        // 2.5 match.
        if (kept == null || sent == null) return false;
        if (kept.trim().equalsIgnoreCase(sent.trim())) return true;
        BigDecimal a = JournalForms.parseNumber(kept);
        BigDecimal b = JournalForms.parseNumber(sent);
        return a != null && b != null && a.compareTo(b) == 0;
    }

    /** Етикетът на полето или ключът му, ако го няма във формата. */
    private static String labelOf(List<FoodSafetyDtos.JournalField> form, String key) {
        // Label of the first field with that key, or the raw key when the form has no such field.
        return form.stream().filter(f -> f.key().equals(key))
            .map(FoodSafetyDtos.JournalField::label).findFirst().orElse(key);
    }

    /** Записва проверените стойности в записа, като обновява съществуващите редове. */
    private static void writeValues(JournalEntry entry, JournalForms.Checked checked) {
        // Existing rows are indexed by key, so re-checked values update rows in place instead of
        // duplicating them. New rows get ids derived from the entry id and key, the same ids
        // submitEntry gives.
        Map<String, JournalEntryValue> existing = new LinkedHashMap<>();
        for (JournalEntryValue value : entry.getValues()) {
            existing.put(value.getUnitName(), value);
        }
        // Checked values come first in check order, then unchecked rows in their current list
        // order. Stored rows a, b, c with checked c and a give c=0, a=1, b=2.
        int order = 0;
        for (JournalForms.CheckedValue value : checked.values()) {
            JournalEntryValue row = existing.get(value.key());
            if (row == null) {
                row = JournalEntryValue.builder()
                    .id(derivedId("journal-entry-value", entry.getId(), value.key()))
                    .entry(entry)
                    .unitName(value.key())
                    .build();
                entry.getValues().add(row);
            }
            row.setValue(value.value());
            row.setLabel(value.label());
            row.setDeviation(value.deviation());
            row.setSortOrder(order++);
        }
        // Непроверените редове остават след проверените.
        Set<String> written = checked.values().stream().map(JournalForms.CheckedValue::key)
            .collect(Collectors.toSet());
        for (JournalEntryValue row : entry.getValues()) {
            if (!written.contains(row.getUnitName())) row.setSortOrder(order++);
        }
    }

    @Transactional
    public JournalEntryResponse submitEntry(UUID journalId, JournalEntryRequest request,
                                            String completedBy, UUID completedByUserId) {
        Journal journal = findJournal(journalId);
        // Only active journals accept new entries.
        if (!journal.isActive()) {
            throw new IllegalStateException("Дневникът „" + journal.getName() + "“ не е включен.");
        }

        ZonedDateTime now = ZonedDateTime.now(clock);
        LocalDate today = now.toLocalDate();
        // Cut to the minute. The scheduled time decides the mode: present means a scheduled check,
        // null means an on-demand entry.
        LocalTime time = request.scheduledTime() == null
            ? null : request.scheduledTime().withSecond(0).withNano(0);

        LocalDate entryDate;
        UUID entryId;
        if (time != null) {
            // Проверка по график - само за днес и не по-рано от EARLY_FILL преди часа.
            if (request.entryDate() != null && !request.entryDate().equals(today)) {
                throw new IllegalArgumentException(
                    "Проверка по график се попълва само за днешния ден.");
            }
            entryDate = today;
            // The time must equal a schedule row that applies on today's weekday.
            boolean scheduledToday = journal.getScheduleTimes().stream()
                .anyMatch(s -> s.getCheckTime().equals(time) && s.appliesOn(today.getDayOfWeek()));
            if (!scheduledToday) {
                throw new IllegalArgumentException("В графика на „" + journal.getName()
                    + "“ няма проверка в " + HH_MM.format(time) + " за днес.");
            }
            // Compared as minutes of the day: a 09:00 check opens at 08:00 (540 − 60 = 480). For
            // times before 01:00 the opening is negative, so they are open from midnight.
            int nowMinutes = now.getHour() * 60 + now.getMinute();
            int openMinutes = time.getHour() * 60 + time.getMinute() - (int) EARLY_FILL.toMinutes();
            if (nowMinutes < openMinutes) {
                throw new IllegalArgumentException("Проверката за " + HH_MM.format(time)
                    + " още не е дошла - може да се попълни от "
                    + HH_MM.format(time.minus(EARLY_FILL)) + ".");
            }
            // A second submission for the same slot is refused. The id derived from journal, time
            // and date would coincide with the first one anyway.
            if (journalEntryRepository
                    .findByJournalIdAndScheduledTimeAndEntryDate(journalId, time, today).isPresent()) {
                throw new IllegalStateException("Вече е отчетено за " + HH_MM.format(time) + " днес.");
            }
            entryId = derivedId("journal-entry", journalId, time, today);
        } else {
            // Запис при нужда - до BACKDATE_DAYS дни назад.
            if (!journal.isOnDemand()) {
                throw new IllegalArgumentException("„" + journal.getName()
                    + "“ се попълва по график - избери часа на проверката.");
            }
            // Defaults to today and must lie between today minus BACKDATE_DAYS and today,
            // inclusive.
            entryDate = request.entryDate() == null ? today : request.entryDate();
            if (entryDate.isAfter(today)) {
                throw new IllegalArgumentException("Не може да се попълва за ден, който още не е дошъл.");
            }
            if (entryDate.isBefore(today.minusDays(BACKDATE_DAYS))) {
                throw new IllegalArgumentException("Запис при нужда се добавя най-много "
                    + BACKDATE_DAYS + " дни назад.");
            }
            // Идентификаторът идва от клиента, за да не се записва два пъти при повторно изпращане.
            UUID client = request.clientId() != null ? request.clientId() : UUID.randomUUID();
            entryId = derivedId("journal-entry", journalId, "event", client);

            // A retried request with the same client id returns the first entry unchanged, without
            // checking the new values.
            JournalEntry already = journalEntryRepository.findById(entryId).orElse(null);
            if (already != null) return toEntryResponse(already, List.of());
        }

        List<FoodSafetyDtos.JournalField> form = JournalForms.form(journal);
        // The two-argument check validates the submitted values against the form; at least one
        // value must result.
        JournalForms.Checked checked = JournalForms.check(form, request.values());
        if (checked.values().isEmpty()) {
            throw new IllegalArgumentException("Формата е празна - попълни поне едно поле.");
        }
        String corrective = blankToNull(request.correctiveAction());
        if (checked.deviation() && corrective == null) {
            throw new IllegalArgumentException("Извън допустимото: "
                + String.join("; ", checked.deviationTexts())
                + ". Опиши предприетото коригиращо действие.");
        }

        // Партида с по-късни стъпки остава незавършена, докато не се попълнят.
        Map<String, String> kept = new LinkedHashMap<>();
        checked.values().forEach(v -> kept.put(v.key(), v.value()));
        // Batch steps are considered only for on-demand entries; scheduled checks never have them.
        List<HaccpJournalPlan.LaterStep> steps = time == null
            ? stepsOf(journal, form, kept) : List.of();
        // Unfinished when steps exist, finish was not requested, and a step is still owed.
        boolean unfinished = !steps.isEmpty() && !Boolean.TRUE.equals(request.finished())
            && BatchEntries.owesAStep(steps, kept);
        if (!steps.isEmpty()) {
            // When the first step's start field holds a readable time and the entry is for today,
            // BatchEntries.startDay recomputes the date from that time, now and the hold hours. A
            // backdated entry keeps its date.
            LocalTime prepared = BatchEntries.startOf(kept.get(steps.get(0).startField()));
            if (prepared != null && entryDate.equals(today)) {
                entryDate = BatchEntries
                    .startDay(prepared, now.toLocalDateTime(), holdHours());
            }
            // Steps already filled in this first submission must respect their due time minus
            // STEP_EARLY. The current instant serves as the completion moment, since the entry is
            // not saved yet.
            for (HaccpJournalPlan.LaterStep step : steps) {
                if (!kept.containsKey(step.key())) continue;
                LocalDateTime due = BatchEntries.dueAt(
                    entryDate, kept, step, clock.instant());
                if (due != null && now.toLocalDateTime().isBefore(due.minus(STEP_EARLY))) {
                    throw new IllegalArgumentException(
                        "„" + labelOf(form, step.key()) + "“ се попълва от "
                            + HH_MM.format(due.minus(STEP_EARLY)) + " ("
                            + step.title() + " е в " + HH_MM.format(due) + ").");
                }
            }
        }

        JournalEntry entry = JournalEntry.builder()
            .id(entryId)
            .journal(journal)
            .scheduledTime(time)
            .entryDate(entryDate)
            .completedAt(clock.instant())
            .completedBy(completedBy)
            .completedByUserId(completedByUserId)
            .registerId(request.registerId())
            .deviation(checked.deviation())
            .correctiveAction(corrective)
            .note(blankToNull(request.note()))
            .pending(unfinished)
            .build();
        // Value rows use the same derived ids as writeValues, so a later completion updates these
        // rows instead of adding new ones.
        int order = 0;
        for (JournalForms.CheckedValue value : checked.values()) {
            entry.getValues().add(JournalEntryValue.builder()
                .id(derivedId("journal-entry-value", entryId, value.key()))
                .entry(entry)
                .unitName(value.key())
                .value(value.value())
                .label(value.label())
                .sortOrder(order++)
                .deviation(value.deviation())
                .build());
        }

        return toEntryResponse(journalEntryRepository.save(entry), List.of());
    }


    // ----------------------------------------------------------------
    // ДДД протоколи
    // ----------------------------------------------------------------

    /** Корени на думите за видовете обработка. */
    static final String[] TREATMENT_WORDS = {"дезинсек", "дератиз", "дезинфек"};

    /** Стойност за задължително поле, което не се чете от снимката. */
    static final String UNREAD = "не се чете от снимката";

    /**
     * Записва прочетен ДДД протокол в дневника от вид „ДДД“.
     * Липсващите задължителни полета оставят записа да чака попълване от човек.
     */
    @Transactional
    public PestControlFilingResponse filePestControlProtocol(
            PestControlFilingRequest request,
            String completedBy, UUID completedByUserId) {
        // The source id identifies the reading and feeds the entry id, so it is required.
        if (request == null || request.sourceId() == null) {
            throw new IllegalArgumentException("Липсва четенето, от което идва протоколът.");
        }
        // Among pest-control journals in sort order, the first active one is used. When all are
        // off, the error names the first one.
        List<Journal> pest = sorted(journalRepository.findAll()).stream()
            .filter(j -> j.getKind() == JournalKind.PEST_CONTROL).toList();
        if (pest.isEmpty()) {
            throw new NoSuchElementException(
                "Няма дневник „ДДД“ - създай го от Дневници БАБХ → Дневници с вид „ДДД“.");
        }
        Journal journal = pest.stream().filter(Journal::isActive).findFirst()
            .orElseThrow(() -> new IllegalStateException("Дневникът „"
                + pest.get(0).getName()
                + "“ е изключен - включи го от Дневници БАБХ → Дневници."));

        // Filing the same reading again maps to the same entry id and returns the first entry.
        UUID entryId = derivedId("journal-entry", journal.getId(), "event", request.sourceId());
        JournalEntry already = journalEntryRepository.findById(entryId).orElse(null);
        // On a repeat, the reply carries the last attachment in repository order and, for a still
        // pending entry, the labels of required fields still blank; its flag is false.
        if (already != null) {
            // Същото четене е записано - връща се записът и последният му файл.
            List<JournalAttachmentResponse> existing =
                attachmentRepository.findMetaByEntryIds(List.of(entryId));
            Set<String> filled = already.getValues().stream()
                .filter(v -> blankToNull(v.getValue()) != null)
                .map(JournalEntryValue::getUnitName).collect(Collectors.toSet());
            List<String> stillOwed = !already.isPending() ? List.of()
                : JournalForms.form(journal).stream()
                    .filter(f -> f.required() && !filled.contains(f.key()))
                    .map(FoodSafetyDtos.JournalField::label).toList();
            return new PestControlFilingResponse(
                journal.getId(), journal.getName(), entryId, already.getEntryDate(),
                existing == null || existing.isEmpty()
                    ? null : existing.get(existing.size() - 1).id(),
                false, stillOwed);
        }

        LocalDate today = LocalDate.now(clock);
        // An unreadable or future treatment date becomes today. A past date is kept with no lower
        // bound.
        LocalDate treated = JournalForms.parseDate(request.date() == null ? "" : request.date());
        LocalDate entryDate = treated == null || treated.isAfter(today) ? today : treated;

        // Същият протокол, записан по друг път в същия ден.
        JournalEntry same = sameProtocol(journal, request, entryDate);
        // A match from sameProtocol is reported with the flag true, and no new entry is written.
        if (same != null) {
            List<JournalAttachmentResponse> existing =
                attachmentRepository.findMetaByEntryIds(List.of(same.getId()));
            return new PestControlFilingResponse(
                journal.getId(), journal.getName(), same.getId(), same.getEntryDate(),
                existing == null || existing.isEmpty()
                    ? null : existing.get(existing.size() - 1).id(),
                true);
        }

        List<FoodSafetyDtos.JournalField> form = JournalForms.form(journal);
        Map<String, String> read = protocolValues(form, request, entryDate);
        // Lists required fields that protocolValues left empty. Since it fills required text,
        // person and date fields itself, the labels here come from fields it cannot fill, such as
        // a choice field with deviation values.
        List<String> owed = form.stream()
            .filter(f -> f.required() && blankToNull(read.get(f.key())) == null)
            .map(FoodSafetyDtos.JournalField::label).toList();
        boolean waits = !owed.isEmpty();
        // waits goes to the check as its third argument, the same flag recordDelivery passes for
        // incomplete entries.
        JournalForms.Checked checked = JournalForms.check(form, read, waits);
        if (checked.values().isEmpty()) {
            throw new IllegalArgumentException(
                "От протокола не се чете нищо за формата на дневника „" + journal.getName() + "“.");
        }

        String note = blankToNull(request.note());
        // The owed labels are appended to any note from the request.
        if (waits) {
            String owedText = "Чака попълване от човек, прочел протокола: "
                + String.join(", ", owed) + ".";
            note = note == null ? owedText : note + "\n" + owedText;
        }

        // A deviation gets a fixed corrective-action text only when nothing is owed. A waiting
        // entry leaves it for the person who completes the entry.
        JournalEntry entry = JournalEntry.builder()
            .id(entryId)
            .journal(journal)
            .scheduledTime(null)
            .entryDate(entryDate)
            .completedAt(clock.instant())
            .completedBy(completedBy)
            .completedByUserId(completedByUserId)
            .deviation(checked.deviation())
            .correctiveAction(checked.deviation() && !waits
                ? "Записано от AI четене - провери протокола." : null)
            .note(note)
            .pending(waits)
            .build();
        int order = 0;
        for (JournalForms.CheckedValue value : checked.values()) {
            entry.getValues().add(JournalEntryValue.builder()
                .id(derivedId("journal-entry-value", entryId, value.key()))
                .entry(entry)
                .unitName(value.key())
                .value(value.value())
                .label(value.label())
                .sortOrder(order++)
                .deviation(value.deviation())
                .build());
        }
        JournalEntry saved = journalEntryRepository.save(entry);

        UUID attachmentId = null;
        // The image is attached to the saved entry only when it has bytes. Its hash makes a
        // re-sent image reuse the same attachment id.
        if (request.image() != null && request.image().length > 0) {
            attachmentId = attach(journal, saved, request.fileName(), request.image(),
                "Протокол за ДДД - от AI четене на снимката", null, completedBy).id();
        }
        return new PestControlFilingResponse(
            journal.getId(), journal.getName(), saved.getId(), entryDate, attachmentId, false,
            owed);
    }

    /** Запис от същия ден със същия номер на протокола и съвместима фирма. */
    private JournalEntry sameProtocol(Journal journal,
                                      PestControlFilingRequest request,
                                      LocalDate entryDate) {
        // Without a comparable protocol number there is no match. Entries of that one date are
        // scanned newest first, and the first match wins.
        String number = protocolNumber(request.protocolNumber());
        if (number.isEmpty()) return null;
        String firm = firmName(request.contractorName());
        List<JournalEntry> sameDay = journalEntryRepository
            .findByJournalIdAndEntryDateBetweenOrderByEntryDateDescCompletedAtDesc(
                journal.getId(), entryDate, entryDate);
        if (sameDay == null) return null;
        for (JournalEntry entry : sameDay) {
            // Keys are matched ignoring case; if a key occurs twice, the later row wins.
            String entryNumber = "", entryFirm = "";
            for (JournalEntryValue value : entry.getValues()) {
                if ("protocol".equalsIgnoreCase(value.getUnitName())) {
                    entryNumber = protocolNumber(value.getValue());
                } else if ("company".equalsIgnoreCase(value.getUnitName())) {
                    entryFirm = firmName(value.getValue());
                }
            }
            // Липсваща фирма от едната страна не пречи на съвпадението.
            if (number.equals(entryNumber)
                    && (firm.isEmpty() || entryFirm.isEmpty() || firm.equals(entryFirm))) {
                return entry;
            }
        }
        return null;
    }

    /** Номерът на протокола в сравним вид - без интервали, „№“ и „No“. */
    static String protocolNumber(String text) {
        // "No. 123" becomes "NO.123" and then "123"; "№ 45" becomes "45"; "n12" becomes "12". A
        // prefix not followed by a digit, as in "NORD5", is kept.
        if (text == null || text.isBlank() || UNREAD.equals(text.trim())) return "";
        return text.toUpperCase(Locale.ROOT)
            .replaceAll("[\\s№]", "").replaceFirst("^(NO|N)\\.?(?=\\d)", "");
    }

    /** Името на фирмата в сравним вид - без правната форма и препинателни знаци. */
    static String firmName(String text) {
        if (text == null || text.isBlank() || UNREAD.equals(text.trim())) return "";
        // Folds case, turns each run of non-letters and non-digits into one space, drops
        // standalone legal forms, then removes all spaces. "X-Y ООД" becomes "X Y ООД" and then
        // "XY".
        String words = text.toUpperCase(Locale.ROOT)
            .replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return words.replaceAll(
            "(^|\\s)(ЕООД|ООД|ЕАД|АД|ЕТ|СД|КД|КДА|ДЗЗД|LTD|EOOD|OOD|EAD|AD)(?=\\s|$)", " ")
            .replaceAll("\\s+", "");
    }

    /**
     * Стойностите от прочетения протокол по ключовете на формата.
     * Задължително поле без стойност получава стойност по подразбиране според типа си.
     */
    static Map<String, String> protocolValues(List<FoodSafetyDtos.JournalField> form,
                                              PestControlFilingRequest request,
                                              LocalDate entryDate) {
        // Keys are matched in lower case but stored under the form's own key. Keys outside the
        // known set get no value from the request.
        Map<String, String> values = new LinkedHashMap<>();
        for (FoodSafetyDtos.JournalField field : form) {
            String key = field.key() == null ? "" : field.key().toLowerCase(Locale.ROOT);
            String value = switch (key) {
                case "company" -> blankToNull(request.contractorName());
                case "eik" -> blankToNull(request.contractorEik());
                case "protocol" -> blankToNull(request.protocolNumber());
                case "agents" -> blankToNull(request.preparations());
                case "areas" -> blankToNull(request.treatedAreas());
                // A choice-type "type" field is mapped to the best matching option; other field
                // types take the raw text.
                case "type" -> field.type() == FoodSafetyDtos.FieldType.CHOICE
                    ? treatmentChoice(field.choices(), request.treatmentType(), field.required())
                    : blankToNull(request.treatmentType());
                // The date field always gets the entry date, not the raw request date.
                case "date" -> entryDate.toString();
                case "next" -> blankToNull(request.nextVisitDate());
                default -> null;
            };
            // Required fields left empty get a default: UNREAD for text and person (a null type
            // counts as text), the entry date for dates, and the first option for a choice field
            // without deviation values. Others stay empty and end up owed.
            if (value == null && field.required()) {
                value = switch (field.type() == null
                        ? FoodSafetyDtos.FieldType.TEXT : field.type()) {
                    case TEXT, PERSON -> UNREAD;
                    case DATE -> entryDate.toString();
                    case CHOICE -> field.choices() == null || field.choices().isEmpty()
                            || (field.deviationValues() != null && !field.deviationValues().isEmpty())
                        ? null : field.choices().get(0);
                    default -> null;
                };
            }
            if (value != null) values.put(field.key(), value);
        }
        return values;
    }

    /** Изборът, който най-добре покрива посочените видове обработка. */
    static String treatmentChoice(List<String> choices, String treatment, boolean required) {
        // Blank options are ignored; with none left there is no choice.
        List<String> options = choices == null ? List.of()
            : choices.stream().filter(c -> c != null && !c.isBlank()).toList();
        if (options.isEmpty()) return null;
        String text = treatment == null ? "" : treatment.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            // Без посочен вид - изборът, който покрива най-много видове.
            return required
                ? options.stream().max(Comparator.comparingInt(c -> treatments(c).size()))
                    .orElse(options.get(0))
                : null;
        }
        // An exact match, ignoring case, wins before any scoring.
        for (String choice : options) {
            if (choice.equalsIgnoreCase(treatment.trim())) return choice;
        }
        // Липсващ вид тежи повече от излишен.
        Set<String> named = treatments(text);
        String best = null;
        int bestScore = Integer.MIN_VALUE;
        // Each named treatment the option lacks costs 10 and each extra one costs 1. With named
        // дезинсек and дератиз, an option covering only дезинсек scores −10, while one covering
        // all three scores −1 and wins. Options naming no treatment are skipped, and ties keep the
        // earlier option.
        for (String choice : options) {
            Set<String> covers = treatments(choice);
            if (covers.isEmpty()) continue;
            long missing = named.stream().filter(t -> !covers.contains(t)).count();
            long extra = covers.stream().filter(t -> !named.contains(t)).count();
            int score = (int) (-missing * 10 - extra);
            if (score > bestScore) { bestScore = score; best = choice; }
        }
        return best != null ? best : options.get(0);
    }

    private static Set<String> treatments(String text) {
        // Stems match by substring in lower case, so one text can yield several stems, in
        // TREATMENT_WORDS order.
        String t = text.toLowerCase(Locale.ROOT);
        Set<String> named = new LinkedHashSet<>();
        for (String word : TREATMENT_WORDS) if (t.contains(word)) named.add(word);
        return named;
    }

    // ----------------------------------------------------------------
    // Автоматични предложения за полета
    // ----------------------------------------------------------------

    /**
     * Скорошни стойности на текстовите полета и полетата за човек.
     *
     * @return ключ на полето -&gt; стойностите.
     */
    @Transactional(readOnly = true)
    public Map<String, List<String>> suggestions(UUID journalId) {
        Journal journal = findJournal(journalId);
        LocalDate since = LocalDate.now(clock).minusDays(SUGGESTION_DAYS);

        Map<String, List<String>> suggestions = new LinkedHashMap<>();
        // Only TEXT and PERSON fields are offered. For each, non-blank distinct values from the
        // last 90 days are taken in repository order and capped at 15; fields without any values
        // are omitted.
        for (FoodSafetyDtos.JournalField field : JournalForms.form(journal)) {
            if (field.type() != FoodSafetyDtos.FieldType.TEXT
                    && field.type() != FoodSafetyDtos.FieldType.PERSON) {
                continue;
            }
            List<String> recent = journalEntryRepository
                .findRecentValues(journalId, field.key(), since).stream()
                .filter(v -> v != null && !v.isBlank())
                .distinct()
                .limit(SUGGESTIONS_PER_FIELD)
                .toList();
            if (!recent.isEmpty()) suggestions.put(field.key(), recent);
        }
        return suggestions;
    }

    // ----------------------------------------------------------------
    // Изтегляне на записи
    // ----------------------------------------------------------------

    @Transactional(readOnly = true)
    public List<JournalEntryResponse> entries(LocalDate from, LocalDate to, UUID journalId) {
        return entries(from, to, journalId, null);
    }

    /** Записите за период, по избор само на един дневник или един вид дневници. */
    @Transactional(readOnly = true)
    public List<JournalEntryResponse> entries(LocalDate from, LocalDate to, UUID journalId, JournalKind kind) {
        // A missing from means today, and a missing to means the same single day.
        LocalDate first = from == null ? LocalDate.now(clock) : from;
        LocalDate last = to == null ? first : to;
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("Крайната дата е преди началната.");
        }
        // last may lie at most 400 days after first; one more day is refused.
        if (first.plusDays(400).isBefore(last)) {
            throw new IllegalArgumentException("Най-много 400 дни наведнъж.");
        }

        List<JournalEntry> entries = journalId == null
            ? journalEntryRepository.findByEntryDateBetweenOrderByEntryDateDescCompletedAtDesc(first, last)
            : journalEntryRepository
                .findByJournalIdAndEntryDateBetweenOrderByEntryDateDescCompletedAtDesc(journalId, first, last);
        // The kind filter runs in memory after the repository query.
        if (kind != null) {
            entries = entries.stream()
                .filter(e -> e.getJournal().getKind() == kind)
                .toList();
        }

        // Attachment metadata for all entries comes from one query and is matched by entry id.
        Map<UUID, List<JournalAttachmentResponse>> files = filesOf(entries);
        return entries.stream()
            .map(e -> toEntryResponse(e, files.getOrDefault(e.getId(), List.of())))
            .toList();
    }

    /** Записите на дадени дневници за период, без файловете. */
    @Transactional(readOnly = true)
    public List<JournalEntryResponse> recordsOf(Collection<UUID> journalIds, LocalDate from, LocalDate to) {
        // Missing or inverted input returns an empty list instead of an error; only a span over
        // 500 days throws.
        if (journalIds == null || journalIds.isEmpty() || from == null || to == null
            || to.isBefore(from)) {
            return List.of();
        }
        if (from.plusDays(500).isBefore(to)) {
            throw new IllegalArgumentException("Най-много 500 дни наведнъж.");
        }
        List<JournalEntry> entries = journalEntryRepository
            .findByJournalIdInAndEntryDateBetween(journalIds, from, to);
        // Часовете за задържане се четат веднъж за всички записи.
        Integer[] hours = { null };
        // A one-element array holds the cached value, because the lambda can capture only
        // effectively final locals. holdHours runs at the first entry that needs it, and never
        // when none does.
        IntSupplier once = () -> {
            if (hours[0] == null) {
                hours[0] = holdHours();
            }
            return hours[0];
        };
        return entries.stream().map(e -> toEntryResponse(e, List.of(), once)).toList();
    }

    /** Състоянието на дневниците за деня, заедно с архивите му. */
    @Transactional(readOnly = true)
    public FoodSafetyDtos.DayStatus day(LocalDate date, List<FoodSafetyArchiveResponse> archives) {
        // Page mode: completed entries of the date plus, for today, every unfinished entry. A null
        // archive list becomes empty.
        DayContent content = dayContent(date, false, true);
        List<FoodSafetyDtos.JournalDay> journals = content.journals().stream()
            .map(j -> new FoodSafetyDtos.JournalDay(j.journalId(), j.name(), j.kind(), j.active(),
                j.inTasks(), j.onDemand(), j.form(), j.occurrences(), j.entries(), j.unfilled(),
                j.deviations()))
            .toList();
        return new FoodSafetyDtos.DayStatus(date, date.equals(LocalDate.now(clock)), journals,
            archives == null ? List.of() : archives);
    }

    /** Един дневник в един ден. */
    public record DayJournal(
        UUID journalId,
        String name,
        JournalKind kind,
        boolean active,
        boolean inTasks,
        boolean onDemand,
        List<FoodSafetyDtos.JournalField> form,
        List<FoodSafetyDtos.JournalScheduleDto> schedule,
        List<FoodSafetyDtos.Occurrence> occurrences,
        List<JournalEntryResponse> entries
    ) {
        /** Неизпълнени проверки и дължими незавършени записи. */
        public int unfilled() {
            // Counts MISSED, OVERDUE and DUE slots, plus pending entries whose next step is
            // already due. DONE and UPCOMING slots and batches not yet due are not counted.
            return (int) occurrences.stream()
                .filter(o -> o.status() == FoodSafetyDtos.OccurrenceStatus.MISSED
                    || o.status() == FoodSafetyDtos.OccurrenceStatus.OVERDUE
                    || o.status() == FoodSafetyDtos.OccurrenceStatus.DUE)
                .count() + pendingDue();
        }

        /** Незавършени записи. */
        public int pending() {
            return (int) entries.stream().filter(JournalEntryResponse::pending).count();
        }

        /** Незавършени записи, чиято следваща стъпка вече се дължи. */
        public int pendingDue() {
            return (int) entries.stream()
                .filter(e -> e.pending() && !e.notYetDue())
                .count();
        }

        /** Записи с отклонение. */
        public int deviations() {
            return (int) entries.stream().filter(JournalEntryResponse::deviation).count();
        }
    }

    /** Всички дневници за един ден. */
    public record DayContent(LocalDate date, List<DayJournal> journals, String fingerprint) {
        /**
         * Totals over all journals of the day, each summed from the per-journal counts.
         */
        public int entries() {
            return journals.stream().mapToInt(j -> j.entries().size()).sum();
        }
        public int unfilled() {
            return journals.stream().mapToInt(DayJournal::unfilled).sum();
        }
        public int deviations() {
            return journals.stream().mapToInt(DayJournal::deviations).sum();
        }
    }

    /** Съдържанието на деня; при {@code closed} неизпълнените проверки са пропуснати. */
    @Transactional(readOnly = true)
    public DayContent dayContent(LocalDate date, boolean closed) {
        // Non-page mode: every entry dated that day, pending ones included, and no pending entries
        // from other days.
        return dayContent(date, closed, false);
    }

    /**
     * @param page за страницата на деня: без незавършените записи от деня, а за днес -
     *             с всички незавършени записи.
     */
    private DayContent dayContent(LocalDate date, boolean closed, boolean page) {
        ZonedDateTime now = ZonedDateTime.now(clock);
        List<JournalEntry> dayEntries =
            journalEntryRepository.findByEntryDateOrderByCompletedAtAsc(date);
        // Pending entries of the date are dropped. Only when the date is today are all pending
        // entries of any date added; ids.add keeps each entry once.
        if (page) {
            List<JournalEntry> shown = new ArrayList<>(
                dayEntries.stream().filter(e -> !e.isPending()).toList());
            if (date.equals(now.toLocalDate())) {
                Set<UUID> ids = shown.stream()
                    .map(JournalEntry::getId).collect(Collectors.toSet());
                journalEntryRepository.findByPendingTrueOrderByCompletedAtAsc().stream()
                    .filter(e -> ids.add(e.getId()))
                    .forEach(shown::add);
            }
            dayEntries = shown;
        }
        Map<UUID, List<JournalAttachmentResponse>> files = filesOf(dayEntries);

        Map<UUID, List<JournalEntry>> byJournal = new HashMap<>();
        for (JournalEntry entry : dayEntries) {
            byJournal.computeIfAbsent(entry.getJournal().getId(), id -> new ArrayList<>()).add(entry);
        }

        List<DayJournal> journals = new ArrayList<>();
        for (Journal journal : sorted(journalRepository.findAll())) {
            List<JournalEntry> own = byJournal.getOrDefault(journal.getId(), List.of());
            // A journal is shown when it counts for the date (active and already activated) or has
            // entries, so a switched-off journal still shows its records.
            boolean counts = journal.isActive() && activeOn(journal, date);
            if (!counts && own.isEmpty()) continue;

            // Entries with a scheduled time are indexed by that time. If two share a time, the
            // later one in list order is kept.
            Map<LocalTime, JournalEntry> scheduledEntries = new TreeMap<>();
            for (JournalEntry entry : own) {
                if (entry.getScheduledTime() != null) {
                    scheduledEntries.put(entry.getScheduledTime(), entry);
                }
            }
            // Slots are the union of already filled times and, for counting journals, the schedule
            // times that apply that weekday after activation. A filled time that is no longer
            // scheduled still shows as DONE.
            Set<LocalTime> times = new TreeSet<>(scheduledEntries.keySet());

            // The day's schedule lists every applying row, including times before activation,
            // which get no slot.
            List<FoodSafetyDtos.JournalScheduleDto> scheduleOfDay = new ArrayList<>();
            if (counts) {
                for (JournalScheduleTime schedule : journal.getScheduleTimes()) {
                    if (schedule.appliesOn(date.getDayOfWeek())) {
                        scheduleOfDay.add(new FoodSafetyDtos.JournalScheduleDto(
                            schedule.getCheckTime(), dayList(schedule.days())));
                        if (!beforeActivation(journal, date, schedule.getCheckTime())) {
                            times.add(schedule.getCheckTime());
                        }
                    }
                }
            }

            List<FoodSafetyDtos.Occurrence> occurrences = new ArrayList<>();
            for (LocalTime time : times) {
                JournalEntry entry = scheduledEntries.get(time);
                // Filled slots are DONE with the entry's details. The others get statusOn, which
                // gives MISSED on past or closed days.
                occurrences.add(entry != null
                    ? new FoodSafetyDtos.Occurrence(time,
                        FoodSafetyDtos.OccurrenceStatus.DONE, entry.getId(),
                        entry.getCompletedAt(), entry.getCompletedBy(), entry.isDeviation())
                    : new FoodSafetyDtos.Occurrence(time,
                        statusOn(date, time, now, closed), null, null, null, false));
            }

            // По час от графика, а записите при нужда - по часа на попълване.
            List<JournalEntry> ordered = new ArrayList<>(own);
            // Scheduled entries sort by slot time and on-demand ones by their Sofia completion
            // time, so both share one time line.
            ordered.sort(Comparator.comparing(e -> e.getScheduledTime() != null
                ? e.getScheduledTime() : e.getCompletedAt().atZone(SOFIA).toLocalTime()));
            List<JournalEntryResponse> entries = ordered.stream()
                .map(e -> toEntryResponse(e, files.getOrDefault(e.getId(), List.of())))
                .toList();

            journals.add(new DayJournal(
                journal.getId(), journal.getName(), journal.getKind(),
                journal.isActive(), journal.isInTasks(), journal.isOnDemand(),
                JournalForms.form(journal),
                scheduleOfDay, occurrences, entries));
        }
        // The fingerprint covers exactly the entries shown here, together with their files.
        return new DayContent(date, journals, fingerprint(dayEntries, files));
    }

    /** Дните в периода, в които има записи. */
    @Transactional(readOnly = true)
    public List<LocalDate> daysWithEntries(LocalDate from, LocalDate to) {
        return journalEntryRepository.findEntryDatesBetween(from, to);
    }

    public LocalDate today() {
        return LocalDate.now(clock);
    }

    public Instant now() {
        return clock.instant();
    }

    /** Състоянието на проверка по график в даден ден и час спрямо сега. */
    static FoodSafetyDtos.OccurrenceStatus statusOn(LocalDate date, LocalTime time,
                                                     ZonedDateTime now, boolean closed) {
        // For today with an 08:00 slot: 07:59 is UPCOMING, 08:29 is DUE (29 < 30), and 08:30 is
        // OVERDUE. Any slot on a past or closed day is MISSED.
        LocalDate today = now.toLocalDate();
        if (closed || date.isBefore(today)) {
            return FoodSafetyDtos.OccurrenceStatus.MISSED;
        }
        if (date.isAfter(today) || now.toLocalTime().isBefore(time)) {
            return FoodSafetyDtos.OccurrenceStatus.UPCOMING;
        }
        long late = Duration.between(time, now.toLocalTime()).toMinutes();
        return late < GRACE.toMinutes()
            ? FoodSafetyDtos.OccurrenceStatus.DUE
            : FoodSafetyDtos.OccurrenceStatus.OVERDUE;
    }

    /** Дали дневникът е включен към датата. */
    private static boolean activeOn(Journal journal, LocalDate date) {
        // No activation moment means active on every date. Otherwise the journal is active from
        // the Sofia date of activation on, including that whole day.
        return journal.getActiveSince() == null
            || !journal.getActiveSince().atZone(SOFIA).toLocalDate().isAfter(date);
    }

    /** Дали часът е преди включването на дневника в деня на включването. */
    private static boolean beforeActivation(Journal journal, LocalDate date, LocalTime time) {
        // Activated at 10:15:40: the 10:00 slot that day is skipped, while the 10:15 slot counts
        // because seconds are dropped. Other days are unaffected.
        if (journal.getActiveSince() == null) return false;
        ZonedDateTime since = journal.getActiveSince().atZone(SOFIA);
        return since.toLocalDate().equals(date)
            && time.isBefore(since.toLocalTime().withSecond(0).withNano(0));
    }

    // ----------------------------------------------------------------
    // Прикачени файлове
    // ----------------------------------------------------------------

    @Transactional
    public JournalAttachmentResponse addAttachment(UUID journalId, UUID entryId,
                                                   String fileName, byte[] bytes, String title,
                                                   LocalDate validUntil, String uploadedBy) {
        // Content is checked before any lookup. A null entryId attaches the file to the journal
        // itself; otherwise the entry must belong to the same journal.
        checkAttachment(bytes);
        Journal journal = findJournal(journalId);
        JournalEntry entry = null;
        if (entryId != null) {
            entry = journalEntryRepository.findById(entryId).orElseThrow(() ->
                new NoSuchElementException("Записът не е намерен: " + entryId));
            if (!entry.getJournal().getId().equals(journalId)) {
                throw new IllegalArgumentException("Записът е от друг дневник.");
            }
        }
        return attach(journal, entry, fileName, bytes, title, validUntil, uploadedBy);
    }

    private static void checkAttachment(byte[] bytes) {
        // Refuses empty files, files over 15 × 1024 × 1024 = 15,728,640 bytes (exactly that size
        // passes), and any signature other than PDF, JPEG or PNG.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Файлът е празен.");
        }
        if (bytes.length > MAX_ATTACHMENT_BYTES) {
            throw new IllegalArgumentException("Файлът е над 15 MB.");
        }
        if (mediaTypeOf(bytes) == null) {
            throw new IllegalArgumentException("Приемат се PDF, JPG и PNG файлове.");
        }
    }

    /** Прикача файл; един и същ файл към едно и също място се записва веднъж. */
    private JournalAttachmentResponse attach(Journal journal, JournalEntry entry,
                                             String fileName, byte[] bytes, String title,
                                             LocalDate validUntil, String uploadedBy) {
        // Checked again here because filePestControlProtocol calls attach directly.
        checkAttachment(bytes);
        String mediaType = mediaTypeOf(bytes);
        UUID journalId = journal.getId();
        UUID entryId = entry == null ? null : entry.getId();
        String sha256 = sha256(bytes);
        // The id depends on the journal, the entry (the text "null" for journal-level files) and
        // the content hash. The same bytes attached to the same place map to one row, whatever the
        // name or title.
        UUID id = derivedId("journal-attachment", journalId, entryId, sha256);

        JournalAttachment existing = attachmentRepository.findById(id).orElse(null);
        if (existing != null) {
            // Редът може да е пристигнал без съдържанието - тогава то се допълва.
            if (!arrived(existing.getContent(), existing.getSha256())) {
                // When the row exists without matching content, the bytes are filled in; the name
                // and title of this call are ignored.
                existing.setContent(bytes);
                return toAttachmentResponse(attachmentRepository.save(existing));
            }
            return toAttachmentResponse(existing);
        }

        // A blank name becomes "файл" plus the type's extension. Longer names keep their last 255
        // characters, so the extension survives.
        String name = fileName == null || fileName.isBlank()
            ? "файл" + extensionOf(mediaType) : fileName.trim();
        if (name.length() > 255) name = name.substring(name.length() - 255);

        JournalAttachment attachment = JournalAttachment.builder()
            .id(id)
            .journal(journal)
            .entry(entry)
            .fileName(name)
            .mediaType(mediaType)
            .sizeBytes(bytes.length)
            .sha256(sha256)
            .content(bytes)
            .title(blankToNull(title))
            .validUntil(validUntil)
            .uploadedAt(clock.instant())
            .uploadedBy(uploadedBy)
            .build();
        return toAttachmentResponse(attachmentRepository.save(attachment));
    }

    /** Прикачените файлове към дневника, без съдържанието им. */
    @Transactional(readOnly = true)
    public List<JournalAttachmentResponse> attachments(UUID journalId) {
        // Called only so that an unknown journal fails with NoSuchElementException.
        findJournal(journalId);
        return attachmentRepository.findMetaByJournalId(journalId);
    }

    /** Файлът със съдържанието; грешка, ако съдържанието още не е пристигнало. */
    @Transactional(readOnly = true)
    public JournalAttachment attachment(UUID attachmentId) {
        JournalAttachment attachment = attachmentRepository.findById(attachmentId)
            .orElseThrow(() -> new NoSuchElementException(
                "Файлът не е намерен: " + attachmentId));
        // A row present without valid content is reported as not found.
        if (!arrived(attachment.getContent(), attachment.getSha256())) {
            throw new NoSuchElementException("Файлът още не е пристигнал на тази каса.");
        }
        return attachment;
    }

    /** Дали съдържанието е налице и отговаря на контролната сума. */
    public static boolean arrived(byte[] content, String sha256) {
        // The hex digests are compared ignoring case, so an upper-case stored hash still matches
        // the lower-case output of sha256.
        return content != null && content.length > 0
            && sha256 != null && sha256(content).equalsIgnoreCase(sha256);
    }

    /** Типът на файла по първите му байтове: PDF, JPEG или PNG; иначе null. */
    public static String mediaTypeOf(byte[] bytes) {
        // Checks the well-known leading signatures: "%PDF" for PDF, FF D8 FF for JPEG, and 0x89
        // followed by "PNG" for PNG. Callers reject a null array before calling it.
        if (bytes.length >= 4 && bytes[0] == '%' && bytes[1] == 'P'
                && bytes[2] == 'D' && bytes[3] == 'F') {
            return "application/pdf";
        }
        if (bytes.length >= 3 && ((bytes[0] & 0xFF) == 0xFF) && ((bytes[1] & 0xFF) == 0xD8)
                && ((bytes[2] & 0xFF) == 0xFF)) {
            return "image/jpeg";
        }
        if (bytes.length >= 8 && ((bytes[0] & 0xFF) == 0x89) && bytes[1] == 'P'
                && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        return null;
    }

    private static String extensionOf(String mediaType) {
        // Everything other than PDF and PNG maps to .jpg, which covers image/jpeg, the only other
        // type mediaTypeOf returns.
        return switch (mediaType) {
            case "application/pdf" -> ".pdf";
            case "image/png" -> ".png";
            default -> ".jpg";
        };
    }

    /** Файловете на записите, групирани по запис. */
    private Map<UUID, List<JournalAttachmentResponse>> filesOf(List<JournalEntry> entries) {
        // An empty entry list returns without querying.
        if (entries.isEmpty()) return Map.of();
        var ids = entries.stream().map(JournalEntry::getId).toList();
        return attachmentRepository.findMetaByEntryIds(ids).stream()
            .collect(Collectors.groupingBy(JournalAttachmentResponse::entryId,
                LinkedHashMap::new, Collectors.toList()));
    }

    /** Отпечатък на записите и файловете на деня - променя се при всяка промяна в тях. */
    private static String fingerprint(List<JournalEntry> entries,
                                       Map<UUID, List<JournalAttachmentResponse>> files) {
        List<String> lines = new ArrayList<>();
        for (JournalEntry entry : entries) {
            // Each entry gives its id, completedAt in epoch milliseconds and a pending marker, so
            // filling, completing or re-timing an entry changes its line.
            StringBuilder line = new StringBuilder()
                .append(entry.getId()).append('|')
                .append(entry.getCompletedAt() == null ? "" : entry.getCompletedAt().toEpochMilli())
                .append(entry.isPending() ? "|pending" : "");
            // Партидите се допълват, без completedAt да се променя.
            if (entry.getScheduledTime() == null
                    && entry.getValues().stream()
                        .anyMatch(v -> "preparedAt".equals(v.getUnitName()))) {
                // Values are sorted by key, and the note and corrective action are appended before
                // hashing. A newly filled step or an appended note therefore changes the hash; a
                // null note is written as "null".
                StringBuilder held = new StringBuilder();
                entry.getValues().stream()
                    .sorted(Comparator.comparing(JournalEntryValue::getUnitName))
                    .forEach(v -> held.append(v.getUnitName()).append('=').append(v.getValue()).append(';'));
                held.append(entry.getNote()).append(';').append(entry.getCorrectiveAction());
                line.append("|batch:")
                    .append(sha256(held.toString().getBytes(StandardCharsets.UTF_8)));
            }
            // File ids are sorted, and the entry lines are sorted before hashing, so neither query
            // order nor entry order affects the result.
            files.getOrDefault(entry.getId(), List.of()).stream()
                .map(f -> String.valueOf(f.id())).sorted()
                .forEach(id -> line.append('|').append(id));
            lines.add(line.toString());
        }
        lines.sort(String::compareTo);
        return sha256(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** Идентификатор, изведен от вида и частите - едни и същи части дават един и същ идентификатор. */
    static UUID derivedId(String kind, Object... parts) {
        // Joins the kind and the parts with "|" and builds a name-based (MD5, version 3) UUID.
        // Null parts become the text "null"; for a journal-time row at 08:00, the hashed text is
        // "journal-time|<journal id>|08:00".
        StringBuilder name = new StringBuilder(kind);
        for (Object part : parts) name.append('|').append(part);
        return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static String sha256(byte[] bytes) {
        // Lower-case hex of the SHA-256 digest, 64 characters long.
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 липсва в JVM", e);
        }
    }

    // ----------------------------------------------------------------
    // Помощни функции
    // ----------------------------------------------------------------

    private Journal findJournal(UUID id) {
        return journalRepository.findById(id)
            .orElseThrow(() -> new NoSuchElementException("Дневникът не е намерен: " + id));
    }

    /** По реда на сортиране, после по име. */
    private static List<Journal> sorted(List<Journal> journals) {
        // Sorts a copy, leaving the repository's list unchanged; equal orders fall back to names
        // compared ignoring case.
        List<Journal> copy = new ArrayList<>(journals);
        copy.sort(Comparator.comparingInt(Journal::getSortOrder)
            .thenComparing(Journal::getName, String.CASE_INSENSITIVE_ORDER));
        return copy;
    }

    /** Дните от седмицата в естествения им ред. */
    private static List<DayOfWeek> dayList(Set<DayOfWeek> days) {
        // Days come out Monday to Sunday, whatever the set's iteration order.
        return Arrays.stream(DayOfWeek.values())
            .filter(days::contains)
            .toList();
    }

    private static String blankToNull(String text) {
        // A kept text is also trimmed.
        return text == null || text.isBlank() ? null : text.trim();
    }

    private JournalResponse toResponse(Journal journal) {
        // The raw parsed fields and the form from JournalForms.form are returned side by side.
        List<FoodSafetyDtos.JournalField> fields =
            JournalForms.parseFields(journal.getFieldsJson());
        return new JournalResponse(
            journal.getId(),
            journal.getName(),
            journal.getKind(),
            JournalKept.kindTitle(journal),
            journal.isActive(),
            journal.isInTasks(),
            journal.isOnDemand(),
            journal.getInstructions(),
            journal.getSortOrder(),
            journal.getActiveSince(),
            journal.getUnits().stream()
                .map(u -> new FoodSafetyDtos.JournalUnitDto(u.getName(), u.getMinValue(), u.getMaxValue()))
                .collect(Collectors.toList()),
            journal.getScheduleTimes().stream()
                .map(JournalKept::schedule)
                .collect(Collectors.toList()),
            fields,
            JournalForms.form(journal),
            journal.getKindCode());
    }

    /**
     * Package-visible overload that reads the hold hours on demand.
     */
    JournalEntryResponse toEntryResponse(JournalEntry entry,
                                                 List<JournalAttachmentResponse> files) {
        return toEntryResponse(entry, files, this::holdHours);
    }

    /** @param hours часовете за задържане, нужни за падежите на стъпките на партида. */
    private JournalEntryResponse toEntryResponse(JournalEntry entry,
                                                 List<JournalAttachmentResponse> files,
                                                 IntSupplier hours) {
        Map<String, String> values = new LinkedHashMap<>();
        List<FoodSafetyDtos.EntryValue> items = new ArrayList<>();
        // Values follow sortOrder, and the map keeps that order. A missing stored label falls back
        // to JournalForms.unitLabel of the key.
        List<JournalEntryValue> ordered = new ArrayList<>(entry.getValues());
        ordered.sort(Comparator.comparingInt(JournalEntryValue::getSortOrder));
        for (JournalEntryValue value : ordered) {
            values.put(value.getUnitName(), value.getValue());
            String label = value.getLabel() != null
                ? value.getLabel() : JournalForms.unitLabel(value.getUnitName());
            items.add(new FoodSafetyDtos.EntryValue(
                value.getUnitName(), label, value.getValue(), value.isDeviation()));
        }

        // Падежите на по-късните стъпки - само за партиди без час от графика.
        List<FoodSafetyDtos.LaterStepDue> steps = List.of();
        // Step dues are computed only for unscheduled entries with a preparedAt value, using the
        // current Sofia time and STEP_EARLY.
        if (entry.getScheduledTime() == null && values.get("preparedAt") != null) {
            List<FoodSafetyDtos.JournalField> form = JournalForms.form(entry.getJournal());
            List<HaccpJournalPlan.LaterStep> later =
                stepsOf(entry.getJournal(), form, values, hours);
            if (!later.isEmpty()) {
                steps = BatchEntries.dues(
                    later, form, entry.getEntryDate(), values,
                    entry.getCompletedAt(), LocalDateTime.now(clock), STEP_EARLY);
            }
        }
        return new JournalEntryResponse(
            entry.getId(),
            entry.getJournal().getId(),
            entry.getJournal().getName(),
            entry.getJournal().getKind(),
            entry.getScheduledTime(),
            entry.getEntryDate(),
            entry.getCompletedAt(),
            entry.getCompletedBy(),
            entry.isDeviation(),
            entry.getCorrectiveAction(),
            entry.getNote(),
            values,
            items,
            files,
            entry.isPending(),
            entry.getSourceKind(),
            entry.getSourceId(),
            DeliveryEntries.readGoods(entry.getGoodsJson()),
            steps);
    }

    private static JournalAttachmentResponse toAttachmentResponse(JournalAttachment a) {
        return new JournalAttachmentResponse(
            a.getId(),
            a.getJournal().getId(),
            a.getEntry() == null ? null : a.getEntry().getId(),
            a.getFileName(),
            a.getMediaType(),
            a.getSizeBytes(),
            a.getSha256(),
            a.getTitle(),
            a.getValidUntil(),
            a.getUploadedAt(),
            a.getUploadedBy());
    }

    /** Променя полетата на формата под заключване; без промяна нищо не се записва. */
    @Transactional
    public JournalResponse updateFields(UUID id,
                                         UnaryOperator<List<FoodSafetyDtos.JournalField>> change) {
        // Locks and reloads the journal and refuses an unreadable form. The changed and the
        // current fields then pass through the same JournalKept.form call; when the results are
        // equal, nothing is saved.
        Journal journal = lockedNow(id);
        List<FoodSafetyDtos.JournalField> current = readableFields(journal);
        Set<String> unitNames = unitNames(journal);
        List<FoodSafetyDtos.JournalField> fields =
            JournalKept.form(journal.getFieldsJson(), change.apply(current), unitNames);
        if (fields.equals(JournalKept.form(journal.getFieldsJson(), current, unitNames))) {
            return toResponse(journal);
        }
        journal.setFieldsJson(JournalKept.fieldsText(journal.getFieldsJson(), fields, unitNames));
        return toResponse(journalRepository.save(journal));
    }

    /** Променя формата заедно с графика и начина на попълване. */
    @Transactional
    public JournalResponse convertForm(UUID id,
                                       UnaryOperator<List<FoodSafetyDtos.JournalField>> change,
                                       List<LocalTime> times, boolean onDemand, boolean inTasks) {
        Journal journal = lockedNow(id);
        List<FoodSafetyDtos.JournalField> current = readableFields(journal);
        Set<String> unitNames = unitNames(journal);
        List<FoodSafetyDtos.JournalField> fields =
            JournalKept.form(journal.getFieldsJson(), change.apply(current), unitNames);
        // Requested times are reduced to minutes and duplicates collapse; an empty set requires
        // on-demand filling.
        Set<LocalTime> wanted = new LinkedHashSet<>();
        (times == null ? List.<LocalTime>of() : times)
            .forEach(t -> wanted.add(t.withSecond(0).withNano(0)));
        if (wanted.isEmpty() && !onDemand) {
            throw new IllegalArgumentException(
                "Задай поне един час за попълване или разреши попълване при нужда.");
        }
        // Unwanted schedule rows are removed, and kept rows keep their weekdays. New rows apply
        // every day, with an id derived from the journal and the time.
        journal.getScheduleTimes()
            .removeIf(s -> !wanted.contains(s.getCheckTime().withSecond(0).withNano(0)));
        for (LocalTime time : wanted) {
            boolean there = journal.getScheduleTimes().stream()
                .anyMatch(s -> s.getCheckTime().withSecond(0).withNano(0).equals(time));
            if (!there) {
                journal.getScheduleTimes().add(JournalScheduleTime.builder()
                    .id(derivedId("journal-time", journal.getId(), time))
                    .journal(journal).checkTime(time)
                    .daysOfWeek(JournalScheduleTime.formatDays(
                        EnumSet.allOf(DayOfWeek.class)))
                    .build());
            }
        }
        journal.setFieldsJson(JournalKept.fieldsText(journal.getFieldsJson(), fields, unitNames));
        journal.setOnDemand(onDemand);
        journal.setInTasks(inTasks);
        return toResponse(journalRepository.save(journal));
    }

    /** Дневниците с нечетима форма. */
    @Transactional(readOnly = true)
    public Set<UUID> unreadableForms() {
        Set<UUID> ids = new LinkedHashSet<>();
        // Covers all journals, retired ones too, in repository order.
        for (Journal journal : journalRepository.findAll()) {
            if (!JournalForms.fieldsReadable(journal.getFieldsJson())) ids.add(journal.getId());
        }
        return ids;
    }

    @Transactional
    public JournalResponse switchOn(UUID id) {
        // The current instant is handed over as the activation moment.
        return fixRow(id, journal -> JournalRowFixes.switchOn(journal, clock.instant()));
    }

    @Transactional
    public JournalResponse allowOnDemand(UUID id) {
        return fixRow(id, JournalRowFixes::allowOnDemand);
    }

    @Transactional
    public JournalResponse setPointLimits(UUID id, String point,
                                          BigDecimal min, BigDecimal max) {
        return fixRow(id, journal -> JournalRowFixes.pointLimits(journal, point, min, max));
    }

    /** Прилага поправка към заключения дневник; записва само ако поправката е променила нещо. */
    private JournalResponse fixRow(UUID id, Predicate<Journal> change) {
        // readableFields runs only for its check: a journal with an unreadable form is refused
        // before the change runs. The predicate reports whether it altered the journal, and only
        // then is it saved.
        Journal journal = lockedNow(id);
        readableFields(journal);
        return toResponse(change.test(journal) ? journalRepository.save(journal) : journal);
    }

    /** Дневникът, прочетен наново под заключване за запис. */
    private Journal lockedNow(UUID id) {
        Journal journal = findJournal(id);
        // Pending changes are flushed first, because refresh reloads the row from the database and
        // would discard them. The pessimistic write lock lasts until the transaction ends. A
        // detached journal or a missing entity manager leaves it unlocked.
        if (entityManager != null && entityManager.contains(journal)) {
            entityManager.flush();
            entityManager.refresh(journal, LockModeType.PESSIMISTIC_WRITE);
        }
        return journal;
    }

    /** Полетата на формата; грешка, ако формата е нечетима. */
    private static List<FoodSafetyDtos.JournalField> readableFields(Journal journal) {
        if (!JournalForms.fieldsReadable(journal.getFieldsJson())) {
            throw new IllegalStateException(JournalKept.unreadable(journal.getName()));
        }
        return JournalForms.parseFields(journal.getFieldsJson());
    }

    /** Имената на точките за отчитане. */
    private static Set<String> unitNames(Journal journal) {
        Set<String> names = new LinkedHashSet<>();
        // Trimmed names in unit order, with duplicates collapsed.
        journal.getUnits().forEach(u -> names.add(u.getName().trim()));
        return names;
    }
}
