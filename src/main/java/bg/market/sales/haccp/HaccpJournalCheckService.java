package bg.market.sales.haccp;

import bg.market.replication.PeerDirectory;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalCreateRequest;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;
import bg.market.sales.service.JournalService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Проверява настройките на дневниците спрямо плана по НАССР и записите в тях и прилага
 * предложените поправки.
 */
@Service
public class HaccpJournalCheckService {

    private final JournalService journals;
    private final HaccpProfileRepository profiles;
    private final HaccpEditionRepository editions;
    private final HaccpRoomRepository rooms;
    private final HaccpEquipmentRepository equipment;
    private final HaccpColdUnitRepository coldUnits;
    private final ObjectMapper json;
    private final Clock clock;
    private final HaccpFoodGroups groups;

    /** Последният резултат, вързан с поколението на данните и с деня. */
    private volatile Cached cached;
    private final AtomicLong generation = new AtomicLong();

    private record Cached(HaccpDtos.JournalCheckResponse check, LocalDate day, String top, boolean profileSaved,
                          long generation, HaccpDtos.ReviewFacts review) {
    }

    /** Кодовете на редовете, които "Днес" показва като напомняния. */
    static final Set<String> REMINDER_CODES = Set.of("CALIBRATION_DUE");

    /** Колко дни назад се гледат новоназначените. */
    static final int HIRES_WINDOW_DAYS = 120;

    private HaccpPersonRepository people;

    private HaccpDocumentService documents;

    private HaccpRecordsReader recordsReader;

    /** След неуспешно четене на записите новият опит идва след толкова време. */
    static final Duration RECORDS_RETRY = Duration.ofHours(1);

    private static final Logger log = LoggerFactory.getLogger(HaccpJournalCheckService.class);

    private record RecordsCache(LocalDate day, List<HaccpDtos.JournalCheckRow> rows,
                                boolean failed, Instant retryAt) {
    }

    /** Редовете по записите, пазени до края на деня. */
    private volatile RecordsCache recordsCache;

    /** Записите се четат само от една нишка наведнъж. */
    private final Object recordsLock = new Object();

    @Autowired
    public HaccpJournalCheckService(JournalService journals, HaccpProfileRepository profiles,
                                    HaccpEditionRepository editions, HaccpRoomRepository rooms,
                                    HaccpEquipmentRepository equipment, HaccpColdUnitRepository coldUnits,
                                    ObjectMapper json) {
        this(journals, profiles, editions, rooms, equipment, coldUnits, json, Clock.system(HaccpService.SOFIA));
    }

    HaccpJournalCheckService(JournalService journals, HaccpProfileRepository profiles,
                             HaccpEditionRepository editions, HaccpRoomRepository rooms,
                             HaccpEquipmentRepository equipment, HaccpColdUnitRepository coldUnits,
                             ObjectMapper json, Clock clock) {
        this.journals = journals;
        this.profiles = profiles;
        this.editions = editions;
        this.rooms = rooms;
        this.equipment = equipment;
        this.coldUnits = coldUnits;
        this.json = json;
        this.clock = clock.withZone(HaccpService.SOFIA);
        this.groups = HaccpFoodGroups.bfsa();
    }

    public HaccpDtos.JournalCheckResponse check() {
        return check(false);
    }

    public HaccpDtos.JournalCheckResponse check(boolean fresh) {
        HaccpDtos.JournalCheckResponse definitions = checkNow().check();
        HaccpDtos.JournalCheckResponse check = withRecords(definitions, records(fresh));
        return recordsReader == null ? check : check.withRecordsChecked();
    }

    private Cached checkNow() {
        long begun = generation.get();
        Cached made = readOnly(() -> make(begun));
        /* Резултатът се запомня само ако данните не са се сменили междувременно. */
        if (generation.get() == begun) {
            cached = made;
        }
        return made;
    }

    private Cached make(long begun) {
        Computed computed = compute();
        HaccpJournalCheck.Outcome outcome = computed.outcome();
        HaccpDtos.JournalCheckRow top = outcome.top();
        return new Cached(outcome.response(clock.instant(), computed.edition()), LocalDate.now(clock),
                top == null ? null : top.title(), outcome.profileSaved(), begun,
                outcome.profileSaved() ? computed.review() : null);
    }

