/*
 * Keeps one site's food-safety system: a questionnaire profile, numbered approved editions, staff
 * responsibilities, rooms, equipment, products, hazard analysis rows, cold units, an article-group
 * to food-group mapping and suppliers. Each part has its own repository. The list savers take a
 * whole list, validate every row, delete stored rows left out of it and move a row's updatedAt
 * only when its compared fields change. A deletion leaves no row behind, so stampRemoval records
 * its moment in a separate stamp row. lastChangeAt takes the newest of all these moments, and
 * system() compares it with the newest edition to report whether changes await approval.
 */
package bg.market.sales.haccp;

import bg.market.replication.ClusterMembership;
import bg.market.replication.KeptValues;
import bg.market.replication.SentFields;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * ХАСЕП система: профил на обекта, издания, отговорници, помещения,
 * оборудване, продукти, анализ на опасностите, хладилни съоръжения, групи
 * храни и доставчици.
 */
@Service
public class HaccpService {

    /** Съобщение, когато изданията се утвърждават другаде. */
    static final String MAIN_TILL_ONLY =
            "Изданията на системата се утвърждават от главната каса - тази, "
                    + "към която са присъединени останалите. Тук документите "
                    + "се преглеждат и печатат.";

    /**
     * Zone of the default clock and of every conversion from an instant to a local day, so
     * approval days, "today" and the bounds on signing and effective dates all fall on calendar
     * days in this zone.
     */
    static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** Таван на записаните отговори на въпросника. */
    static final int MAX_ANSWERS_BYTES = 256 * 1024;

    /** Таван на редовете в един записван списък. */
    static final int MAX_ROWS = 300;

    /** Познатите кодове на роли. */
    static final Set<String> ROLES = Set.of("TEAM_LEAD", "TEAM", "FS_LEAD", "FS_DEPUTY",
            "RESP_WATER", "RESP_CLEANING", "RESP_CHEMICALS", "RESP_WASTE",
            "RESP_LECTURER", "RESP_PEST", "RESP_RECEIVING", "RESP_STORAGE",
            "RESP_MONITORING", "RESP_TECHNOLOGY");

    /** Таван на съединените роли на един служител. */
    static final int MAX_ROLES_CHARS = 500;

    /**
     * Each save method below loads the whole table of its part with findAll and matches the
     * incoming list against it in memory.
     */
    private final HaccpProfileRepository profiles;
    private final HaccpEditionRepository editions;
    private final HaccpPersonRepository people;
    private final HaccpRoomRepository rooms;
    private final HaccpEquipmentRepository equipment;
    private final HaccpColdUnitRepository coldUnits;
    private final HaccpFoodGroupMapRepository foodGroups;
    private final HaccpSupplierRepository suppliers;
    private final HaccpSystemStampRepository stamps;
    private final HaccpProductRepository products;
    private final HaccpHazardRowRepository hazardRows;
    /**
     * Only isJoined is read from this, and only to decide whether editions are approved here.
     */
    private final ClusterMembership membership;
    /**
     * Serializes questionnaire answers and invalidated-document lists; parse failures on read turn
     * into null or an empty list rather than errors.
     */
    private final ObjectMapper json;
    /**
     * Every timestamp and every "today" in this class comes from this clock.
     */
    private final Clock clock;

    /**
     * Cap on invalidated entries after trimming and deduplication, checked in approveEdition
     * whether the list was sent or derived.
     */
    static final int MAX_INVALIDATED = 300;
    /**
     * Effective-from must lie within this many days on either side of today, both ends included:
     * today minus 366 days passes, today minus 367 fails.
     */
    static final int MAX_EFFECTIVE_DAYS = 366;

    /**
     * Spring uses this constructor, which delegates with the system clock set to SOFIA.
     */
    @Autowired
    public HaccpService(HaccpProfileRepository profiles,
                        HaccpEditionRepository editions,
                        HaccpPersonRepository people,
                        HaccpRoomRepository rooms,
                        HaccpEquipmentRepository equipment,
                        HaccpColdUnitRepository coldUnits,
                        HaccpFoodGroupMapRepository foodGroups,
                        HaccpSupplierRepository suppliers,
                        HaccpSystemStampRepository stamps,
                        HaccpProductRepository products,
                        HaccpHazardRowRepository hazardRows,
                        ClusterMembership membership,
                        ObjectMapper json) {
        this(profiles, editions, people, rooms, equipment, coldUnits, foodGroups,
                suppliers, stamps, products, hazardRows, membership, json,
                Clock.system(SOFIA));
    }

    /**
     * Package-private constructor taking any Clock, for example a fixed one, so that dates and
     * timestamps become predictable.
     */
    HaccpService(HaccpProfileRepository profiles,
                 HaccpEditionRepository editions,
                 HaccpPersonRepository people,
                 HaccpRoomRepository rooms,
                 HaccpEquipmentRepository equipment,
                 HaccpColdUnitRepository coldUnits,
                 HaccpFoodGroupMapRepository foodGroups,
                 HaccpSupplierRepository suppliers,
                 HaccpSystemStampRepository stamps,
                 HaccpProductRepository products,
                 HaccpHazardRowRepository hazardRows,
                 ClusterMembership membership,
                 ObjectMapper json,
                 Clock clock) {
        this.profiles = profiles;
        this.editions = editions;
        this.people = people;
        this.rooms = rooms;
        this.equipment = equipment;
        this.coldUnits = coldUnits;
        this.foodGroups = foodGroups;
        this.suppliers = suppliers;
        this.stamps = stamps;
        this.products = products;
        this.hazardRows = hazardRows;
        this.membership = membership;
        this.json = json;
        this.clock = clock;
    }

    // -- Цялото състояние наведнъж --------------------------------------

    /**
     * Цялото състояние на системата наведнъж. Промени "чакат утвърждаване",
     * когато последната промяна е по-нова от последното утвърдено издание.
     *
     * @param medical дали да се върнат и личните данни на служителите
     */
    @Transactional(readOnly = true)
    public HaccpDtos.SystemResponse system(boolean medical) {
        // Editions come newest first, so hist.get(0) is the latest approval.
        List<HaccpDtos.EditionResponse> hist = editions();
        Instant last = lastChangeAt();
        Instant utvarden = hist.isEmpty() ? null : hist.get(0).approvedAt();
        // Changes are pending when something changed after the latest approval, or when changes
        // exist but nothing has ever been approved. Example: a newest change at T plus one second
        // against an approval at T gives true; a change at exactly T gives false.
        boolean chaka = last != null && (utvarden == null || last.isAfter(utvarden));
        return new HaccpDtos.SystemResponse(profile(), hist, chaka, last,
                people(medical), rooms(), equipment(), coldUnits(), foodGroupMap(),
                suppliers(), medical, approvesEditions(),
                products(), hazardRows());
    }

    /** Моментът на последната промяна по която и да е част от системата. */
    Instant lastChangeAt() {
        // People and hazard rows contribute contentChangedAt rather than updatedAt, so a briefing
        // or an unchanged resave, which moves only updatedAt, does not make changes pending. The
        // stamp row stands in for deletions. Null moments are skipped, and the result is null when
        // no part holds any moment at all.
        return Stream.of(
                profiles.findAll().stream().map(HaccpProfile::getUpdatedAt),
                people.findAll().stream().map(HaccpPerson::getContentChangedAt),
                rooms.findAll().stream().map(HaccpRoom::getUpdatedAt),
                equipment.findAll().stream().map(HaccpEquipment::getUpdatedAt),
                coldUnits.findAll().stream().map(HaccpColdUnit::getUpdatedAt),
                foodGroups.findAll().stream().map(HaccpFoodGroupMap::getUpdatedAt),
                suppliers.findAll().stream().map(HaccpSupplier::getUpdatedAt),
                products.findAll().stream().map(HaccpProduct::getUpdatedAt),
                hazardRows.findAll().stream().map(HaccpHazardRow::getContentChangedAt),
                stamps.findAll().stream().map(HaccpSystemStamp::getChangedAt))
                .flatMap(s -> s).filter(java.util.Objects::nonNull)
                .max(Comparator.naturalOrder()).orElse(null);
    }

    /** Отбелязва момента на изтриване, за да се отчете като промяна. */
    private void stampRemoval(String by) {
        // The stamp is one row under key "CURRENT", created with the fixed HaccpIds.STAMP id on
        // the first deletion.
        Instant now = clock.instant();
        HaccpSystemStamp stamp = stamps.findByStampKey("CURRENT")
                .orElseGet(() -> HaccpSystemStamp.builder()
                        .id(HaccpIds.STAMP)
                        .stampKey("CURRENT")
                        .build());
        // Печатът не се връща назад, ако часовникът изостава.
        if (stamp.getChangedAt() != null && !now.isAfter(stamp.getChangedAt())) return;
        // An equal or earlier clock reading returns early and keeps the old author as well.
        // Example: stored 10:00:05 against now 10:00:03 leaves both changedAt and changedBy as
        // they were.
        stamp.setChangedAt(now);
        stamp.setChangedBy(by);
        stamps.save(stamp);
    }

    // -- Профил ----------------------------------------------------------

    @Transactional(readOnly = true)
    public HaccpDtos.ProfileResponse profile() {
        // With no stored profile all three fields are null. Unreadable stored text gives null
        // answers but still returns the stored author and time.
        return profiles.findByProfileKey("CURRENT")
                .map(p -> new HaccpDtos.ProfileResponse(
                        readAnswers(p.getAnswersJson()), p.getUpdatedAt(), p.getUpdatedBy()))
                .orElse(new HaccpDtos.ProfileResponse(null, null, null));
    }

    /** Запис на въпросника; без промяна печатът остава същият. */
    @Transactional
    public HaccpDtos.ProfileResponse saveProfile(JsonNode sent, String by) {
        // The single profile row is created on the first save with a fixed id and key "CURRENT".
        HaccpProfile p = profiles.findByProfileKey("CURRENT")
                .orElseGet(() -> HaccpProfile.builder()
                        .id(HaccpIds.PROFILE)
                        .profileKey("CURRENT")
                        .build());
        JsonNode stored = readAnswers(p.getAnswersJson());
        // Stored food-group codes unknown to the catalog are merged back before comparing, so a
        // client that shows only catalog codes does not wipe them.
        JsonNode answers = keptFoodGroups(stored, sent);
        // Runs before the unchanged check, so a non-object or oversized payload is rejected even
        // when nothing else would change.
        String text = writeAnswers(answers);
        // Unchanged answers, compared as JSON trees, return the stored values and keep the old
        // timestamp, so lastChangeAt does not move. A null stored tree (first save or unreadable
        // text) always leads to a write.
        if (stored != null && answers.equals(stored)) {
            return new HaccpDtos.ProfileResponse(stored, p.getUpdatedAt(), p.getUpdatedBy());
        }
        p.setAnswersJson(text);
        p.setUpdatedAt(clock.instant());
        p.setUpdatedBy(by);
        // The response is parsed back from the saved text, not taken from the sent node.
        HaccpProfile saved = profiles.save(p);
        return new HaccpDtos.ProfileResponse(
                readAnswers(saved.getAnswersJson()), saved.getUpdatedAt(), saved.getUpdatedBy());
    }

