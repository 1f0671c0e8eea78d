package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a facility's journals against what its HACCP profile requires.
 */
final class HaccpJournalCheck {

    /* ===== Finding levels, most severe first ===== */

    static final String SERIOUS = "SERIOUS";
    static final String LEGAL = "LEGAL";
    static final String WARNING = "WARNING";
    static final String INFO = "INFO";

    private static final List<String> LEVELS = List.of(SERIOUS, LEGAL, WARNING, INFO);

    /* ===== The steps the findings point back to ===== */

    static final String STEP_OBJECT = "OBJECT";
    static final String STEP_ACTIVITIES = "ACTIVITIES";
    static final String STEP_FOOD_GROUPS = "FOOD_GROUPS";
    static final String STEP_COLD = "COLD";

    /** Step names as they appear in the Bulgarian messages. */
    static final String IN_ACTIVITIES = "стъпка „Дейности“";
    static final String IN_COLD = "стъпка „Хладилно оборудване“";
    static final String IN_EQUIPMENT = "стъпка „Друго оборудване“";
    static final String IN_WATER = "стъпка „Вода и отпадъци“";
    static final String IN_LIMITS = "стъпка „Критични граници и срокове“";
    static final String STEP_EQUIPMENT = "EQUIPMENT";

    /* ===== Fix kinds ===== */

    static final String FIX_TEMPLATE = "TEMPLATE";
    static final String FIX_ACTIVATE = "ACTIVATE";

    static final String FIX_LIMITS = "LIMITS";

    static final String FIX_FIELD_LIMIT = "FIELD_LIMIT";

    static final String FIX_ON_DEMAND = "ON_DEMAND";

    static final String FIX_FIELD_ADD = "FIELD_ADD";

    static final String FIX_FIELD_LIMITS = "FIELD_LIMITS";

    static final String FIX_CONVERT = "CONVERT";

    private static final String CELSIUS = "°C";

    private static final Locale BG = Locale.forLanguageTag("bg");

    /** Freezer limit, -18°C. */
    private static final BigDecimal FREEZER = new BigDecimal("-18");

    /** Cold-unit purpose for animal by-products. */
    private static final String ABP = "ABP";

    /** Message part for a journal whose form predates a program update. */
    static final String OLD_SEEDED_FORM = " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ (поправката оттук би изпратила старата форма на всички каси); ако всички са обновени - ";

    private HaccpJournalCheck() {}

    /* ===== What the checker reads ===== */

    /**
     * The inputs of one check.
     *
     * @param today      the day the check is run for; left out, it is the Sofia day.
     * @param unreadable journals whose forms could not be read - reported, and their forms are left out.
     */
    record Inputs(JsonNode answers, Integer edition, JsonNode editionAnswers,
                  List<JournalResponse> journals, List<HaccpDtos.RoomDto> rooms,
                  List<HaccpDtos.EquipmentDto> equipment, List<HaccpDtos.ColdUnitDto> coldUnits,
                  LocalDate today, boolean singleTill, Set<UUID> unreadable) {
        Inputs {
            // Left out, the day follows the Sofia calendar, not the server's own time zone.
            today = today == null ? LocalDate.now(HaccpService.SOFIA) : today;
            // The set is copied, so later changes to the caller's set do not affect the check. A
            // null set means none are unreadable.
            unreadable = unreadable == null ? Set.of() : Set.copyOf(unreadable);
        }

        Inputs(JsonNode answers, Integer edition, JsonNode editionAnswers,
               List<JournalResponse> journals, List<HaccpDtos.RoomDto> rooms,
               List<HaccpDtos.EquipmentDto> equipment, List<HaccpDtos.ColdUnitDto> coldUnits) {
            // Shorter form: Sofia today, more than one till, and no unreadable forms.
            this(answers, edition, editionAnswers, journals, rooms, equipment, coldUnits, null, false, Set.of());
        }

        Inputs(JsonNode answers, Integer edition, JsonNode editionAnswers,
               List<JournalResponse> journals, List<HaccpDtos.RoomDto> rooms,
               List<HaccpDtos.EquipmentDto> equipment, List<HaccpDtos.ColdUnitDto> coldUnits,
               LocalDate today) {
            this(answers, edition, editionAnswers, journals, rooms, equipment, coldUnits, today, false, Set.of());
        }
    }