    public HaccpDtos.JournalCheckStatus status() {
        Cached last = cached;
        boolean current = last != null && last.generation() == generation.get() && last.day().equals(LocalDate.now(clock));
        Cached today = current ? last : checkNow();

        List<HaccpDtos.JournalCheckRow> records = records(false);
        HaccpDtos.JournalCheckResponse check = withRecords(today.check(), records);

        HaccpDtos.JournalCheckRow top = check.rows().stream()
                .filter(r -> !"INFO".equals(r.level())).findFirst().orElse(null);

        List<HaccpDtos.JournalCheckRow> reminders = today.check().rows().stream()
                .filter(r -> REMINDER_CODES.contains(r.code())).toList();

        return new HaccpDtos.JournalCheckStatus(
                check.checkedAt(), check.activitiesKnown(), check.serious(), check.legal(), check.warnings(),
                top == null ? null : top.title(), today.profileSaved(), records, reminders, withHires(withDocuments(today.review())));
    }

    /** Добавя новоназначените без встъпителен инструктаж след назначаването. */
    private HaccpDtos.ReviewFacts withHires(HaccpDtos.ReviewFacts review) {
        if (review == null || people == null) {
            return review;
        }
        try {
            return review.withHires(
                    readOnly(() -> people.findByHiredOnGreaterThanEqual(LocalDate.now(clock).minusDays(HIRES_WINDOW_DAYS)).stream()
                            .filter(person -> person.getInductionDate() == null || person.getInductionDate().isBefore(person.getHiredOn()))
                            .sorted(Comparator.comparing(HaccpPerson::getEmployeeId))
                            .map(person -> new HaccpDtos.HireFact(person.getEmployeeId(),
                                    person.getHiredOn(), person.getInductionDate()))
                            .toList()));
        } catch (RuntimeException e) {
            log.warn("HACCP: the hiring days for \"Днес\" could not be read: {}", e.toString());
            return review;
        }
    }

    @Autowired(required = false)
    void setPeople(HaccpPersonRepository people) {
        this.people = people;
    }

    private HaccpDtos.ReviewFacts withDocuments(HaccpDtos.ReviewFacts review) {
        if (review == null || documents == null) {
            return review;
        }
        try {
            return review.withDocuments(readOnly(documents::facts));
        } catch (RuntimeException e) {
            log.warn("HACCP: the papers for \"Днес\" could not be read: {}", e.toString());
            return review;
        }
    }

    @Autowired(required = false)
    void setDocuments(HaccpDocumentService documents) {
        this.documents = documents;
    }

    @Autowired(required = false)
    void setRecordsReader(HaccpRecordsReader recordsReader) {
        this.recordsReader = recordsReader;
    }

    /**
     * Редовете от проверката по записите на дневниците. При грешка се пазят днешните редове отпреди
     * и се добавя ред за неуспеха.
     */
    List<HaccpDtos.JournalCheckRow> records(boolean fresh) {
        if (recordsReader == null) {
            return List.of();
        }
        if (!fresh) {
            List<HaccpDtos.JournalCheckRow> kept = keptRecords();
            if (kept != null) {
                return kept;
            }
        }
        synchronized (recordsLock) {
            if (!fresh) {
                List<HaccpDtos.JournalCheckRow> kept = keptRecords();
                if (kept != null) {
                    return kept;
                }
            }
            LocalDate day = LocalDate.now(clock);
            try {
                HaccpRecordsCheck.Inputs inputs = recordsReader.read(LocalDateTime.now(clock));
                List<HaccpDtos.JournalCheckRow> rows = HaccpRecordsCheck.run(inputs, groups);
                recordsCache = new RecordsCache(day, rows, false, null);
                return rows;
            } catch (RuntimeException e) {
                log.warn("HACCP: проверката по записите на дневниците не можа да се направи - показва се проверката на"
                        + " настройките и редовете по записите от по-рано днес, ако ги има: {}", e.toString());
                RecordsCache before = recordsCache;
                List<HaccpDtos.JournalCheckRow> rows = new ArrayList<>();
                if (before != null && before.day().equals(day)) {
                    before.rows().stream().filter(r -> !"RECORDS_FAILED".equals(r.code())).forEach(rows::add);
                }
                rows.add(HaccpRecordsCheck.failed());
                recordsCache = new RecordsCache(day, List.copyOf(rows), true, clock.instant().plus(RECORDS_RETRY));
                return recordsCache.rows();
            }
        }
    }

    /** Днешните пазени редове; след неуспех само докато не дойде времето за нов опит. */
    private List<HaccpDtos.JournalCheckRow> keptRecords() {
        RecordsCache c = recordsCache;
        if (c == null || !c.day().equals(LocalDate.now(clock))) {
            return null;
        }
        if (c.failed() && !clock.instant().isBefore(c.retryAt())) {
            return null;
        }
        return c.rows();
    }