    /** Сериализира въпросника за запис и пази тавана му. */
    String writeAnswers(JsonNode answers) {
        // A missing body, JSON null, an array or a scalar all fail here with the same message.
        if (answers == null || !answers.isObject()) {
            throw new IllegalArgumentException("Отговорите на въпросника трябва да са обект.");
        }
        String text;
        try {
            text = json.writeValueAsString(answers);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Отговорите на въпросника не могат да се запишат: " + e.getOriginalMessage());
        }
        // The cap counts UTF-8 bytes of the compact JSON, 262144 in all; Cyrillic letters take two
        // bytes each, so about 131072 of them fit.
        if (text.getBytes(StandardCharsets.UTF_8).length > MAX_ANSWERS_BYTES) {
            throw new IllegalArgumentException("Отговорите на въпросника са над 256 KB.");
        }
        return text;
    }

    /**
     * Запазва записаните групи храни, непознати за каталога, които изпратеният
     * въпросник не може да покаже.
     */
    static JsonNode keptFoodGroups(JsonNode stored, JsonNode sent) {
        // Nothing to merge when there is no stored answer or the sent answer is not an object;
        // writeAnswers then rejects the non-object case.
        if (stored == null || sent == null || !sent.isObject()) return sent;
        // codesOf gives null for a missing field, a non-array or any non-text entry; such a null
        // makes the check below return the sent node unchanged.
        List<String> before = codesOf(stored.get("foodGroups"));
        JsonNode now = sent.get("foodGroups");
        // A missing or JSON-null foodGroups in the sent answers counts as an empty list, so stored
        // unknown codes survive even when the client drops the field.
        List<String> after = now == null || now.isNull() ? List.of() : codesOf(now);
        Set<String> known = HaccpFoodGroups.bfsa().codes();
        // Returns early when the stored list has no code outside the catalog, because then there
        // is nothing to preserve.
        if (before == null || after == null || KeptValues.unknown(String.join(",", before), known).isEmpty()) return sent;
        List<String> codes = KeptValues.codes(before, after, known);
        // When the merged list equals what was sent, the sent node is returned as it is and no
        // copy is made.
        if (codes.equals(after)) return sent;
        // Works on a deep copy so the caller's node stays untouched; putArray replaces the
        // foodGroups field with the merged codes.
        ObjectNode out = ((ObjectNode) sent).deepCopy();
        ArrayNode list = out.putArray("foodGroups");
        codes.forEach(list::add);
        return out;
    }

    /** Масивът от низове, или null, ако не е такъв. */
    private static List<String> codesOf(JsonNode list) {
        // Example: ["A","B"] gives [A, B]; ["A", 1] or an object gives null.
        if (list == null || !list.isArray()) return null;
        List<String> codes = new ArrayList<>();
        for (JsonNode code : list) {
            if (!code.isTextual()) return null;
            codes.add(code.asText());
        }
        return codes;
    }