    /** What one fix button does, as decided by the server. */
    record FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max,
                     List<FoodSafetyDtos.JournalField> fields) {
        FixAction {
            // The list is copied, and null fields become an empty list.
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

    /** A check's findings plus the fix actions behind them. */
    record Outcome(List<HaccpDtos.JournalCheckRow> rows, Map<String, FixAction> fixes,
                   boolean activitiesKnown, boolean profileSaved,
                   HaccpJournalPlan.Facts facts) {

        HaccpDtos.JournalCheckResponse response(Instant checkedAt, Integer activeVersion) {
            // Only SERIOUS, LEGAL and WARNING are counted; INFO rows go into the response
            // uncounted.
            int serious = count(SERIOUS), legal = count(LEGAL);
            return new HaccpDtos.JournalCheckResponse(checkedAt, activitiesKnown, activeVersion,
                    serious, legal, count(WARNING), rows);
        }

        /** The first finding above INFO level. */
        HaccpDtos.JournalCheckRow top() {
            // Returns null when every row is INFO or there are no rows.
            return rows.stream().filter(r -> !INFO.equals(r.level())).findFirst().orElse(null);
        }

        private int count(String level) {
            return (int) rows.stream().filter(r -> level.equals(r.level())).count();
        }
    }

    /* ===== The profile, read on the way through ===== */

    record Profile(Set<String> activities, List<String> foodGroups, String objectType,
                   String address, boolean ownTransport, String vehicles,
                   PlanValues values, boolean abp, String abpPickup, String abpStorage,
                   /** e.g. "07:00-22:00"; blank = undeclared. */
                   String hours, boolean coldChecksAnswered) {

        static Profile of(JsonNode a) {
            if (a == null || !a.isObject()) {
                // Answers that are missing or not an object give an empty profile with default
                // plan values, so the check still runs and reports unknown activities.
                return new Profile(Set.of(), List.of(), null, null, false, null, PlanValues.DEFAULTS, false, null, null, null, false);
            }
            // The insertion-ordered set keeps the answers' order; texts() has already removed
            // duplicates.
            return new Profile(
                    new LinkedHashSet<>(texts(a.get("activities"))),
                    texts(a.get("foodGroups")),
                    text(a.get("objectType")), text(a.get("objectAddress")),
                    a.path("ownTransport").asBoolean(false), text(a.get("vehicles")),
                    PlanValues.of(a),
                    a.path("animalByProducts").asBoolean(false),
                    text(a.path("abpContract").get("pickupWindow")),
                    text(a.path("abpContract").get("storage")),
                    text(a.get("hoursWeekdays")),
                    PlanValues.coldChecksAnswered(a));
        }

        /** The profile facts the journal plan works from. */
        HaccpJournalPlan.Facts facts() {
            LocalTime[] day = workingDay(hours);
            return new HaccpJournalPlan.Facts(values, activities, abp, abpPickup, abpStorage,
                    hours, day == null ? null : day[0], day == null ? null : day[1], coldChecksAnswered);
        }

        /** The open and close times out of a saved hours range; null for a missing or an impossible one. */
        static LocalTime[] workingDay(String hours) {
            Matcher m = hours == null ? null : HOURS.matcher(hours);
            if (m == null || !m.matches()) return null;
            int h1 = Integer.parseInt(m.group(1)), m1 = Integer.parseInt(m.group(2));
            int h2 = Integer.parseInt(m.group(3)), m2 = Integer.parseInt(m.group(4));
            // The pattern lets hours and minutes reach 99, so this range check must run before
            // LocalTime.of, which would otherwise throw. "24:00" is rejected here.
            if (h1 > 23 || h2 > 23 || m1 > 59 || m2 > 59) return null;
            LocalTime open = LocalTime.of(h1, m1), close = LocalTime.of(h2, m2);
            // The close time must be strictly later than the open time. "07:00-22:00" gives 07:00
            // and 22:00, while an overnight "22:00-06:00" or an equal pair gives null.
            return close.isAfter(open) ? new LocalTime[] {open, close} : null;
        }

        /** Does this object need a HACCP plan? */
        boolean plan() {
            return HaccpJournalPlan.plan(activities);
        }

        /** Does anything on this object run a thermal treatment? */
        boolean thermal() {
            return HaccpJournalPlan.thermal(activities);
        }

        /**
         * Accepts ":" or "." between hours and minutes, a hyphen, en dash or em dash between the
         * times, and spaces around them. Minutes must have two digits, so "7.30 – 22.00" matches
         * and "7:5-9:00" does not.
         */
        private static final Pattern HOURS = Pattern.compile(
                "\\s*(\\d{1,2})[:.](\\d{2})\\s*[-–—]\\s*(\\d{1,2})[:.](\\d{2})\\s*");

        private static List<String> texts(JsonNode list) {
            List<String> out = new ArrayList<>();
            if (list != null && list.isArray()) {
                for (JsonNode item : list) {
                    String value = text(item);
                    // Non-text and blank items are skipped, values are trimmed, and only the first
                    // copy of a repeated value is kept.
                    if (value != null && !out.contains(value)) out.add(value);
                }
            }
            return out;
        }

        private static String text(JsonNode node) {
            // Numbers and other non-text nodes count as unanswered.
            return node != null && node.isTextual() && !node.asText().isBlank() ? node.asText().trim() : null;
        }
    }

    /** One temperature point: the unit as the journal sees it, joined to the cabinet's record. */
    record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {

        String purpose() {
            return data == null ? null : data.purpose();
        }

        String label() {
            return JournalForms.unitLabel(unit.name());
        }
    }

    /* ========================= The entry point ========================= */

    /** Runs every check and returns the findings. */
    static Outcome run(Inputs in, HaccpFoodGroups groups) {
        Rows out = new Rows(in.singleTill());
        Profile profile = Profile.of(in.answers());
        // Sorting by sort order, then by name ignoring case, makes every "first" pick below
        // stable, such as the switched-off journal that gets reported.
        List<JournalResponse> journals = in.journals() == null ? List.of()
                : in.journals().stream()
                        .sorted(Comparator.comparingInt(JournalResponse::sortOrder)
                                .thenComparing(JournalResponse::name, String.CASE_INSENSITIVE_ORDER))
                        .toList();
        List<JournalResponse> active = journals.stream().filter(JournalResponse::active).toList();
        List<HaccpDtos.ColdUnitDto> coldUnits = in.coldUnits() == null ? List.of() : in.coldUnits();
        List<Point> points = points(active.stream().filter(j -> j.kind() == JournalKind.TEMPERATURE).toList(), coldUnits);
        // These points include switched-off journals, so the frozen check can see a freezer whose
        // journal is off. keepsCold and the limit checks use only active points.
        List<Point> allPoints = points(journals.stream().filter(j -> j.kind() == JournalKind.TEMPERATURE).toList(), coldUnits);

        Set<String> equipment = new HashSet<>();
        // Equipment without a kind is ignored, and repeated kinds collapse into one.
        for (HaccpDtos.EquipmentDto item : in.equipment() == null ? List.<HaccpDtos.EquipmentDto>of() : in.equipment())
            if (item.kind() != null) equipment.add(item.kind());

        boolean keepsCold = keepsCold(profile, points, groups);
        HaccpJournalPlan.Facts facts = profile.facts();
        /* Forms that could not be read are left out of the form checks */
        List<JournalResponse> forms = active.stream().filter(j -> !in.unreadable().contains(j.id())).toList();
        // Presence checks get every journal, including unreadable ones, so a journal whose form
        // failed to load still counts as existing. Only the form checks use the filtered list.
        requirements(out, profile, facts, journals, active, points, equipment, keepsCold);
        unreadableForms(out, journals, in.unreadable());
        equipmentWithoutActivity(out, profile, equipment);
        frequencies(out, active, facts);
        pointLimits(out, points);
        templateLimits(out, forms, facts, profile, equipment);
        templateForms(out, forms, profile, facts, equipment);
        temperatureFields(out, forms);
        frozenPoint(out, profile, allPoints, journals, groups);
        rooms(out, points, in.rooms() == null ? List.of() : in.rooms());
        orphans(out, journals, coldUnits);
        incoming(out, forms, keepsCold, facts.values());
        incomingForm(out, forms, profile);
        baseForms(out, forms, profile);
        calibration(out, profile, facts.values(), points, in.equipment() == null ? List.of() : in.equipment(), in.today());
        legal(out, profile, in.edition(), in.editionAnswers(), groups, editionWord(in.answers()));
        // Activities count as known only when at least one is ticked. The profile counts as saved
        // when the answers are a JSON object, even an empty one.
        return out.outcome(!profile.activities().isEmpty(), in.answers() != null && in.answers().isObject(), facts);
    }

    /* ========================= Points ========================= */

    /** A point not used for animal by-products, a cold activity, or a food group kept cold. */
    static boolean keepsCold(Profile profile, List<Point> points, HaccpFoodGroups groups) {
        // A point with no cold-unit record has a null purpose, so it counts as keeping cold. Only
        // points joined to an ABP record are left out.
        return points.stream().anyMatch(p -> !ABP.equals(p.purpose()))
                || profile.activities().stream().anyMatch(HaccpJournalPlan.COLD_ACTIVITIES::contains)
                || profile.foodGroups().stream().anyMatch(groups::isKeptCold);
    }

    /** The same answer, with the points built from the active temperature journals. */
    static boolean keepsCold(Profile profile, List<JournalResponse> active, List<HaccpDtos.ColdUnitDto> coldUnits, HaccpFoodGroups groups) {
        List<JournalResponse> temperature = active == null ? List.of()
                : active.stream().filter(j -> j.active() && j.kind() == JournalKind.TEMPERATURE).toList();
        return keepsCold(profile, points(temperature, coldUnits == null ? List.of() : coldUnits), groups);
    }

    /** Every unit of the given temperature journals, joined to its cold-unit record when there is one. */
    private static List<Point> points(List<JournalResponse> temperature, List<HaccpDtos.ColdUnitDto> coldUnits) {
        List<Point> points = new ArrayList<>();
        for (JournalResponse journal : temperature)
            for (FoodSafetyDtos.JournalUnitDto unit : journal.units() == null ? List.<FoodSafetyDtos.JournalUnitDto>of() : journal.units()) {
                // The first cold-unit record with the same journal ID and a matching unit name is
                // joined. A unit without one keeps a null record, and a journal with null units
                // adds no points.
                HaccpDtos.ColdUnitDto data = coldUnits.stream()
                        .filter(c -> journal.id().equals(c.journalId()) && sameName(c.unitName(), unit.name()))
                        .findFirst().orElse(null);
                points.add(new Point(journal, unit, data));
            }
        return points;
    }

    /* ========================= What the plan forces ========================= */

    /**
     * The journals the plan requires for this profile.
     *
     * @param journals all journals, switched on or off.
     * @param active   the switched-on journals.
     */
    private static void requirements(Rows out, Profile profile, HaccpJournalPlan.Facts facts,
                                     List<JournalResponse> journals, List<JournalResponse> active,
                                     List<Point> points, Set<String> equipment, boolean keepsCold) {
        // With no activities this INFO row is the only requirement finding. Every later check in
        // run still runs.
        if (profile.activities().isEmpty()) {
            out.add(INFO, "ACTIVITIES_UNKNOWN", "Дейностите на обекта не са отбелязани - кои дневници трябват, не може да се провери.",
                    "Дневниците, които обектът води, зависят от дейностите му (стъпка „Дейности“): пакетирани храни, нарязване, приготвяне на храни, топла витрина, фритюрник.",
                    null, null, STEP_ACTIVITIES, false);
            return;
        }
        for (HaccpJournalPlan.Requirement r : HaccpJournalPlan.required(profile.activities(), equipment, keepsCold, facts)) {
            // A requirement with a journal kind is a base journal; one without a kind is a
            // template journal.
            if (r.kind() != null) { baseJournal(out, r, journals); continue; }
            templateJournal(out, r, profile, equipment, journals, active, points);
        }
    }

    /** A base journal is matched by kind. */
    private static void baseJournal(Rows out, HaccpJournalPlan.Requirement r, List<JournalResponse> journals) {
        List<JournalResponse> ofKind = journals.stream().filter(j -> j.kind() == r.kind()).toList();
        // Any switched-on journal of the kind satisfies the requirement. Otherwise the first
        // switched-off one, in sorted order, is reported instead of a missing one.
        if (ofKind.stream().anyMatch(JournalResponse::active)) return;
        if (!ofKind.isEmpty()) {
            switchedOff(out, r.level(), ofKind.get(0), r.why());
            return;
        }
        out.add(r.level(), "JOURNAL_MISSING", "Няма дневник „" + r.title() + "“.", r.why()
                        + " Създава се от „Дневници“ с „+ Нов дневник“ и вид „" + r.kind().title() + "“.",
                null, null, null, true);
    }

    /** A template journal is matched by its ID, or by any journal that owns the template. */
    private static void templateJournal(Rows out, HaccpJournalPlan.Requirement r, Profile profile,
                                        Set<String> equipment, List<JournalResponse> journals,
                                        List<JournalResponse> active, List<Point> points) {
        HaccpJournalPlan.Template t = r.template();
        // Order matters here. The template's own journal switched on ends the check, then any
        // active owner covers it, and only after that is a switched-off journal reported. The own
        // journal is reported before other owners.
        JournalResponse own = journals.stream().filter(j -> t.id().equals(j.id())).findFirst().orElse(null);
        if (own != null && own.active()) return;
        /* An active journal that owns the template covers it */
        if (active.stream().anyMatch(j -> ownersFor(t, j))) return;
        String why = trigger(t, profile, equipment) + t.why();
        if (own != null) {
            switchedOff(out, r.level(), own, why);
            return;
        }
        /* A switched-off journal that owns the template */
        JournalResponse namedOff = journals.stream().filter(j -> !j.active() && ownersFor(t, j)).findFirst().orElse(null);
        if (namedOff != null) {
            switchedOff(out, r.level(), namedOff, why);
            return;
        }
        /* Offer to create it from the template */
        out.add(r.level(), "JOURNAL_MISSING", "Няма дневник „" + t.name() + "“.", why, null, null, null, false,
                new HaccpDtos.JournalCheckFix(FIX_TEMPLATE + ":" + t.key(),
                        "Създай дневника", templateConfirm(t, profile.facts())),
                new FixAction(FIX_TEMPLATE, t.id(), t.key(), null, null));
    }

    /** The matching rule, kept in the plan. */
    private static boolean ownersFor(HaccpJournalPlan.Template t, JournalResponse j) {
        return HaccpJournalPlan.ownedBy(t, j);
    }

    /** Why the template is required: the activities and equipment that bring it in. */
    private static String trigger(HaccpJournalPlan.Template t, Profile profile, Set<String> equipment) {
        // An ALWAYS template needs no reason and a PLAN template gets a fixed sentence. Other
        // templates list the matching activities, then the equipment, each sorted by code and
        // joined with " и ".
        if (t.need() == HaccpJournalPlan.Need.ALWAYS) return "";
        if (t.need() == HaccpJournalPlan.Need.PLAN)
            return "Обектът приготвя храни и системата му има HACCP план (стъпка „Дейности“). ";
        List<String> parts = new ArrayList<>();
        t.activities().stream().filter(profile.activities()::contains).sorted()
                .forEach(a -> parts.add("дейност „" + HaccpJournalPlan.activity(a) + "“ (стъпка „Дейности“)"));
        t.equipment().stream().filter(equipment::contains).sorted()
                .forEach(e -> parts.add("оборудване „" + HaccpJournalPlan.EQUIPMENT.getOrDefault(e, e) + "“ (стъпка „Друго оборудване“)"));
        return "Обектът има " + String.join(" и ", parts) + ". ";
    }
}