    void forgetRecords() {
        recordsCache = null;
    }

    private List<HaccpDtos.JournalCheckRow> recordsKept() {
        List<HaccpDtos.JournalCheckRow> kept = keptRecords();
        return kept == null ? List.of() : kept;
    }

    /** Слива редовете по записите с проверката на настройките, подредени по тежест. */
    static HaccpDtos.JournalCheckResponse withRecords(HaccpDtos.JournalCheckResponse check,
                                                      List<HaccpDtos.JournalCheckRow> records) {
        if (records == null || records.isEmpty()) {
            return check;
        }
        List<String> levels = List.of("SERIOUS", "LEGAL", "WARNING", "INFO");
        List<HaccpDtos.JournalCheckRow> rows = new ArrayList<>(check.rows());
        rows.addAll(records);
        rows.sort(Comparator.comparingInt(r -> levels.indexOf(r.level())));
        int serious = check.serious() + (int) records.stream().filter(r -> "SERIOUS".equals(r.level())).count();
        int legal = check.legal() + (int) records.stream().filter(r -> "LEGAL".equals(r.level())).count();
        int warnings = check.warnings() + (int) records.stream().filter(r -> "WARNING".equals(r.level())).count();
        return new HaccpDtos.JournalCheckResponse(check.checkedAt(), check.activitiesKnown(), check.edition(),
                serious, legal, warnings, List.copyOf(rows), check.recordsChecked());
    }

    @Autowired(required = false)
    void setTransactionManager(PlatformTransactionManager manager) {
        TransactionTemplate t = new TransactionTemplate(manager);
        t.setReadOnly(true);
        this.readOnly = t;
    }

    private TransactionTemplate readOnly;

    /** Изпълнява работата в транзакция само за четене, ако има мениджър на транзакции. */
    private <T> T readOnly(Supplier<T> work) {
        return readOnly == null ? work.get() : readOnly.execute(status -> work.get());
    }

    public void invalidate() {
        generation.incrementAndGet();
        cached = null;
    }