    /** Връща null при празен или нечетим текст. */
    private JsonNode readAnswers(String text) {
        // A corrupt stored profile therefore reads as having no answers, and the next saveProfile
        // overwrites it.
        if (text == null || text.isBlank()) return null;
        try {
            return json.readTree(text);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    // -- Издания ---------------------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.EditionResponse> editions() {
        // Newest edition first; system() depends on this order.
        return editions.findAllByOrderByEditionDesc().stream().map(this::toResponse).toList();
    }

    /** Утвърждава ново издание на системата; само където се издават издания. */
    @Transactional
    public HaccpDtos.EditionResponse approveEdition(HaccpDtos.EditionRequest req, String by) {
        // A till joined to another gets IllegalStateException with MAIN_TILL_ONLY before anything
        // is read or checked.
        if (!approvesEditions()) throw new IllegalStateException(MAIN_TILL_ONLY);
        // Once the reason is non-null, req is known to be non-null, which the later req.* calls
        // rely on.
        String reason = req == null ? null : trimToNull(req.reason());
        if (reason == null) {
            throw new IllegalArgumentException("Напиши причината за новото издание (напр. "
                    + "„Първоначално въвеждане“).");
        }
        // The 2000-character limit applies to the trimmed reason.
        if (reason.length() > 2000) {
            throw new IllegalArgumentException("Причината е твърде дълга - най-много "
                    + 2000 + " знака.");
        }
        // The next number is the highest stored plus one, or 1 when none exist. Example: stored
        // editions 1, 2 and 3 give 4; stored 1 and 5 give 6.
        int next = editions.findFirstByOrderByEditionDesc()
                .map(HaccpEdition::getEdition).orElse(0) + 1;
        // Earlier editions are loaded only when some exist; they feed both the effective-date
        // check and the default invalidated list.
        List<HaccpEdition> earlier = next == 1 ? List.of() : editions.findAllByOrderByEditionDesc();
        // Documents are trimmed, blanks are dropped and duplicates keep their first position.
        List<String> docs = lines(req.documents());
        LocalDate today = LocalDate.ofInstant(clock.instant(), SOFIA);
        LocalDate eff = req.effectiveFrom() == null ? today : req.effectiveFrom();
        // Both bounds are inclusive.
        if (eff.isBefore(today.minusDays(MAX_EFFECTIVE_DAYS))
                || eff.isAfter(today.plusDays(MAX_EFFECTIVE_DAYS))) {
            throw new IllegalArgumentException("„В сила от“ трябва да е до година преди "
                    + "или след днешния ден.");
        }
        // Новото издание не може да влиза в сила преди предишното.
        LocalDate prevFrom = earlier.stream()
                .filter(e -> e.getEdition() == next - 1).findFirst()
                .map(HaccpService::validFrom).orElse(null);
        // next - 1 is the current highest number, so this compares with the latest edition's
        // validFrom; the same day is allowed. Example: a latest edition in force from the 10th
        // accepts the 10th and rejects the 9th.
        if (prevFrom != null && eff.isBefore(prevFrom)) {
            throw new IllegalArgumentException("„В сила от“ не може да е преди "
                    + DAY.format(prevFrom) + " - деня, от който е в сила предишното утвърждаване.");
        }
        // Only a null list triggers the derived default; an explicitly sent empty list means
        // nothing is invalidated.
        List<String> invalidated = req.invalidated() == null
                ? defaultInvalidated(docs, earlier) : lines(req.invalidated());
        if (invalidated.size() > MAX_INVALIDATED) {
            throw new IllegalArgumentException("Отменените документи са над " + MAX_INVALIDATED + ".");
        }
        // Отговорите на въпросника към момента на утвърждаване.
        String dump = profiles.findByProfileKey("CURRENT")
                .map(HaccpProfile::getAnswersJson).orElse(null);
        // Documents are stored as newline-joined text and invalidated entries as a JSON array;
        // empty lists become null. The questionnaire answers are copied raw as they stand at
        // approval.
        HaccpEdition edition = HaccpEdition.builder()
                .id(HaccpIds.edition(next))
                .edition(next)
                .approvedAt(clock.instant())
                .approvedBy(by)
                .reason(reason)
                .documents(docs.isEmpty() ? null : String.join("\n", docs))
                .answersJson(dump)
                .invalidated(invalidated.isEmpty() ? null : writeLines(invalidated))
                .effectiveFrom(eff)
                .build();
        return toResponse(editions.save(edition));
    }

    /**
     * Отменените по подразбиране: документите в сила, които се издават отново,
     * и онези в сила, които новото издание не съдържа.
     */
    List<String> defaultInvalidated(List<String> docs, List<HaccpEdition> earlier) {
        // Re-issued documents that are in force come first, in the order sent, then documents in
        // force that the new edition leaves out. Example: in force {A, B} and new documents [B, C]
        // give [B, A]; C is not in force, so it is not listed.
        Set<String> inForce = linesInForce(earlier);
        List<String> out = new ArrayList<>(docs.stream().filter(inForce::contains).toList());
        inForce.stream().filter(l -> !docs.contains(l)).forEach(out::add);
        return out;
    }

    /** Документите, които досегашните издания държат в сила. */
    Set<String> linesInForce(List<HaccpEdition> earlier) {
        // Replays editions from oldest to newest. Each edition first removes what it invalidated,
        // then adds its documents. Example: edition 1 lists A and B; edition 2 invalidates A and
        // lists C; the result is {B, C}. The insertion order of the LinkedHashSet is the order of
        // the result.
        Set<String> inForce = new LinkedHashSet<>();
        // Sorting is needed because the repository hands editions over newest first.
        earlier.stream().sorted(Comparator.comparingInt(HaccpEdition::getEdition)).forEach(e -> {
            readLines(e.getInvalidated()).forEach(inForce::remove);
            if (e.getDocuments() != null) {
                Arrays.stream(e.getDocuments().split("\n")).map(String::trim)
                        .filter(s -> !s.isEmpty()).forEach(inForce::add);
            }
        });
        return inForce;
    }

    /** Записва подписаната декларация към утвърдено издание. */
    @Transactional
    public HaccpDtos.EditionResponse recordDeclaration(int number, java.util.UUID fileId,
                                                       java.time.LocalDate signedAt) {
        // The file reference is required; the signing day may be omitted and defaults to today.
        if (fileId == null) {
            throw new IllegalArgumentException("Липсва файлът на подписаната декларация.");
        }
        // The filter rejects a row found under the derived id whose number differs, so the lookup
        // fails with NoSuchElementException in that case too.
        HaccpEdition e = editions.findById(HaccpIds.edition(number))
                .filter(x -> x.getEdition() == number)
                .orElseThrow(() -> new NoSuchElementException("Няма утвърждаване № " + number + "."));
        // Денят на подписване е между деня на утвърждаване и днес.
        LocalDate today = LocalDate.ofInstant(clock.instant(), SOFIA);
        LocalDate d = signedAt == null ? today : signedAt;
        if (d.isAfter(today)) {
            throw new IllegalArgumentException("Декларацията не може да е подписана след днешния ден.");
        }
        // The lower bound is the approval day in SOFIA. A row without an approval moment skips it,
        // leaving only the "not after today" check.
        LocalDate afterReview = e.getApprovedAt() == null ? null
                : e.getApprovedAt().atZone(SOFIA).toLocalDate();
        if (afterReview != null && d.isBefore(afterReview)) {
            throw new IllegalArgumentException("Декларацията не може да е подписана преди "
                    + DAY.format(afterReview) + " - деня, в който е утвърдена.");
        }
        // A later call overwrites any declaration recorded earlier for this edition.
        e.setDeclarationFile(fileId);
        e.setDeclarationSignedAt(d);
        return toResponse(editions.save(e));
    }

    /** Издания се утвърждават тук, освен ако касата е присъединена към друга. */
    boolean approvesEditions() {
        // A till that is not joined to any other approves editions itself.
        return !membership.isJoined();
    }

    /** Формат на датите в съобщенията. */
    private static final java.time.format.DateTimeFormatter DAY =
            java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** Кога е в сила изданието - посочената дата, иначе денят на утвърждаване. */
    static LocalDate validFrom(HaccpEdition e) {
        // Example: no effective date and an approval at 23:30 UTC on some day gives the following
        // local day, since SOFIA is ahead of UTC.
        return e.getEffectiveFrom() != null ? e.getEffectiveFrom()
                : e.getApprovedAt() == null ? null
                : e.getApprovedAt().atZone(SOFIA).toLocalDate();
    }

    private HaccpDtos.EditionResponse toResponse(HaccpEdition e) {
        // Blank lines and surrounding spaces in the stored document text are dropped.
        List<String> docs = e.getDocuments() == null || e.getDocuments().isBlank()
                ? List.of()
                : Arrays.stream(e.getDocuments().split("\n"))
                        .map(String::trim).filter(s -> !s.isEmpty()).toList();
        return new HaccpDtos.EditionResponse(e.getId(), e.getEdition(), e.getApprovedAt(),
                e.getApprovedBy(), e.getReason(), docs, validFrom(e),
                readLines(e.getInvalidated()), e.getDeclarationFile(), e.getDeclarationSignedAt());
    }

    private static List<String> lines(List<String> given) {
        // Example: [" A ", "", "A", null, "B"] gives [A, B].
        return given == null ? List.of() : given.stream()
                .map(HaccpService::trimToNull).filter(java.util.Objects::nonNull).distinct().toList();
    }

    /**
     * Serializing a list of strings is not expected to fail; if it does, the exception is wrapped
     * as IllegalStateException.
     */
    private String writeLines(List<String> lines) {
        try {
            return json.writeValueAsString(lines);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> readLines(String stored) {
        if (stored == null || stored.isBlank()) return List.of();
        try {
            JsonNode node = json.readTree(stored);
            List<String> out = new ArrayList<>();
            // Only non-blank text entries are kept. A non-array or unreadable value gives an empty
            // list, and the result cannot be modified.
            if (node.isArray()) node.forEach(n -> {
                if (n.isTextual() && !n.asText().isBlank()) out.add(n.asText());
            });
            return List.copyOf(out);
        } catch (JsonProcessingException e) {
            return List.of();
        }
    }

    // -- Отговорници -----------------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.PersonResponse> people(boolean medical) {
        // Sorted by employee id; the medical flag decides whether personal data is included.
        return people.findAll().stream()
                .sorted(Comparator.comparing(HaccpPerson::getEmployeeId))
                .map(p -> toResponse(p, medical))
                .toList();
    }

    /** Записва отговорностите на един служител с всички изпратени полета. */
    @Transactional
    public HaccpDtos.PersonResponse savePerson(UUID employeeId, HaccpDtos.PersonRequest req,
                                               String by, boolean responsible) {
        // Passes sent as null; which fields count as sent in that case is decided by
        // SentFields.sent.
        return savePerson(employeeId, req, by, responsible, null);
    }

    /**
     * Записва отговорностите на един служител. Полетата, които не са
     * изпратени, запазват записаното.
     *
     * @param responsible дали могат да се пишат личните данни
     */
    @Transactional
    public HaccpDtos.PersonResponse savePerson(UUID employeeId, HaccpDtos.PersonRequest req,
                                               String by, boolean responsible,
                                               Set<String> sent) {
        if (employeeId == null) throw new IllegalArgumentException("Липсва служителят.");
        if (req == null) throw new IllegalArgumentException("Липсват данните на служителя.");
        // A hire day more than one year after today's date in the clock's zone is rejected;
        // exactly one year ahead passes.
        if (req.hiredOn() != null && req.hiredOn().isAfter(java.time.LocalDate.now(clock).plusYears(1))) {
            throw new IllegalArgumentException("Денят на назначаване е повече от година напред - "
                    + "провери годината.");
        }
        // A missing person row is created with an id derived from the employee id.
        HaccpPerson p = people.findByEmployeeId(employeeId)
                .orElseGet(() -> HaccpPerson.builder()
                        .id(HaccpIds.person(employeeId))
                        .employeeId(employeeId)
                        .build());
        // Each field takes the validated request value when it was sent, otherwise the stored
        // value. The personal fields also require responsible, so a caller without it keeps them
        // unchanged.
        String position = SentFields.sent(sent, "position")
                ? limited(req.position(), 120, "Длъжността")
                : p.getPosition();
        boolean handlesUnpacked = SentFields.sent(sent, "handlesUnpacked")
                ? req.handlesUnpacked() : p.isHandlesUnpacked();
        // The stored roles are passed along so that unknown codes already on record stay
        // acceptable.
        String roles = SentFields.sent(sent, "roles")
                ? roles(req.roles(), p.getRoles()) : p.getRoles();
        String homeAddress = responsible && SentFields.sent(sent, "homeAddress")
                ? limited(req.homeAddress(), 255, "Домашният адрес")
                : p.getHomeAddress();
        String phone = responsible && SentFields.sent(sent, "phone")
                ? limited(req.phone(), 60, "Телефонът") : p.getPhone();
        String skills = responsible && SentFields.sent(sent, "skills")
                ? limited(req.skills(), 255, "Уменията") : p.getSkills();

        // Моментът на промяна на съдържанието се мести само при действителна промяна.
        Instant now = clock.instant();
        // Only these six fields count as content. Changing only the medical fields or the three
        // dates moves updatedAt but not contentChangedAt, so such changes do not make a new
        // edition pending.
        if (!Objects.equals(position, p.getPosition())
                || handlesUnpacked != p.isHandlesUnpacked()
                || !Objects.equals(roles, p.getRoles())
                || !Objects.equals(homeAddress, p.getHomeAddress())
                || !Objects.equals(phone, p.getPhone())
                || !Objects.equals(skills, p.getSkills())) {
            p.setContentChangedAt(now);
        }

        p.setPosition(position);
        p.setHandlesUnpacked(handlesUnpacked);
        p.setRoles(roles);
        // Medical fields are written only for a responsible caller who sent them.
        if (responsible && SentFields.sent(sent, "medicalDocKind")) {
            p.setMedicalDocKind(limited(req.medicalDocKind(), 120, "Видът на медицинския документ"));
        }
        if (responsible && SentFields.sent(sent, "medicalValidUntil")) {
            p.setMedicalValidUntil(req.medicalValidUntil());
        }
        p.setHomeAddress(homeAddress);
        p.setPhone(phone);
        p.setSkills(skills);
        // Dates are written whenever sent, whatever the caller's rights; a sent null clears the
        // stored date.
        if (SentFields.sent(sent, "inductionDate")) p.setInductionDate(req.inductionDate());
        if (SentFields.sent(sent, "lastTrainingDate")) p.setLastTrainingDate(req.lastTrainingDate());
        if (SentFields.sent(sent, "hiredOn")) p.setHiredOn(req.hiredOn());
        p.setUpdatedAt(now);
        p.setUpdatedBy(by);
        // Personal fields appear in the response only when responsible is true.
        return toResponse(people.save(p), responsible);
    }

    /** Изтрива записа на служител; печат само ако в него е имало отговорности. */
    @Transactional
    public void deletePerson(UUID employeeId, String by) {
        // An unknown employee is a no-op. The stamp moves only when the row held a position,
        // unpacked handling or roles, so removing a row with only dates or personal data leaves
        // lastChangeAt as it was.
        people.findByEmployeeId(employeeId).ifPresent(p -> {
            people.delete(p);
            if (p.getPosition() != null || p.isHandlesUnpacked() || p.getRoles() != null) {
                stampRemoval(by);
            }
        });
    }

    /**
     * Записва проведен инструктаж за избраните служители: начален или
     * периодичен.
     */
    @Transactional
    public List<HaccpDtos.PersonResponse> recordBriefing(HaccpDtos.BriefingRequest req,
                                                          String by) {
        if (req == null || req.date() == null) {
            throw new IllegalArgumentException("Липсва датата на инструктажа.");
        }
        // The future check uses today's date in the clock's zone; today itself is allowed.
        if (req.date().isAfter(LocalDate.now(clock))) {
            throw new IllegalArgumentException("Инструктаж не се записва за ден, "
                    + "който още не е дошъл.");
        }
        // Null ids and repeats are removed before the loop, so each person is saved once.
        List<UUID> ids = req.employeeIds() == null ? List.of()
                : req.employeeIds().stream().filter(java.util.Objects::nonNull).distinct().toList();
        if (ids.isEmpty()) throw new IllegalArgumentException("Избери поне един служител.");
        List<HaccpDtos.PersonResponse> out = new ArrayList<>();
        for (UUID employeeId : ids) {
            HaccpPerson p = people.findByEmployeeId(employeeId)
                    .orElseGet(() -> HaccpPerson.builder()
                            .id(HaccpIds.person(employeeId))
                            .employeeId(employeeId)
                            .build());
            if (req.initial()) {
                // Началният инструктаж се пише веднъж; презаписва се само дата
                // преди назначаването с по-късна.
                LocalDate had = p.getInductionDate();
                // Example: hired on the 10th with an induction stored for the 5th; a new date of
                // the 12th replaces it, while the 3rd or the 5th is ignored. With no hire day, an
                // induction already stored is never replaced.
                boolean beforeHiring = had != null && p.getHiredOn() != null
                        && had.isBefore(p.getHiredOn()) && req.date().isAfter(had);
                if (had == null || beforeHiring) p.setInductionDate(req.date());
            } else if (p.getLastTrainingDate() == null
                    || p.getLastTrainingDate().isBefore(req.date())) {
                // A periodic briefing only moves the date forward; the same day or an earlier one
                // is ignored.
                p.setLastTrainingDate(req.date());
            }
            // updatedAt moves for every selected person even when no date changed.
            // contentChangedAt is left alone, so briefings never make a new edition pending.
            p.setUpdatedAt(clock.instant());
            p.setUpdatedBy(by);
            // Briefing responses never include personal data.
            out.add(toResponse(people.save(p), false));
        }
        return out;
    }

    /**
     * Проверява и съединява ролите. Празен списък дава null; вече записан
     * непознат код се приема.
     */
    static String roles(List<String> roles, String existing) {
        // A null or empty list clears the roles. A list of only blank entries also ends as null
        // below.
        if (roles == null || roles.isEmpty()) return null;
        // Stored roles are split on commas without trimming; they were written from trimmed,
        // upper-cased codes.
        Set<String> had = existing == null ? Set.of()
                : new java.util.HashSet<>(Arrays.asList(existing.split(",")));
        Set<String> kept = new LinkedHashSet<>();
        for (String r : roles) {
            // Codes are trimmed and upper-cased in the ROOT locale; null or blank entries are
            // skipped.
            String code = r == null ? "" : r.trim().toUpperCase(java.util.Locale.ROOT);
            if (code.isEmpty()) continue;
            if (!ROLES.contains(code) && !had.contains(code)) {
                throw new IllegalArgumentException(
                        "Непозната роля в системата: " + r);
            }
            // Duplicates collapse and first positions stay. Example: ["team", "TEAM_LEAD", "TEAM"]
            // gives "TEAM,TEAM_LEAD".
            kept.add(code);
        }
        String joined = kept.isEmpty() ? null : String.join(",", kept);
        // The limit applies to the joined text, commas included.
        if (joined != null && joined.length() > MAX_ROLES_CHARS) {
            throw new IllegalArgumentException("Твърде много роли за един служител.");
        }
        return joined;
    }

    /** Личните данни се връщат само когато {@code responsible} е вярно. */
    private static HaccpDtos.PersonResponse toResponse(HaccpPerson p, boolean responsible) {
        // Stored roles are split on commas, trimmed and stripped of blanks.
        List<String> roles = p.getRoles() == null || p.getRoles().isBlank()
                ? List.of()
                : Arrays.stream(p.getRoles().split(",")).map(String::trim)
                        .filter(s -> !s.isEmpty()).toList();
        return new HaccpDtos.PersonResponse(p.getEmployeeId(), p.getPosition(),
                p.isHandlesUnpacked(), roles,
                responsible ? p.getMedicalDocKind() : null,
                responsible ? p.getMedicalValidUntil() : null,
                p.getInductionDate(), p.getLastTrainingDate(), p.getUpdatedAt(), p.getUpdatedBy(),
                responsible ? p.getHomeAddress() : null,
                responsible ? p.getPhone() : null,
                responsible ? p.getSkills() : null, p.getHiredOn());
    }

    // -- Помещения -------------------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.RoomDto> rooms() {
        // Ordered by the position saved in sortOrder, then by name.
        return rooms.findAllByOrderBySortOrderAscNameAsc().stream()
                .map(HaccpService::toDto).toList();
    }

    /**
     * Записва целия списък помещения. Редът се намира по id, иначе по име;
     * липсващите в списъка се изтриват.
     */
    @Transactional
    public List<HaccpDtos.RoomDto> saveRooms(List<HaccpDtos.RoomDto> incoming, String by) {
        // Null entries are dropped first; the row cap counts only what remains.
        List<HaccpDtos.RoomDto> rows = rows(incoming, "помещения");

        // Stored rows are indexed both by id and by normalized name, the two ways an incoming row
        // can match a stored one.
        Map<UUID, HaccpRoom> byId = new HashMap<>();
        Map<String, HaccpRoom> byKey = new HashMap<>();
        for (HaccpRoom r : rooms.findAll()) {
            byId.put(r.getId(), r);
            byKey.put(r.getNameKey(), r);
        }

        // Duplicate names are found by nameKey, so names that normalize to the same key count as
        // the same room.
        Set<String> keys = new HashSet<>();
        Set<UUID> seenIds = new HashSet<>();
        List<Planned<HaccpRoom>> planned = new ArrayList<>();
        // sortOrder is the row's position in the request, so the saved order follows the list as
        // sent.
        int order = 0;
        for (HaccpDtos.RoomDto dto : rows) {
            String name = required(dto.name(), 120,
                    "Помещение без име.", "Името на помещението");
            String key = HaccpIds.nameKey(name);
            if (!keys.add(key)) {
                throw new IllegalArgumentException("Помещението „" + name + "“ е въведено два пъти.");
            }
            // Values are built fresh from the request, so any field left unsent becomes null.
            HaccpRoom row = HaccpRoom.builder()
                    .name(name)
                    .nameKey(key)
                    .purpose(limited(dto.purpose(), 255, "Предназначението"))
                    .areaM2(nonNegative(dto.areaM2(), "Площта на „" + name + "“"))
                    .surfaces(limited(dto.surfaces(), 255, "Подът и стените"))
                    .handSinks(count(dto.handSinks(), "Мивките за ръце"))
                    .toolSinks(count(dto.toolSinks(), "Мивките за инвентар"))
                    .note(limited(dto.note(), 500, "Бележката"))
                    .sortOrder(order++)
                    .build();
            // Matching first tries the sent id if it is stored and not yet claimed, otherwise the
            // name key. Example: stored room R named "Store", sent with R's id and the name
            // "Storage", is renamed in place; the same name sent without an id also finds R.
            HaccpRoom existing = (dto.id() != null && byId.containsKey(dto.id())
                    && !seenIds.contains(dto.id()))
                    ? byId.get(dto.id()) : byKey.get(key);
            // A row whose match was already claimed by an earlier row in the request becomes a new
            // row with a free derived id.
            if (existing == null || seenIds.contains(existing.getId())) {
                // Нов ред или вече зает: получава свободен id.
                row.setId(freeId("haccp-room", key, byId.keySet(), seenIds));
                existing = null;
            } else {
                row.setId(existing.getId());
            }
            seenIds.add(row.getId());
            planned.add(new Planned<>(existing, row));
        }

        // Every stored room that no incoming row claimed is deleted.
        List<HaccpRoom> removed = byId.values().stream()
                .filter(r -> !seenIds.contains(r.getId())).toList();
        // Deletions and temporary keys are flushed before the real values are written.
        clearTheWay(rooms, removed,
                renamed(planned, HaccpRoom::getNameKey),
                HaccpRoom::getId, HaccpRoom::setNameKey);
        Instant now = clock.instant();
        List<HaccpRoom> out = new ArrayList<>();
        for (Planned<HaccpRoom> plan : planned) {
            // An existing entity is changed in place; a new row is saved as it was built.
            HaccpRoom row = plan.existing() == null ? plan.values() : plan.existing();
            // The comparison snapshot is taken before the new values are copied in; new rows have
            // no snapshot.
            List<Object> before = plan.existing() == null ? null : shown(row);
            if (plan.existing() != null) {
                HaccpRoom v = plan.values();
                row.setName(v.getName());
                row.setNameKey(v.getNameKey());
                row.setPurpose(v.getPurpose());
                row.setAreaM2(v.getAreaM2());
                row.setSurfaces(v.getSurfaces());
                row.setHandSinks(v.getHandSinks());
                row.setToolSinks(v.getToolSinks());
                row.setNote(v.getNote());
                row.setSortOrder(v.getSortOrder());
            }
            // New rows always get a timestamp. The note is not among the shown fields, so a
            // note-only edit keeps the old updatedAt.
            if (row.getUpdatedAt() == null || !shown(row).equals(before)) {
                row.setUpdatedAt(now);
            }
            out.add(row);
        }
        rooms.saveAll(out);
        // Only deletions move the stamp; renamed and edited rows already carry their own
        // updatedAt.
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        // Read back from the repository so the response has the stored order and ids.
        return rooms();
    }

    /** Полетата, чиято промяна обновява момента на промяна. */
    private static List<Object> shown(HaccpRoom r) {
        // stripTrailingZeros makes 12.50 and 12.5 compare equal, since BigDecimal equality depends
        // on scale.
        return Arrays.asList(r.getName(), r.getPurpose(),
                r.getAreaM2() == null ? null : r.getAreaM2().stripTrailingZeros(),
                r.getSurfaces(), r.getHandSinks(), r.getToolSinks(), r.getSortOrder());
    }

    private static HaccpDtos.RoomDto toDto(HaccpRoom r) {
        return new HaccpDtos.RoomDto(r.getId(), r.getName(), r.getPurpose(), r.getAreaM2(),
                r.getSurfaces(), r.getHandSinks(), r.getToolSinks(), r.getNote());
    }

    // -- Оборудване ------------------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.EquipmentDto> equipment() {
        return equipment.findAllByOrderBySortOrderAscNameAsc().stream()
                .map(HaccpService::toDto).toList();
    }

    /** Записва целия списък оборудване по същия начин като помещенията. */
    @Transactional
    public List<HaccpDtos.EquipmentDto> saveEquipment(List<HaccpDtos.EquipmentDto> incoming,
                                                      String by) {
        List<HaccpDtos.EquipmentDto> rows = rows(incoming, "оборудване");

        Map<UUID, HaccpEquipment> byId = new HashMap<>();
        Map<String, HaccpEquipment> byKey = new HashMap<>();
        for (HaccpEquipment e : equipment.findAll()) {
            byId.put(e.getId(), e);
            byKey.put(e.getNameKey(), e);
        }

        Set<String> keys = new HashSet<>();
        Set<UUID> seenIds = new HashSet<>();
        List<Planned<HaccpEquipment>> planned = new ArrayList<>();
        int order = 0;
        for (HaccpDtos.EquipmentDto dto : rows) {
            String name = required(dto.name(), 120, "Оборудване без име.",
                    "Името на оборудването");
            String key = HaccpIds.nameKey(name);
            if (!keys.add(key)) {
                throw new IllegalArgumentException("„" + name + "“ е въведено два пъти - "
                        + "дай им различни имена (напр. „Мивка 1“, „Мивка 2“).");
            }
            // A blank kind gives null here; it is replaced below once the match is known.
            String kind = code(dto.kind(), 30, null);
            // A null quantity is allowed; otherwise it must lie from 1 to 9999.
            if (dto.quantity() != null
                    && (dto.quantity() < 1 || dto.quantity() > 9999)) {
                throw new IllegalArgumentException("Броят на „" + name + "“ трябва да е между 1 "
                        + "и " + 9999 + ".");
            }
            HaccpEquipment row = HaccpEquipment.builder()
                    .kind(kind)
                    .name(name)
                    .nameKey(key)
                    .roomId(dto.roomId())
                    .lastCheck(dto.lastCheck())
                    .note(limited(dto.note(), 500, "Бележката"))
                    .quantity(dto.quantity())
                    .purpose(limited(dto.purpose(), 255, "Предназначението"))
                    .sortOrder(order++)
                    .build();
            // Same id-then-name matching and claim rules as for rooms.
            HaccpEquipment existing = (dto.id() != null && byId.containsKey(dto.id())
                    && !seenIds.contains(dto.id()))
                    ? byId.get(dto.id()) : byKey.get(key);
            if (existing == null || seenIds.contains(existing.getId())) {
                row.setId(freeId("haccp-equipment", key, byId.keySet(), seenIds));
                existing = null;
            } else {
                row.setId(existing.getId());
            }
            // Без изпратен вид остава записаният, а за нов ред - OTHER.
            if (kind == null) {
                // A row sent without a kind keeps its stored kind, and a new one gets OTHER.
                row.setKind(existing == null ? "OTHER" : existing.getKind());
            }
            seenIds.add(row.getId());
            planned.add(new Planned<>(existing, row));
        }

        List<HaccpEquipment> removed = byId.values().stream()
                .filter(e -> !seenIds.contains(e.getId())).toList();
        clearTheWay(equipment, removed,
                renamed(planned, HaccpEquipment::getNameKey),
                HaccpEquipment::getId, HaccpEquipment::setNameKey);
        Instant now = clock.instant();
        List<HaccpEquipment> out = new ArrayList<>();
        for (Planned<HaccpEquipment> plan : planned) {
            HaccpEquipment row = plan.existing() == null ? plan.values() : plan.existing();
            // Unlike rooms, the note here is among the compared fields, so a note edit moves
            // updatedAt.
            List<Object> before = plan.existing() == null ? null : shown(row);
            if (plan.existing() != null) {
                HaccpEquipment v = plan.values();
                row.setKind(v.getKind());
                row.setName(v.getName());
                row.setNameKey(v.getNameKey());
                row.setRoomId(v.getRoomId());
                row.setLastCheck(v.getLastCheck());
                row.setNote(v.getNote());
                row.setQuantity(v.getQuantity());
                row.setPurpose(v.getPurpose());
                row.setSortOrder(v.getSortOrder());
            }
            if (row.getUpdatedAt() == null || !shown(row).equals(before)) {
                row.setUpdatedAt(now);
            }
            out.add(row);
        }
        equipment.saveAll(out);
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        return equipment();
    }