    /** В транзакция запомненото се забравя отново след потвърждаването ѝ. */
    public void invalidateOnceCommitted() {
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new InvalidateAfterCommit(this));
        } else {
            invalidate();
        }
    }

    record InvalidateAfterCommit(HaccpJournalCheckService check) implements TransactionSynchronization {
        @Override
        public void afterCommit() {
            check.invalidate();
        }
    }

    /** Поправката се търси в нова проверка, за да не се приложи остаряла. */
    @Transactional
    public HaccpDtos.JournalFixResponse fix(String fixId) {
        if (fixId == null || fixId.isBlank()) {
            throw new IllegalArgumentException("Липсва коя поправка да се направи.");
        }
        Computed now = compute();
        HaccpJournalCheck.FixAction action = now.outcome().fixes().get(fixId.trim());
        if (action == null) {
            throw new IllegalStateException("Тази поправка вече не е нужна - проверката е направена отново.");
        }

        String message = apply(action, now.outcome().facts());
        invalidate();
        invalidateOnceCommitted();

        return new HaccpDtos.JournalFixResponse(message, withRecords(make(generation.get()).check(), recordsKept()));
    }

    private String apply(HaccpJournalCheck.FixAction action, HaccpJournalPlan.Facts facts) {
        switch (action.kind()) {
            case "TEMPLATE" -> {
                HaccpJournalPlan.Template t = HaccpJournalPlan.template(action.key(), facts);
                if (t == null) {
                    throw new IllegalStateException("Непознат шаблон на дневник: " + action.key());
                }
                List<FoodSafetyDtos.JournalScheduleDto> schedule = t.times().stream()
                        .map(time -> new FoodSafetyDtos.JournalScheduleDto(time, List.of())).toList();
                JournalResponse made = journals.createWithId(t.id(), new JournalCreateRequest(
                        t.name(), JournalKind.CUSTOM, true, t.inTasks(), true, t.instructions(), null,
                        List.of(), schedule, t.fields()));
                return "Дневникът „" + made.name() + "“ е създаден и включен.";
            }
            case "ACTIVATE" -> {
                JournalResponse saved = journals.switchOn(action.journalId());
                return "Дневникът „" + saved.name() + "“ е включен.";
            }
            case "ON_DEMAND" -> {
                JournalResponse saved = journals.allowOnDemand(action.journalId());
                return "„" + saved.name() + "“ вече се попълва и при нужда.";
            }
            case "LIMITS" -> {
                journals.setPointLimits(action.journalId(), action.key(), action.min(), action.max());
                return "„" + JournalForms.unitLabel(action.key()) + "“: границите вече са "
                        + JournalForms.limitsText(action.min(), action.max(), "°C") + ".";
            }
            case "FIELD_LIMIT" -> {
                final BigDecimal[] dropped = new BigDecimal[1];
                journals.updateFields(action.journalId(), current -> {
                    FoodSafetyDtos.JournalField f = current.stream()
                            .filter(candidate -> action.key().equals(candidate.key())).findFirst()
                            .orElseThrow(() -> new IllegalStateException(
                                    "Полето вече го няма в дневника - проверката е направена отново."));
                    HaccpJournalCheck.judged(f);
                    /* Горната граница, ако е под новата долна, отпада. */
                    dropped[0] = HaccpJournalCheck.maxUnder(f, action.min());
                    return current.stream()
                            .map(candidate -> candidate == f ? withMin(candidate, action.min()) : candidate)
                            .collect(Collectors.toList());
                });
                return "Долната граница вече е " + JournalForms.formatNumber(action.min()) + " °C."
                        + (dropped[0] == null ? "" : " Горната граница ("
                        + JournalForms.formatNumber(dropped[0]) + " °C) беше под нея и отпадна.");
            }
            case "FIELD_ADD" -> {
                HaccpJournalCheck.Added[] added = new HaccpJournalCheck.Added[1];
                JournalResponse saved = journals.updateFields(action.journalId(), current -> {
                    added[0] = HaccpJournalCheck.withAdded(current, action.fields());
                    return added[0].fields();
                });
                return addedMessage(saved.name(), added[0]);
            }
            case "CONVERT" -> {
                HaccpJournalPlan.Template t = HaccpJournalPlan.template(action.key(), facts);
                if (t == null) {
                    throw new IllegalStateException("Непознат шаблон на дневник: " + action.key());
                }
                HaccpJournalCheck.Conversion[] made = new HaccpJournalCheck.Conversion[1];
                JournalResponse saved = journals.convertForm(action.journalId(), current -> {
                    made[0] = HaccpJournalCheck.converted(current, t);
                    return made[0].fields();
                }, t.times(), true, t.inTasks());
                HaccpJournalCheck.Conversion c = made[0];
                return "Дневникът „" + saved.name() + "“ е преработен по плана"
                        + (c.added().isEmpty() ? "" : ": добавени са " + quoted(c.added()))
                        + (c.optional().isEmpty() ? "" : "; вече не "
                                + (c.optional().size() == 1 ? "е задължително " : "са задължителни ")
                                + quoted(c.optional()))
                        + (t.times().isEmpty()
                                ? "; попълва се при нужда - при всяка партида."
                                : "; проверката е всеки ден в "
                                        + String.join(", ", t.times().stream()
                                                .map(time -> String.format("%02d:%02d", time.getHour(), time.getMinute()))
                                                .toList()) + ".");
            }
            case "FIELD_LIMITS" -> {
                final String[] label = {action.key()};
                final String[] limits = {""};
                journals.updateFields(action.journalId(), current -> {
                    List<FoodSafetyDtos.JournalField> fields =
                            HaccpJournalCheck.withLimits(current, action.key(), action.min(), action.max());
                    fields.stream().filter(f -> action.key().equalsIgnoreCase(f.key())).findFirst().ifPresent(f -> {
                        label[0] = f.label();
                        limits[0] = JournalForms.limitsText(f.min(), f.max(), "°C");
                    });
                    return fields;
                });
                return "„" + label[0] + "“: границите вече са " + limits[0] + ".";
            }
            default -> throw new IllegalStateException("Непозната поправка: " + action.kind());
        }
    }

    private static String addedMessage(String journal, HaccpJournalCheck.Added added) {
        if (added == null || (added.fieldLabels().isEmpty() && added.choices().isEmpty())) {
            return "В дневника „" + journal + "“ вече има всичко, което поправката добавя - нищо не е променено.";
        }
        List<String> parts = new ArrayList<String>();
        if (!added.choices().isEmpty()) {
            parts.add((added.choices().size() == 1 ? "изборът " : "изборите ") + quoted(added.choices()));
        }
        if (!added.fieldLabels().isEmpty()) {
            parts.add((added.fieldLabels().size() == 1 ? "полето " : "полетата ") + quoted(added.fieldLabels()));
        }
        boolean one = added.choices().size() + added.fieldLabels().size() == 1;
        return "В дневника „" + journal + "“ " + (one
                ? "е добавен" + (added.choices().isEmpty() ? "о" : "")
                : "са добавени") + " " + String.join(" и ", parts) + ".";
    }

    private static String quoted(List<String> values) {
        return String.join(", ", values.stream().map(v -> "„" + v + "“").toList());
    }

    /** Слага новата долна граница; горната отпада, ако е под нея. */
    private static FoodSafetyDtos.JournalField withMin(FoodSafetyDtos.JournalField f, BigDecimal min) {
        BigDecimal max = HaccpJournalCheck.maxUnder(f, min) != null ? null : f.max();
        return f.withLimits(min, max);
    }

    private record Computed(HaccpJournalCheck.Outcome outcome, Integer edition, HaccpDtos.ReviewFacts review) {
    }

    private Computed compute() {
        JsonNode answers = profiles.findByProfileKey("CURRENT")
                .map(p -> read(p.getAnswersJson())).orElse(null);

        HaccpEdition last = editions.findFirstByOrderByEditionDesc().orElse(null);
        Integer edition = last == null ? null : last.getEdition();

        List<HaccpDtos.RoomDto> roomList = rooms.findAll().stream()
                .map(r -> new HaccpDtos.RoomDto(r.getId(), r.getName(), r.getPurpose(),
                        r.getAreaM2(), r.getSurfaces(), r.getHandSinks(), r.getToolSinks(), r.getNote()))
                .toList();

        List<HaccpDtos.EquipmentDto> equipmentList = equipment.findAll().stream()
                .map(HaccpService::toDto).toList();

        List<HaccpDtos.ColdUnitDto> coldList = coldUnits.findAll().stream()
                .map(c -> new HaccpDtos.ColdUnitDto(c.getJournalId(), c.getUnitName(), c.getRoomId(),
                        c.getPurpose(), c.getThermometer(), c.getThermometerChecked(), c.getNote()))
                .toList();

        HaccpJournalCheck.Inputs inputs = new HaccpJournalCheck.Inputs(answers, edition,
                last == null ? null : read(last.getAnswersJson()),
                journals.listAll(), roomList, equipmentList, coldList, LocalDate.now(clock),
                singleTill(), journals.unreadableForms());
        HaccpDtos.ReviewFacts review = answers != null && answers.isObject()
                ? new HaccpDtos.ReviewFacts(reviewAnswers(answers, json), edition,
                        editions.firstApprovedAt()) : null;
        return new Computed(HaccpJournalCheck.run(inputs, groups), edition, review);
    }

    /** Отговорите от профила, които се пренасят в прегледа. */
    static final List<String> REVIEW_KEYS = List.of(
            "activities", "editionScheme", "internalAuditWindow",
            "pestCompany", "pestValidUntil", "animalByProducts", "animalByProductsCompany",
            "waterSource", "sewage");

    static ObjectNode reviewAnswers(JsonNode answers, ObjectMapper json) {
        ObjectNode out = json.createObjectNode();
        for (String key : REVIEW_KEYS) {
            JsonNode v = answers.get(key);
            if (v != null && !v.isNull()) {
                out.set(key, v.deepCopy());
            }
        }
        JsonNode abp = answers.get("abpContract");
        if (abp != null && abp.isObject()) {
            ObjectNode contract = out.putObject("abpContract");
            for (String key : List.of("company", "validUntil")) {
                if (abp.hasNonNull(key)) {
                    contract.set(key, abp.get(key).deepCopy());
                }
            }
        }
        JsonNode audits = answers.get("audits");
        if (audits != null && audits.isArray()) {
            ArrayNode list = out.putArray("audits");
            for (JsonNode audit : audits) {
                if (audit == null || !audit.isObject()) {
                    continue;
                }
                ObjectNode one = list.addObject();
                for (String key : List.of("year", "date", "plan", "edition")) {
                    if (audit.hasNonNull(key)) {
                        one.set(key, audit.get(key).deepCopy());
                    }
                }
            }
        }
        return out;
    }

    private PeerDirectory peers;

    @Autowired(required = false)
    void setPeers(PeerDirectory peers) {
        this.peers = peers;
    }

    /** Вярно, когато няма други каси; при грешка се приема, че има. */
    private boolean singleTill() {
        try {
            return peers != null && peers.all().isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private JsonNode read(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return json.readTree(text);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