    /** Полетата, чиято промяна обновява момента на промяна. */
    private static List<Object> shown(HaccpEquipment e) {
        return Arrays.asList(e.getKind(), e.getName(), e.getRoomId(), e.getLastCheck(),
                e.getNote(), e.getSortOrder(), e.getQuantity(), e.getPurpose());
    }

    static HaccpDtos.EquipmentDto toDto(HaccpEquipment e) {
        return new HaccpDtos.EquipmentDto(e.getId(), e.getKind(), e.getName(),
                e.getRoomId(), e.getLastCheck(), e.getNote(),
                e.getQuantity(), e.getPurpose());
    }

    // -- Продукти --------------------------------------------------------

    /** Познатите кодове на алергени, в реда на показване. */
    static final List<String> ALLERGENS = List.of(
            "GLUTEN", "CRUSTACEANS", "EGGS", "FISH", "PEANUTS", "SOY", "MILK",
            "NUTS", "CELERY", "MUSTARD", "SESAME", "SULPHITES", "LUPIN", "MOLLUSCS");

    /** Таван на съединените алергени на един продукт. */
    static final int MAX_ALLERGENS_CHARS = 500;

    @Transactional(readOnly = true)
    public List<HaccpDtos.ProductDto> products() {
        // Ordered by saved position, then by name.
        return products.findAllByOrderBySortOrderAscNameAsc().stream()
                .map(HaccpService::toDto).toList();
    }

    /** Записва целия списък продукти по същия начин като помещенията. */
    @Transactional
    public List<HaccpDtos.ProductDto> saveProducts(List<HaccpDtos.ProductDto> incoming,
                                                   String by) {
        List<HaccpDtos.ProductDto> rows = rows(incoming, "продукти");

        Map<UUID, HaccpProduct> byId = new HashMap<>();
        Map<String, HaccpProduct> byKey = new HashMap<>();
        for (HaccpProduct p : products.findAll()) {
            byId.put(p.getId(), p);
            byKey.put(p.getNameKey(), p);
        }

        Set<String> keys = new HashSet<>();
        Set<UUID> seenIds = new HashSet<>();
        List<Planned<HaccpProduct>> planned = new ArrayList<>();
        int order = 0;
        for (HaccpDtos.ProductDto dto : rows) {
            String name = required(dto.name(), 200, "Продукт без име.",
                    "Името на продукта");
            String key = HaccpIds.nameKey(name);
            if (!keys.add(key)) {
                throw new IllegalArgumentException("Продуктът „" + name + "“ е въведен два пъти.");
            }
            // The process is a required code of letters, digits and underscores, up to 30
            // characters.
            String process = code(dto.process(), 30, null);
            if (process == null) {
                throw new IllegalArgumentException("Посочи процеса на " + "„" + name + "“.");
            }
            HaccpProduct existing = (dto.id() != null && byId.containsKey(dto.id())
                    && !seenIds.contains(dto.id()))
                    ? byId.get(dto.id()) : byKey.get(key);
            // A match already claimed by an earlier row is dropped, and this row becomes new.
            if (existing != null && seenIds.contains(existing.getId())) existing = null;
            // Непознат алерген се отхвърля само при нов продукт.
            boolean added = dto.id() == null;
            String allergens = allergens(existing == null ? null : existing.getAllergens(),
                    dto.allergens(), added, name);
            String allergensModule = allergens(existing == null ? null : existing.getAllergensModule(),
                    dto.allergensModule(), added, name);
            // Checked after both lists are merged with stored unknown codes; only catalog codes in
            // the program list are tested.
            if (!amongTicked(allergensModule, allergens)) {
                throw new IllegalArgumentException("„" + name + "“: алергените, добавени от "
                        + "програмата, трябва да са и сред отбелязаните.");
            }
            // Each text field is trimmed, blank becomes null, and the length is limited to
            // MAX_PRODUCT_TEXT.
            HaccpProduct row = HaccpProduct.builder()
                    .name(name)
                    .nameKey(key)
                    .process(process)
                    .characteristics(productText(dto.characteristics(), name, "Характеристики"))
                    .useText(productText(dto.useText(), name, "Начин на използване"))
                    .packaging(productText(dto.packaging(), name, "Опаковка"))
                    .storageConditions(productText(dto.storageConditions(), name, "Условия на съхранение"))
                    .shelfLife(productText(dto.shelfLife(), name, "Срок на съхранение"))
                    .labelling(productText(dto.labelling(), name, "Етикетиране"))
                    .specialRequirements(productText(dto.specialRequirements(), name,
                            "Специални изисквания"))
                    .allergens(allergens)
                    .allergensModule(allergensModule)
                    .sortOrder(order++)
                    .build();
            // Unlike rooms and equipment, here existing is already null for a claimed match, so
            // this test alone picks a new id.
            if (existing == null) {
                row.setId(freeId("haccp-product", key, byId.keySet(), seenIds));
            } else {
                row.setId(existing.getId());
            }
            seenIds.add(row.getId());
            planned.add(new Planned<>(existing, row));
        }

        // Stored products absent from the request are deleted, with the same clearing and stamping
        // as rooms.
        List<HaccpProduct> removed = byId.values().stream()
                .filter(p -> !seenIds.contains(p.getId())).toList();
        clearTheWay(products, removed,
                renamed(planned, HaccpProduct::getNameKey),
                HaccpProduct::getId, HaccpProduct::setNameKey);
        Instant now = clock.instant();
        List<HaccpProduct> out = new ArrayList<>();
        for (Planned<HaccpProduct> plan : planned) {
            HaccpProduct row = plan.existing() == null ? plan.values() : plan.existing();
            List<Object> before = plan.existing() == null ? null : shown(row);
            if (plan.existing() != null) {
                HaccpProduct v = plan.values();
                row.setName(v.getName());
                row.setNameKey(v.getNameKey());
                row.setProcess(v.getProcess());
                row.setCharacteristics(v.getCharacteristics());
                row.setUseText(v.getUseText());
                row.setPackaging(v.getPackaging());
                row.setStorageConditions(v.getStorageConditions());
                row.setShelfLife(v.getShelfLife());
                row.setLabelling(v.getLabelling());
                row.setSpecialRequirements(v.getSpecialRequirements());
                row.setAllergens(v.getAllergens());
                row.setAllergensModule(v.getAllergensModule());
                row.setSortOrder(v.getSortOrder());
            }
            if (row.getUpdatedAt() == null || !shown(row).equals(before)) {
                row.setUpdatedAt(now);
            }
            out.add(row);
        }
        products.saveAll(out);
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        return products();
    }

    /** Таван на едно текстово поле на продукт. */
    static final int MAX_PRODUCT_TEXT = 1000;

    /**
     * The error names both the product and the field label.
     */
    private static String productText(String text, String product, String label) {
        String value = trimToNull(text);
        if (value != null && value.length() > MAX_PRODUCT_TEXT) {
            throw new IllegalArgumentException("„" + product + "“ - „" + label
                    + "“: най-много " + MAX_PRODUCT_TEXT + " знака.");
        }
        return value;
    }

    /**
     * Проверява изпратените алергени и ги съединява в каталожния ред, като
     * пази записаните кодове, непознати за каталога.
     */
    static String allergens(String existing, List<String> codes, boolean added, String name) {
        // Stored codes are upper-cased so that case does not matter when deciding whether an
        // unknown code was already on record.
        Set<String> had = new HashSet<>();
        KeptValues.split(existing).forEach(c -> had.add(c.toUpperCase(java.util.Locale.ROOT)));
        Set<String> given = new HashSet<>();
        for (String code : codes == null ? List.<String>of() : codes) {
            // Each sent entry goes through KeptValues.split, so one entry may hold several codes.
            for (String value : KeptValues.split(code)) {
                String upper = value.toUpperCase(java.util.Locale.ROOT);
                // Catalog codes are collected. An unknown code is dropped when the product is not
                // new or the code is already stored, and it is rejected only for a new product.
                if (ALLERGENS.contains(upper)) { given.add(upper); continue; }
                if (!added || had.contains(upper)) continue;
                throw new IllegalArgumentException("Непознат алерген при „"
                        + name + "“: " + value);
            }
        }
        // The chosen codes are joined in catalog order, whatever order was sent. Example: ["MILK",
        // "gluten"] gives "GLUTEN,MILK".
        String chosen = String.join(",", ALLERGENS.stream().filter(given::contains).toList());
        // KeptValues.codes combines the chosen catalog codes with the stored value.
        String kept = KeptValues.codes(existing, chosen, ALLERGENS);
        // The limit applies to the merged text, so stored extra codes count toward it.
        if (kept != null && kept.length() > MAX_ALLERGENS_CHARS) {
            throw new IllegalArgumentException("Алергените на „" + name
                    + "“ не се побират в " + MAX_ALLERGENS_CHARS + " знака заедно с "
                    + "пазените от по-нова версия - махни отметка.");
        }
        return kept;
    }

    /** Дали всеки познат алерген от програмата е и сред отбелязаните. */
    private static boolean amongTicked(String module, String own) {
        // Example: program list "MILK" with own list "EGGS" fails; the own list "EGGS,MILK"
        // passes. Unknown codes in the program list are not checked.
        Set<String> ticked = new HashSet<>();
        KeptValues.split(own).forEach(c -> ticked.add(c.toUpperCase(java.util.Locale.ROOT)));
        return KeptValues.split(module).stream()
                .map(c -> c.toUpperCase(java.util.Locale.ROOT))
                .filter(ALLERGENS::contains)
                .allMatch(ticked::contains);
    }

    /** Полетата, чиято промяна обновява момента на промяна. */
    private static List<Object> shown(HaccpProduct p) {
        return Arrays.asList(p.getName(), p.getProcess(), p.getCharacteristics(),
                p.getUseText(), p.getPackaging(), p.getStorageConditions(),
                p.getShelfLife(), p.getLabelling(), p.getSpecialRequirements(),
                p.getAllergens(), p.getAllergensModule(), p.getSortOrder());
    }

    static HaccpDtos.ProductDto toDto(HaccpProduct p) {
        return new HaccpDtos.ProductDto(p.getId(), p.getName(), p.getProcess(),
                p.getCharacteristics(), p.getUseText(), p.getPackaging(),
                p.getStorageConditions(), p.getShelfLife(), p.getLabelling(),
                p.getSpecialRequirements(), codes(p.getAllergens()),
                codes(p.getAllergensModule()));
    }

    /**
     * Stored text is split with KeptValues.split, the same way allergens() reads it.
     */
    private static List<String> codes(String stored) {
        return KeptValues.split(stored);
    }

    // -- Анализ на опасностите -------------------------------------------

    static final List<String> LIKELIHOODS = List.of("О", "Н", "С", "В");

    /**
     * scale() upper-cases input before the lookup, so a lower-case letter of the same alphabet is
     * accepted and stored in upper case.
     */
    static final List<String> SEVERITIES = List.of("Н", "С", "В");

    /**
     * An outcome outside this set is accepted only when it equals the outcome already stored on
     * the row.
     */
    static final Set<String> OUTCOMES = Set.of("PRP", "CP", "CCP");

    /**
     * A stored origin outside this set is kept, and the origin sent for that row is ignored.
     */
    static final Set<String> ORIGINS = Set.of("SEED", "MODULE", "USER");

    /** Номер на ККТ: една или две цифри и буквата на опасността. */
    static final java.util.regex.Pattern CCP_NUMBER =
            java.util.regex.Pattern.compile("\\d{1,2}[БХФ]");

    /** Най-малкият брой букви в обосновка. */
    static final int SENTENCE_LETTERS = 3;

    /**
     * Upper bound on the length of a food-group code in isFoodGroupCode.
     */
    private static final int FOOD_GROUP_MAX = 20;

    @Transactional(readOnly = true)
    public List<HaccpDtos.HazardRowDto> hazardRows() {
        // Ordered by product, step and hazard.
        return hazardRows.findAllByOrderByProductAscStepAscHazardAsc().stream()
                .map(HaccpService::toDto).toList();
    }

    /**
     * Записва анализа на опасностите. Редът се определя от продукт, етап и
     * опасност; непроменен върнат ред се запазва както е, а липсващите се
     * изтриват.
     */
    @Transactional
    public List<HaccpDtos.HazardRowDto> saveHazardRows(List<HaccpDtos.HazardRowDto> incoming,
                                                       String by) {
        // Null entries are dropped and at most MAX_ROWS rows are accepted.
        List<HaccpDtos.HazardRowDto> rows = rows(incoming, "редове на анализа на опасностите");

        Map<UUID, HaccpHazardRow> byId = new HashMap<>();
        for (HaccpHazardRow r : hazardRows.findAll()) {
            byId.put(r.getId(), r);
        }

        Set<UUID> seen = new HashSet<>();
        List<HaccpHazardRow> planned = new ArrayList<>();
        for (HaccpDtos.HazardRowDto dto : rows) {
            // The three key parts are required codes, upper-cased and restricted to letters,
            // digits and underscores.
            String product = code(dto.product(), 30, null);
            String step = code(dto.step(), 40, null);
            String hazard = code(dto.hazard(), 40, null);
            if (product == null || step == null || hazard == null) {
                throw new IllegalArgumentException("Ред на анализа без продукт, етап или опасност.");
            }
            String where = product + " / " + step + " / " + hazard;
            // The id is derived from the three parts, so changing any part creates a new row and
            // deletes the old one.
            UUID id = HaccpIds.hazardRow(product, step, hazard);
            HaccpHazardRow existing = byId.get(id);
            // A row sent back exactly as stored is kept untouched, without validation, and only
            // marked as seen so it is not deleted.
            if (existing != null && sentBack(existing, dto)) {
                // Непроменен ред се пази без нова проверка.
                if (!seen.add(id)) {
                    throw new IllegalArgumentException("„" + where + "“ е въведен два пъти.");
                }
                continue;
            }
            // Записан непознат произход се запазва.
            String origin;
            // Otherwise a blank origin defaults to SEED before the check.
            if (existing != null && !ORIGINS.contains(existing.getOrigin())) {
                origin = existing.getOrigin();
            } else {
                origin = code(dto.origin(), 10, "SEED");
                if (!ORIGINS.contains(origin)) {
                    throw new IllegalArgumentException("„" + where + "“: непознат произход "
                            + dto.origin());
                }
            }
            // Blank values give null; any other value must be on its scale after upper-casing.
            String likelihood = scale(dto.likelihood(), LIKELIHOODS, where, "вероятност");
            String severity = scale(dto.severity(), SEVERITIES, where, "тежест");
            String outcome = code(dto.outcome(), 10, null);
            if (outcome != null && !OUTCOMES.contains(outcome)
                    && (existing == null || !outcome.equals(existing.getOutcome()))) {
                throw new IllegalArgumentException("„" + where + "“: непознат резултат "
                        + dto.outcome());
            }
            // Номер се пази при CCP или когато е върнат непроменен заедно с резултата.
            String sentNumber = trimToNull(dto.ccpNo());
            // A stored number survives unchecked only when it comes back unchanged together with
            // an unchanged outcome.
            boolean storedNumber = existing != null && sentNumber != null
                    && sentNumber.equals(existing.getCcpNo())
                    && Objects.equals(outcome, existing.getOutcome());
            // Example: outcome CP with the same number and the same outcome as stored keeps the
            // number; switching from CP to another non-CCP outcome drops it; outcome CCP keeps any
            // sent number.
            String ccpNo = storedNumber || "CCP".equals(outcome) ? sentNumber : null;
            // A new or changed number must be one or two digits followed by one of the three
            // letters in CCP_NUMBER; three digits fail.
            if (ccpNo != null && !storedNumber
                    && !CCP_NUMBER.matcher(ccpNo).matches()) {
                throw new IllegalArgumentException("„" + where + "“: номерът на ККТ е една или "
                        + "две цифри и буквата на опасността (Б, Х или Ф) - напр. 3Б.");
            }
            String control = limited(dto.control(), 1000, "Мярката");
            String reasoning = limited(dto.reasoning(), 500, "Обосновката");
            // At least SENTENCE_LETTERS letters are needed: "ok" has two and fails, "abc" passes;
            // digits and spaces do not count.
            if (reasoning != null
                    && reasoning.codePoints().filter(Character::isLetter).count() < SENTENCE_LETTERS) {
                throw new IllegalArgumentException("„" + where
                        + "“: обосновката е изречение - поне няколко думи.");
            }
            // A missing enabled flag means enabled.
            boolean enabled = dto.enabled() == null || dto.enabled();
            boolean user = "USER".equals(origin);
            boolean seed = "SEED".equals(origin) || "MODULE".equals(origin);
            // Rows added by a user need both scales, while catalog rows may leave them blank.
            if (user && (likelihood == null || severity == null)) {
                throw new IllegalArgumentException("„" + where + "“: добавената опасност иска "
                        + "вероятност и тежест.");
            }
            // Резултат или изключване изисква обосновка.
            if (outcome == null && enabled || reasoning != null) {
                // Празен включен ред от каталога не се записва.
                if (seed && enabled && likelihood == null && severity == null
                        && control == null && outcome == null && ccpNo == null
                        && reasoning == null) {
                    // A catalog row that is enabled and carries nothing is dropped before it is
                    // marked seen, so a stored row with the same id is deleted below.
                    continue;
                }
                if (!seen.add(id)) {
                    throw new IllegalArgumentException("„" + where + "“ е въведен два пъти.");
                }
                // The row is accepted when it is enabled without an outcome, or when it has
                // reasoning; an outcome or a disabled row therefore requires reasoning.
                planned.add(HaccpHazardRow.builder()
                        .id(id)
                        .product(product)
                        .step(step)
                        .hazard(hazard)
                        .likelihood(likelihood)
                        .severity(severity)
                        .control(control)
                        .outcome(outcome)
                        .ccpNo(ccpNo)
                        .reasoning(reasoning)
                        .enabled(enabled)
                        .origin(origin)
                        .build());
                continue;
            }
            // Reached only for a row that has an outcome or is disabled and has no reasoning.
            throw new IllegalArgumentException("„" + where + "“: "
                    + (enabled ? "резултатът" : "изключването")
                    + " иска едно изречение обосновка.");
        }

        List<HaccpHazardRow> removed = byId.values().stream()
                .filter(r -> !seen.contains(r.getId())).toList();
        // Deletions are flushed before inserts and updates are written.
        hazardRows.deleteAll(removed);
        hazardRows.flush();

        Instant now = clock.instant();
        List<HaccpHazardRow> out = new ArrayList<>();
        for (HaccpHazardRow row : planned) {
            HaccpHazardRow existing = byId.get(row.getId());
            // A planned row equal to the stored one keeps its timestamps and is not saved.
            if (existing != null && shown(existing).equals(shown(row))) continue;
            if (existing == null) {
                existing = row;
            } else {
                existing.setLikelihood(row.getLikelihood());
                existing.setSeverity(row.getSeverity());
                existing.setControl(row.getControl());
                existing.setOutcome(row.getOutcome());
                existing.setCcpNo(row.getCcpNo());
                existing.setReasoning(row.getReasoning());
                existing.setEnabled(row.isEnabled());
                existing.setOrigin(row.getOrigin());
            }
            // Both updatedAt and contentChangedAt move together here, so any real change to a
            // hazard row makes a new edition pending.
            existing.setUpdatedAt(now);
            existing.setUpdatedBy(by);
            existing.setContentChangedAt(now);
            out.add(existing);
        }
        // Only new or changed rows are saved.
        hazardRows.saveAll(out);
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        return hazardRows();
    }

    /** Стойност от скала, в главни букви; празното дава null. */
    private static String scale(String value, List<String> allowed, String where, String label) {
        // Example: allowed values from SEVERITIES and an input of " с " trim and upper-case to the
        // matching entry; anything else names the allowed values in the error.
        String v = trimToNull(value);
        if (v == null) return null;
        String upper = v.toUpperCase(java.util.Locale.ROOT);
        if (!allowed.contains(upper)) {
            throw new IllegalArgumentException("„" + where + "“: " + label + " " + v
                    + " - позволени са " + String.join(", ", allowed) + ".");
        }
        return upper;
    }

    /** Дали редът е върнат точно както е записан. */
    private static boolean sentBack(HaccpHazardRow existing, HaccpDtos.HazardRowDto dto) {
        // Values are compared raw, without trimming or case folding, so a value with surrounding
        // spaces or in another case counts as changed and goes through full validation. A null
        // enabled counts as true.
        return Objects.equals(dto.likelihood(), existing.getLikelihood())
                && Objects.equals(dto.severity(), existing.getSeverity())
                && Objects.equals(dto.control(), existing.getControl())
                && Objects.equals(dto.outcome(), existing.getOutcome())
                && Objects.equals(dto.ccpNo(), existing.getCcpNo())
                && Objects.equals(dto.reasoning(), existing.getReasoning())
                && (dto.enabled() == null || dto.enabled()) == existing.isEnabled()
                && Objects.equals(dto.origin(), existing.getOrigin());
    }

    /** Полетата, чиято промяна обновява момента на промяна. */
    private static List<Object> shown(HaccpHazardRow r) {
        return Arrays.asList(r.getLikelihood(), r.getSeverity(), r.getControl(),
                r.getOutcome(), r.getCcpNo(), r.getReasoning(), r.isEnabled(),
                r.getOrigin());
    }

    static HaccpDtos.HazardRowDto toDto(HaccpHazardRow r) {
        return new HaccpDtos.HazardRowDto(r.getId(), r.getProduct(), r.getStep(),
                r.getHazard(), r.getLikelihood(), r.getSeverity(), r.getControl(),
                r.getOutcome(), r.getCcpNo(), r.getReasoning(), r.isEnabled(),
                r.getOrigin(), r.getUpdatedAt(), r.getUpdatedBy());
    }

    // -- Хладилни съоръжения ---------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.ColdUnitDto> coldUnits() {
        // Ordered by the journal id as text, then by unit name.
        return coldUnits.findAll().stream()
                .sorted(Comparator.comparing((HaccpColdUnit c) -> c.getJournalId().toString())
                        .thenComparing(HaccpColdUnit::getUnitName))
                .map(HaccpService::toDto).toList();
    }

    /**
     * Записва целия списък хладилни съоръжения. Редът се определя от дневника
     * и името; липсващите се изтриват.
     */
    @Transactional
    public List<HaccpDtos.ColdUnitDto> saveColdUnits(List<HaccpDtos.ColdUnitDto> incoming,
                                                     String by) {
        List<HaccpDtos.ColdUnitDto> rows = rows(incoming, "хладилни съоръжения");

        Map<UUID, HaccpColdUnit> byId = new HashMap<>();
        for (HaccpColdUnit u : coldUnits.findAll()) {
            byId.put(u.getId(), u);
        }

        Set<UUID> seen = new HashSet<>();
        List<HaccpColdUnit> out = new ArrayList<>();
        Instant now = clock.instant();
        for (HaccpDtos.ColdUnitDto dto : rows) {
            if (dto.journalId() == null) {
                throw new IllegalArgumentException("Хладилно съоръжение без дневник.");
            }
            String unitName = required(dto.unitName(), 255, "Хладилно съоръжение без име.",
                    "Името на точката");
            // The id is derived from journal and name, so renaming a unit deletes the old row and
            // creates a new one.
            UUID id = HaccpIds.coldUnit(dto.journalId(), unitName);
            if (!seen.add(id)) {
                throw new IllegalArgumentException("„" + unitName + "“ е въведено два пъти.");
            }
            HaccpColdUnit row = byId.get(id);
            // A new unit is built with its key fields; the remaining fields are set below the same
            // way as for a stored unit.
            if (row == null) {
                row = HaccpColdUnit.builder().id(id).journalId(dto.journalId())
                        .unitName(unitName).build();
            }
            // Snapshot of the compared fields before the request values are copied in.
            List<Object> before = shown(row);

            // Every non-key field is overwritten, so a field left unsent becomes null.
            row.setRoomId(dto.roomId());
            // A blank purpose gives null; anything else must be a valid code of up to 30
            // characters.
            row.setPurpose(dto.purpose() == null || dto.purpose().isBlank()
                    ? null : code(dto.purpose(), 30, null));
            row.setThermometer(limited(dto.thermometer(), 120, "Термометърът"));
            row.setThermometerChecked(dto.thermometerChecked());
            row.setNote(limited(dto.note(), 500, "Бележката"));
            if (row.getUpdatedAt() == null || !before.equals(shown(row))) {
                row.setUpdatedAt(now);
            }
            out.add(row);
        }

        List<HaccpColdUnit> removed = byId.values().stream()
                .filter(r -> !seen.contains(r.getId())).toList();
        // Deletions are flushed before saving, as in the other list savers.
        coldUnits.deleteAll(removed);
        coldUnits.flush();
        coldUnits.saveAll(out);
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        return coldUnits();
    }

    /** Полетата, чиято промяна обновява момента на промяна; без бележката. */
    private static List<Object> shown(HaccpColdUnit c) {
        return Arrays.asList(c.getRoomId(), c.getPurpose(), c.getThermometer(),
                c.getThermometerChecked());
    }

    private static HaccpDtos.ColdUnitDto toDto(HaccpColdUnit c) {
        return new HaccpDtos.ColdUnitDto(c.getJournalId(), c.getUnitName(),
                c.getRoomId(), c.getPurpose(), c.getThermometer(),
                c.getThermometerChecked(), c.getNote());
    }

    // -- Групи храни -----------------------------------------------------

    /** Съответствието между групите артикули и групите храни. */
    @Transactional(readOnly = true)
    public List<HaccpDtos.FoodGroupMapDto> foodGroupMap() {
        // Ordered by the article group id as text.
        return foodGroups.findAll().stream()
                .sorted(Comparator.comparing(m -> m.getArticleGroupId().toString()))
                .map(m -> new HaccpDtos.FoodGroupMapDto(m.getArticleGroupId(), m.getFoodGroup()))
                .toList();
    }

    /**
     * Записва съответствието между групите артикули и групите храни. Ред без
     * група храни се изтрива; непроменен записан код не се проверява наново.
     */
    @Transactional
    public List<HaccpDtos.FoodGroupMapDto> saveFoodGroupMap(List<HaccpDtos.FoodGroupMapDto> incoming,
                                                            String by) {
        // Null entries are dropped and at most MAX_ROWS rows are accepted.
        List<HaccpDtos.FoodGroupMapDto> rows = rows(incoming, "групи");

        Map<UUID, HaccpFoodGroupMap> byId = new HashMap<>();
        for (HaccpFoodGroupMap r : foodGroups.findAll()) {
            byId.put(r.getId(), r);
        }

        Set<UUID> seen = new HashSet<>();
        List<HaccpFoodGroupMap> out = new ArrayList<>();
        Instant now = clock.instant();
        for (HaccpDtos.FoodGroupMapDto dto : rows) {
            if (dto.articleGroupId() == null) {
                throw new IllegalArgumentException("Липсва групата артикули.");
            }
            // The row id is derived from the article group id alone, so each article group has at
            // most one mapping.
            String code = trimToNull(dto.foodGroup());
            UUID id = HaccpIds.foodGroupMap(dto.articleGroupId());
            // A blank food group is skipped before being marked seen, so its stored mapping is
            // deleted below.
            if (code == null) continue;

            if (!seen.add(id)) {
                throw new IllegalArgumentException("Групата артикули е въведена два пъти.");
            }
            HaccpFoodGroupMap row = byId.get(id);
            // An unchanged stored code is neither checked again nor saved, and its updatedAt
            // stays.
            if (row != null && code.equals(trimToNull(row.getFoodGroup()))) continue;
            if (!isFoodGroupCode(code)) {
                throw new IllegalArgumentException("Непозната група храни: " + code);
            }
            if (row == null) {
                row = HaccpFoodGroupMap.builder().id(id).articleGroupId(dto.articleGroupId()).build();
            }
            // Every row that reaches this point is new or changed, so updatedAt always moves.
            row.setFoodGroup(code);
            row.setUpdatedAt(now);
            out.add(row);
        }

        List<HaccpFoodGroupMap> removed = byId.values().stream()
                .filter(r -> !seen.contains(r.getId())).toList();
        foodGroups.deleteAll(removed);
        foodGroups.flush();

        foodGroups.saveAll(out);
        if (!removed.isEmpty()) {
            stampRemoval(by);
        }
        return foodGroupMap();
    }


    /** Код на група храни: "-" или код с формата от каталога. */
    static boolean isFoodGroupCode(String code) {
        // Examples: "-" passes; "01.2" passes; "A.B.C.D.E.F" has six segments and fails. Five full
        // segments would be 44 characters, so the 20-character limit bites first.
        return "-".equals(code)
                || (code.length() <= FOOD_GROUP_MAX && FOOD_GROUP_SHAPE.matcher(code).matches());
    }

    /**
     * One to five dot-separated segments of 1 to 8 letters or digits each.
     */
    private static final java.util.regex.Pattern FOOD_GROUP_SHAPE =
            java.util.regex.Pattern.compile("[0-9A-Za-z]{1,8}(\\.[0-9A-Za-z]{1,8}){0,4}");

    // -- Доставчици ------------------------------------------------------

    @Transactional(readOnly = true)
    public List<HaccpDtos.SupplierResponse> suppliers() {
        // Ordered by partner id as text.
        return suppliers.findAll().stream()
                .sorted(Comparator.comparing(s -> s.getPartnerId().toString()))
                .map(HaccpService::toResponse).toList();
    }

    /** Записва доставчик с всички изпратени полета. */
    @Transactional
    public HaccpDtos.SupplierResponse saveSupplier(UUID partnerId, HaccpDtos.SupplierRequest req,
                                                   String by) {
        // Passes sent as null; SentFields.sent decides what that means for each field.
        return saveSupplier(partnerId, req, by, null);
    }

    /**
     * Записва одобрението, групите храни, бележката и договора на доставчик.
     * Полетата, които не са изпратени, запазват записаното.
     */
    @Transactional
    public HaccpDtos.SupplierResponse saveSupplier(UUID partnerId,
                                                   HaccpDtos.SupplierRequest req,
                                                   String by, Set<String> sent) {
        if (partnerId == null || req == null) {
            throw new IllegalArgumentException("Липсва доставчикът.");
        }
        // A missing supplier row is created with an id derived from the partner id.
        HaccpSupplier s = suppliers.findByPartnerId(partnerId)
                .orElseGet(() -> HaccpSupplier.builder()
                        .id(HaccpIds.supplier(partnerId))
                        .partnerId(partnerId)
                        .build());
        // The compared fields are approval, food groups and contract; note edits do not move
        // updatedAt.
        List<Object> before = Arrays.asList(s.isApproved(), s.getFoodGroups(), s.getContractRef());
        Instant now = clock.instant();
        boolean approved = SentFields.sent(sent, "approved") ? req.approved() : s.isApproved();
        // The first approval records when and by whom. Staying approved keeps the original moment,
        // and withdrawing the approval clears both.
        if (approved && !s.isApproved()) {
            s.setApprovedAt(now);
            s.setApprovedBy(by);
        } else if (!approved) {
            s.setApprovedAt(null);
            s.setApprovedBy(null);
        }
        s.setApproved(approved);
        if (SentFields.sent(sent, "foodGroups")) {
            String foodGroups = keptSupplierGroups(s.getFoodGroups(), req.foodGroups());
            // The 500-character limit applies to the merged text.
            if (foodGroups != null && foodGroups.length() > 500) {
                throw new IllegalArgumentException("Твърде много групи храни за един доставчик.");
            }
            s.setFoodGroups(foodGroups);
        }
        if (SentFields.sent(sent, "note")) {
            s.setNote(limited(req.note(), 500, "Бележката"));
        }
        if (SentFields.sent(sent, "contractRef")) {
            s.setContractRef(limited(req.contractRef(), 120, "Договорът"));
        }
        // A new row always gets a timestamp; otherwise updatedAt moves only when the compared
        // fields change.
        if (s.getUpdatedAt() == null
                || !before.equals(Arrays.asList(s.isApproved(), s.getFoodGroups(), s.getContractRef()))) {
            s.setUpdatedAt(now);
        }
        return toResponse(suppliers.save(s));
    }

    /**
     * Групите храни на доставчик. Изпратена цяла група не измества записаните
     * ѝ подгрупи; непознатите за каталога записани кодове се пазят.
     */
    static String keptSupplierGroups(String existing, List<String> sent) {
        HaccpFoodGroups catalog = HaccpFoodGroups.bfsa();
        Set<String> known = catalog.codes();
        Set<String> asPrinted = catalog.groupCodes();
        List<String> stored = KeptValues.split(existing);
        // Keys of the stored codes, trimmed and upper-cased, so case and spaces do not matter when
        // comparing.
        Set<String> alreadyHere = new java.util.HashSet<>(
                stored.stream().map(HaccpService::codeKey).toList());
        Set<String> printedAsWhole = new java.util.HashSet<>();
        List<String> out = new ArrayList<>();
        for (String raw : sent == null ? List.<String>of() : sent) {
            String code = trimToNull(raw);
            if (code == null) continue;
            String key = codeKey(code);
            // Remembers each whole group that was sent, even one that is not added, so its stored
            // subgroups are kept by the second loop.
            if (asPrinted.contains(key)) printedAsWhole.add(key);
            // A code already stored is kept as it was sent, without the shape check.
            if (alreadyHere.contains(key)) {
                out.add(code);
            } else if (asPrinted.contains(key)) {
                // Група се добавя само ако няма записана нейна подгрупа.
                boolean holesWithin = stored.stream().anyMatch(s -> known.contains(codeKey(s))
                        && key.equals(catalog.groupOf(codeKey(s)).code()));
                // Example: subgroup S of group G is stored and G is sent; G is not added, and the
                // loop below keeps S, so the more detailed code stays.
                if (!holesWithin) out.add(code);
            } else if (!FOOD_GROUP_SHAPE.matcher(code).matches()) {
                // A code that is neither stored nor a group must match FOOD_GROUP_SHAPE, though it
                // need not be in the catalog.
                throw new IllegalArgumentException("Непозната група храни: " + code);
            } else {
                out.add(code);
            }
        }
        // Записаните подгрупи на изпратените групи остават.
        for (String raw : stored) {
            String key = codeKey(raw);
            // Appends stored catalog codes whose group was sent as a whole.
            if (known.contains(key) && printedAsWhole.contains(catalog.groupOf(key).code())) {
                out.add(raw);
            }
        }
        // The result is merged with the stored value through KeptValues.codes against the catalog
        // codes.
        return KeptValues.codes(existing, String.join(",", out), known);
    }

    /** Ключ за сравнение на кодове. */
    private static String codeKey(String code) {
        // Trims and upper-cases in the ROOT locale, so " g1 " and "G1" compare equal.
        return code.trim().toUpperCase(java.util.Locale.ROOT);
    }

    private static HaccpDtos.SupplierResponse toResponse(HaccpSupplier s) {
        // Stored groups are split on commas, trimmed, and blanks are dropped.
        List<String> groups = s.getFoodGroups() == null || s.getFoodGroups().isBlank()
                ? List.of()
                : Arrays.stream(s.getFoodGroups().split(","))
                        .map(String::trim).filter(g -> !g.isEmpty()).toList();
        return new HaccpDtos.SupplierResponse(s.getPartnerId(), s.isApproved(), groups,
                s.getNote(), s.getApprovedAt(), s.getApprovedBy(), s.getContractRef());
    }

    // -- Общи помощници --------------------------------------------------

    /** Изпратените редове без null, с таван на броя. */
    private static <T> List<T> rows(List<T> given, String what) {
        // The cap is checked after nulls are removed, so 301 entries of which one is null still
        // pass.
        List<T> out = given == null ? List.of() : given.stream()
                .filter(java.util.Objects::nonNull).toList();
        if (out.size() > MAX_ROWS) {
            throw new IllegalArgumentException("Твърде много " + what + " наведнъж - най-много "
                    + MAX_ROWS + ".");
        }
        return out;
    }

    /**
     * blankMessage is the message used for a blank value.
     */
    private static String required(String text, int max, String blankMessage, String label) {
        // Trims first, so a value of only spaces counts as blank, then applies the length limit.
        String t = trimToNull(text);
        if (t == null) throw new IllegalArgumentException(blankMessage);
        return limited(t, max, label);
    }

    /**
     * Length counts UTF-16 chars of the trimmed text; the result is null for blank input.
     */
    private static String limited(String text, int max, String label) {
        String t = trimToNull(text);
        if (t != null && t.length() > max) {
            throw new IllegalArgumentException(label + " е твърде дълго - най-много "
                    + max + " знака.");
        }
        return t;
    }

    /**
     * Example: " seed " gives "SEED"; "a-b" is rejected; blank input returns the fallback
     * unchecked. Length is measured after upper-casing.
     */
    private static String code(String text, int max, String fallback) {
        String t = trimToNull(text);
        if (t == null) return fallback;
        String upper = t.toUpperCase(java.util.Locale.ROOT);
        if (upper.length() > max || !upper.matches("[A-Z0-9_]+")) {
            throw new IllegalArgumentException("Невалиден код: " + text);
        }
        return upper;
    }

    /**
     * Null and zero pass; only a negative value is rejected.
     */
    private static BigDecimal nonNegative(BigDecimal value, String what) {
        if (value != null && value.signum() < 0) {
            throw new IllegalArgumentException(what + " не може да е отрицателна.");
        }
        return value;
    }

    /** Брой от 0 до 99 или null. */
    private static Integer count(Integer value, String what) {
        // Null passes; otherwise the value must lie from 0 to 99, both ends included.
        if (value != null && (value < 0 || value > 99)) {
            throw new IllegalArgumentException(what + ": от 0 до 99.");
        }
        return value;
    }

    /** null за null и празен текст, иначе текстът без крайни интервали. */
    static String trimToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }

    /** Записаният ред (или null) и новите му стойности. */
    private record Planned<T>(T existing, T values) {}

    /** Записаните редове, чийто ключ на името се сменя. */
    private static <T> List<T> renamed(List<Planned<T>> planned, Function<T, String> key) {
        // Only matched rows whose name key differs from the planned key are listed; new rows and
        // unchanged names are left out.
        return planned.stream()
                .filter(p -> p.existing() != null)
                .filter(p -> !key.apply(p.existing()).equals(key.apply(p.values())))
                .map(Planned::existing).toList();
    }

    /**
     * Изтрива премахнатите редове и дава временни ключове на преименуваните,
     * за да не се сблъскат уникалните ключове при записа.
     */
    private static <T> void clearTheWay(JpaRepository<T, UUID> repo, List<T> removed,
                                        List<T> renamed, Function<T, UUID> id,
                                        BiConsumer<T, String> setKey) {
        // Removed rows go first, so their names are free before renamed or new rows take them.
        repo.deleteAll(removed);
        repo.flush();
        if (!renamed.isEmpty()) {
            // Example: stored rows X "A" and Y "B" swap names; both first get "~" plus their id,
            // so neither write meets the other's old key.
            renamed.forEach(row -> setKey.accept(row, "~" + id.apply(row)));
            repo.saveAll(renamed);
            repo.flush();
        }
    }

    /** Първият производен id, който не е нито записан, нито вече зает. */
    static UUID freeId(String kind, String key, Set<UUID> existing, Set<UUID> kept) {
        // Tries the plain derived id, then attempts 2, 3 and so on until one is neither stored nor
        // claimed in this request. Example: when the plain id and attempt 2 are taken, attempt 3
        // is returned.
        UUID id = HaccpIds.derived(kind, key);
        for (int attempt = 2; existing.contains(id) || kept.contains(id); attempt++) {
            id = HaccpIds.derived(kind, key, attempt);
        }
        return id;
    }
}
