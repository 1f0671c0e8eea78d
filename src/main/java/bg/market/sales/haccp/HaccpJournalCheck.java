/*
 * Compares a facility's saved HACCP answers with its journal setup and turns every gap into a
 * finding row for the till's check screen. run() parses the answers into a Profile, sorts the
 * journals by sort order and then name, joins each temperature-journal unit to its cold-unit
 * record as a Point, and then calls the check methods in a fixed order. Each check appends to one
 * shared Rows accumulator, which keeps the rows plus a map from fix-button id to the FixAction the
 * server will carry out. Rows.outcome sorts the rows by severity. The static helpers withAdded,
 * withLimits and converted rebuild field lists when such an action is applied.
 */
package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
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

    /**
     * Severity order used by Rows.outcome: the sort key is the index in this list, so SERIOUS rows
     * come first and INFO rows last. A level string missing from the list would get index -1 and
     * sort ahead of SERIOUS.
     */
    private static final List<String> LEVELS = List.of(SERIOUS, LEGAL, WARNING, INFO);

    /* ===== The steps the findings point back to ===== */

    static final String STEP_OBJECT = "OBJECT";
    /**
     * Step codes go into a row's step slot so the screen can point at the part of the profile to
     * edit. "EQUIPMENT" is also passed as a literal by calibration.
     */
    static final String STEP_ACTIVITIES = "ACTIVITIES";
    static final String STEP_FOOD_GROUPS = "FOOD_GROUPS";
    static final String STEP_COLD = "COLD";

    /** Step names as they appear in the Bulgarian messages. */
    static final String IN_ACTIVITIES = "стъпка „Дейности“";
    /**
     * Bulgarian step names for building messages. The message texts below mostly spell the same
     * phrases out inline.
     */
    static final String IN_COLD = "стъпка „Хладилно оборудване“";
    static final String IN_EQUIPMENT = "стъпка „Друго оборудване“";
    static final String IN_WATER = "стъпка „Вода и отпадъци“";
    static final String IN_LIMITS = "стъпка „Критични граници и срокове“";
    static final String STEP_EQUIPMENT = "EQUIPMENT";

    /* ===== Fix kinds ===== */

    static final String FIX_TEMPLATE = "TEMPLATE";
    /**
     * Kind words of FixAction.kind. The fix-button ids built below start with the same word,
     * followed by ':' and the journal id, and sometimes a field key.
     */
    static final String FIX_ACTIVATE = "ACTIVATE";

    static final String FIX_LIMITS = "LIMITS";

    static final String FIX_FIELD_LIMIT = "FIELD_LIMIT";

    static final String FIX_ON_DEMAND = "ON_DEMAND";

    static final String FIX_FIELD_ADD = "FIELD_ADD";

    static final String FIX_FIELD_LIMITS = "FIELD_LIMITS";

    static final String FIX_CONVERT = "CONVERT";

    private static final String CELSIUS = "°C";

    /**
     * Bulgarian locale for every toLowerCase call here, so that Cyrillic labels and names are
     * folded by Bulgarian rules before substring and equality tests.
     */
    private static final Locale BG = Locale.forLanguageTag("bg");

    /** Freezer limit, -18°C. */
    private static final BigDecimal FREEZER = new BigDecimal("-18");

    /** Cold-unit purpose for animal by-products. */
    private static final String ABP = "ABP";

    /** Message part for a journal whose form predates a program update. */
    static final String OLD_SEEDED_FORM = " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ (поправката оттук би изпратила старата форма на всички каси); ако всички са обновени - ";

    /**
     * Holds only static members and nested types, so it has no instances.
     */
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
        /**
         * A missing day falls back to today's date in the Sofia zone. The unreadable set is copied
         * into an immutable one, and Set.copyOf rejects null elements, so callers must not pass a
         * null id.
         */
        Inputs {
            today = today == null ? LocalDate.now(HaccpService.SOFIA) : today;
            unreadable = unreadable == null ? Set.of() : Set.copyOf(unreadable);
        }

        /**
         * Short form for callers without a date or unreadable forms. singleTill is false here, so
         * Rows.staleRisk may treat a journal's form as possibly outdated on other tills.
         */
        Inputs(JsonNode answers, Integer edition, JsonNode editionAnswers,
               List<JournalResponse> journals, List<HaccpDtos.RoomDto> rooms,
               List<HaccpDtos.EquipmentDto> equipment, List<HaccpDtos.ColdUnitDto> coldUnits) {
            this(answers, edition, editionAnswers, journals, rooms, equipment, coldUnits, null, false, Set.of());
        }

        /**
         * Same as the short form, but with an explicit day, which calibration uses as "today" when
         * it works out due dates.
         */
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
        /**
         * An absent field list becomes empty, and List.copyOf makes the record hold an immutable
         * copy. Only CONVERT and FIELD_ADD actions carry fields.
         */
        FixAction {
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        /**
         * For actions that only switch a journal on, allow on-demand entries, create from a
         * template or change limits. None of these needs a field list.
         */
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

    /** A check's findings plus the fix actions behind them. */
    record Outcome(List<HaccpDtos.JournalCheckRow> rows, Map<String, FixAction> fixes,
                   boolean activitiesKnown, boolean profileSaved,
                   HaccpJournalPlan.Facts facts) {

        /**
         * Counts SERIOUS, LEGAL and WARNING rows for the response header. INFO rows are not
         * counted, but they stay in the returned rows, which are already in severity order.
         */
        HaccpDtos.JournalCheckResponse response(Instant checkedAt, Integer activeVersion) {
            int serious = count(SERIOUS), legal = count(LEGAL);
            return new HaccpDtos.JournalCheckResponse(checkedAt, activitiesKnown, activeVersion,
                    serious, legal, count(WARNING), rows);
        }

        /** The first finding above INFO level. */
        HaccpDtos.JournalCheckRow top() {
            // Because outcome() sorts rows by severity, the first non-INFO row is the most severe
            // one, and among equals the one added earliest. The result is null when there are no
            // rows or only INFO rows.
            return rows.stream().filter(r -> !INFO.equals(r.level())).findFirst().orElse(null);
        }

        /**
         * Linear scan of the rows per call. response() calls it three times.
         */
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

        /**
         * Missing or non-object answers give an empty profile with PlanValues.DEFAULTS, so every
         * check can still run. activities keeps answer order without duplicates.
         * path("abpContract").get(...) yields null when the contract object is absent, and text()
         * turns that into null.
         */
        static Profile of(JsonNode a) {
            if (a == null || !a.isObject()) {
                return new Profile(Set.of(), List.of(), null, null, false, null, PlanValues.DEFAULTS, false, null, null, null, false);
            }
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
            // The open and close times are null unless the saved hours parse, for example
            // "07:00-22:00" gives 07:00 and 22:00. The raw hours text is passed too, so messages
            // can tell blank hours from unrecognised ones.
            LocalTime[] day = workingDay(hours);
            return new HaccpJournalPlan.Facts(values, activities, abp, abpPickup, abpStorage,
                    hours, day == null ? null : day[0], day == null ? null : day[1], coldChecksAnswered);
        }

        /** The open and close times out of a saved hours range; null for a missing or an impossible one. */
        static LocalTime[] workingDay(String hours) {
            // Hours of 24 or more and minutes of 60 or more are rejected. A range that ends at or
            // before its start, such as "22:00-02:00" across midnight or "08:00-08:00", also
            // returns null, the same as missing text.
            Matcher m = hours == null ? null : HOURS.matcher(hours);
            if (m == null || !m.matches()) return null;
            int h1 = Integer.parseInt(m.group(1)), m1 = Integer.parseInt(m.group(2));
            int h2 = Integer.parseInt(m.group(3)), m2 = Integer.parseInt(m.group(4));
            if (h1 > 23 || h2 > 23 || m1 > 59 || m2 > 59) return null;
            LocalTime open = LocalTime.of(h1, m1), close = LocalTime.of(h2, m2);
            // Two-element array: index 0 is the opening time, index 1 the closing time.
            return close.isAfter(open) ? new LocalTime[] {open, close} : null;
        }

        /** Does this object need a HACCP plan? */
        boolean plan() {
            // Delegates to the plan's rule on which activities need a HACCP plan. Calibration
            // wording and the cleaning groups depend on the answer.
            return HaccpJournalPlan.plan(activities);
        }

        /** Does anything on this object run a thermal treatment? */
        boolean thermal() {
            return HaccpJournalPlan.thermal(activities);
        }

        /**
         * Accepts surrounding spaces, a one- or two-digit hour, ':' or '.' before two-digit
         * minutes, and a hyphen, en dash or em dash between the times. "7.30 – 22.00" matches,
         * "7:3-22:00" does not.
         */
        private static final Pattern HOURS = Pattern.compile(
                "\\s*(\\d{1,2})[:.](\\d{2})\\s*[-–—]\\s*(\\d{1,2})[:.](\\d{2})\\s*");

        /**
         * Non-text and blank items are dropped, values are trimmed, and a repeat of an earlier
         * value is skipped, so ["A", " A ", 5] gives ["A"].
         */
        private static List<String> texts(JsonNode list) {
            List<String> out = new ArrayList<>();
            if (list != null && list.isArray()) {
                for (JsonNode item : list) {
                    String value = text(item);
                    if (value != null && !out.contains(value)) out.add(value);
                }
            }
            return out;
        }

        /**
         * Trimmed text, or null for a missing, non-text or blank node, so later checks only need
         * to test for null.
         */
        private static String text(JsonNode node) {
            return node != null && node.isTextual() && !node.asText().isBlank() ? node.asText().trim() : null;
        }
    }

    /** One temperature point: the unit as the journal sees it, joined to the cabinet's record. */
    record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {

        /**
         * Null when the unit has no cold-unit record. keepsCold then treats the point as non-ABP,
         * and pointLimits reports it as having no purpose.
         */
        String purpose() {
            return data == null ? null : data.purpose();
        }

        String label() {
            // Display name of the point as JournalForms renders the unit name. Used in every point
            // message.
            return JournalForms.unitLabel(unit.name());
        }
    }

    /* ========================= The entry point ========================= */

    /** Runs every check and returns the findings. */
    static Outcome run(Inputs in, HaccpFoodGroups groups) {
        // One accumulator shared by all checks. singleTill decides whether form-changing actions
        // are offered for journals with pre-update forms.
        Rows out = new Rows(in.singleTill());
        Profile profile = Profile.of(in.answers());
        // The sort fixes the order in which journals are visited, so within one severity level the
        // rows follow sort order and then name, compared case-insensitively.
        List<JournalResponse> journals = in.journals() == null ? List.of()
                : in.journals().stream()
                        .sorted(Comparator.comparingInt(JournalResponse::sortOrder)
                                .thenComparing(JournalResponse::name, String.CASE_INSENSITIVE_ORDER))
                        .toList();
        // Most checks look only at switched-on journals. requirements and orphans also see
        // switched-off ones.
        List<JournalResponse> active = journals.stream().filter(JournalResponse::active).toList();
        List<HaccpDtos.ColdUnitDto> coldUnits = in.coldUnits() == null ? List.of() : in.coldUnits();
        // points come from active temperature journals only. allPoints also include switched-off
        // ones and are used only by frozenPoint, so a freezer point in a switched-off journal
        // still counts as present.
        List<Point> points = points(active.stream().filter(j -> j.kind() == JournalKind.TEMPERATURE).toList(), coldUnits);
        List<Point> allPoints = points(journals.stream().filter(j -> j.kind() == JournalKind.TEMPERATURE).toList(), coldUnits);

        // Distinct equipment kinds. Entries without a kind are ignored.
        Set<String> equipment = new HashSet<>();
        for (HaccpDtos.EquipmentDto item : in.equipment() == null ? List.<HaccpDtos.EquipmentDto>of() : in.equipment())
            if (item.kind() != null) equipment.add(item.kind());

        // Worked out once from the active points and passed to both the requirement list and the
        // incoming-control checks.
        boolean keepsCold = keepsCold(profile, points, groups);
        HaccpJournalPlan.Facts facts = profile.facts();
        /* Forms that could not be read are left out of the form checks */
        List<JournalResponse> forms = active.stream().filter(j -> !in.unreadable().contains(j.id())).toList();
        // Call order sets row order within a level, because the final sort is stable. Forms listed
        // as unreadable still count for requirements, frequencies and point limits, but the
        // field-level checks after this use `forms`, which leaves them out.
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
        // Uses the active points and the full equipment list. A null equipment list means no probe
        // thermometers.
        calibration(out, profile, facts.values(), points, in.equipment() == null ? List.of() : in.equipment(), in.today());
        // The edition word follows the current answers' numbering scheme and is used in every
        // LEGAL title.
        legal(out, profile, in.edition(), in.editionAnswers(), groups, editionWord(in.answers()));
        // profileSaved is true only when answers were given as a JSON object, and activitiesKnown
        // only when at least one activity survived parsing.
        return out.outcome(!profile.activities().isEmpty(), in.answers() != null && in.answers().isObject(), facts);
    }

    /* ========================= Points ========================= */

    /** A point not used for animal by-products, a cold activity, or a food group kept cold. */
    static boolean keepsCold(Profile profile, List<Point> points, HaccpFoodGroups groups) {
        // A point whose purpose is missing also counts, because !ABP.equals(null) is true. So one
        // unassigned point is enough to make the facility count as keeping food cold.
        return points.stream().anyMatch(p -> !ABP.equals(p.purpose()))
                || profile.activities().stream().anyMatch(HaccpJournalPlan.COLD_ACTIVITIES::contains)
                || profile.foodGroups().stream().anyMatch(groups::isKeptCold);
    }

    /** The same answer, with the points built from the active temperature journals. */
    static boolean keepsCold(Profile profile, List<JournalResponse> active, List<HaccpDtos.ColdUnitDto> coldUnits, HaccpFoodGroups groups) {
        // The list is filtered to active TEMPERATURE journals again, so callers may pass any
        // journal list. Null lists count as empty.
        List<JournalResponse> temperature = active == null ? List.of()
                : active.stream().filter(j -> j.active() && j.kind() == JournalKind.TEMPERATURE).toList();
        return keepsCold(profile, points(temperature, coldUnits == null ? List.of() : coldUnits), groups);
    }

    /** Every unit of the given temperature journals, joined to its cold-unit record when there is one. */
    private static List<Point> points(List<JournalResponse> temperature, List<HaccpDtos.ColdUnitDto> coldUnits) {
        // Each unit gets the first cold-unit record with the same journal id and a name equal
        // after trimming. A null name matches only a null name. A unit without a record still
        // becomes a Point, with null data.
        List<Point> points = new ArrayList<>();
        for (JournalResponse journal : temperature)
            for (FoodSafetyDtos.JournalUnitDto unit : journal.units() == null ? List.<FoodSafetyDtos.JournalUnitDto>of() : journal.units()) {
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
        // With no activities there is nothing to derive requirements from. One INFO row replaces
        // all requirement rows, and the method returns before asking the plan.
        if (profile.activities().isEmpty()) {
            out.add(INFO, "ACTIVITIES_UNKNOWN", "Дейностите на обекта не са отбелязани - кои дневници трябват, не може да се провери.",
                    "Дневниците, които обектът води, зависят от дейностите му (стъпка „Дейности“): пакетирани храни, нарязване, приготвяне на храни, топла витрина, фритюрник.",
                    null, null, STEP_ACTIVITIES, false);
            return;
        }
        // Requirements that name a journal kind are matched by kind. Those without a kind carry a
        // template and go through templateJournal.
        for (HaccpJournalPlan.Requirement r : HaccpJournalPlan.required(profile.activities(), equipment, keepsCold, facts)) {
            if (r.kind() != null) { baseJournal(out, r, journals); continue; }
            templateJournal(out, r, profile, equipment, journals, active, points);
        }
    }

    /** A base journal is matched by kind. */
    private static void baseJournal(Rows out, HaccpJournalPlan.Requirement r, List<JournalResponse> journals) {
        // Any active journal of the kind is enough. Otherwise the first switched-off one, in
        // sorted order, gets a JOURNAL_OFF row with a switch-on action. Only when none exists is a
        // JOURNAL_MISSING row added, flagged for the journals screen and without an action.
        List<JournalResponse> ofKind = journals.stream().filter(j -> j.kind() == r.kind()).toList();
        if (ofKind.stream().anyMatch(JournalResponse::active)) return;
        if (!ofKind.isEmpty()) {
            switchedOff(out, r.level(), ofKind.get(0), r.why());
            return;
        }
        // The reason tells the user to create the journal by hand from the journals screen with
        // the matching kind.
        out.add(r.level(), "JOURNAL_MISSING", "Няма дневник „" + r.title() + "“.", r.why()
                        + " Създава се от „Дневници“ с „+ Нов дневник“ и вид „" + r.kind().title() + "“.",
                null, null, null, true);
    }

    /** A template journal is matched by its ID, or by any journal that owns the template. */
    private static void templateJournal(Rows out, HaccpJournalPlan.Requirement r, Profile profile,
                                        Set<String> equipment, List<JournalResponse> journals,
                                        List<JournalResponse> active, List<Point> points) {
        // Matching goes in this order: the journal created from the template (same id) if active;
        // any active owner; the template's own journal if switched off; any switched-off owner;
        // and only then a create-from-template offer.
        HaccpJournalPlan.Template t = r.template();
        JournalResponse own = journals.stream().filter(j -> t.id().equals(j.id())).findFirst().orElse(null);
        if (own != null && own.active()) return;
        /* An active journal that owns the template covers it */
        if (active.stream().anyMatch(j -> ownersFor(t, j))) return;
        // The reason starts with what brought the template in, such as activities or equipment,
        // followed by the template's own explanation.
        String why = trigger(t, profile, equipment) + t.why();
        if (own != null) {
            switchedOff(out, r.level(), own, why);
            return;
        }
        /* A switched-off journal that owns the template */
        JournalResponse namedOff = journals.stream().filter(j -> !j.active() && ownersFor(t, j)).findFirst().orElse(null);
        // Same switch-on offer as for the template's own journal, aimed at the first switched-off
        // owner in sorted order.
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
        // Keeps the ownership rule in one place in the plan, so templateJournal, templateLimits
        // and templateForms agree on it.
        return HaccpJournalPlan.ownedBy(t, j);
    }

    /** Why the template is required: the activities and equipment that bring it in. */
    private static String trigger(HaccpJournalPlan.Template t, Profile profile, Set<String> equipment) {
        // ALWAYS templates need no reason prefix, and PLAN templates get a fixed sentence.
        // Otherwise only the template's activities and equipment that the facility really has are
        // listed, each group sorted by code and joined with " и ".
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

    /** Confirmation text for creating and switching on a journal from a template. */
    private static String templateConfirm(HaccpJournalPlan.Template t, HaccpJournalPlan.Facts facts) {
        // Field labels and check times, formatted as hh:mm, go into the confirmation text shown
        // before a journal is created from the template.
        String fields = String.join(", ",
                t.fields().stream().map(FoodSafetyDtos.JournalField::label).toList());
        String times = String.join(", ", t.times().stream().map(HaccpJournalCheck::hhmm).toList());
        // For templates whose check time follows the working hours, a missing opening or closing
        // time means the default hour is used. The text then adds that the hours are either not
        // entered (blank) or not recognised.
        boolean defaultHour = HaccpJournalPlan.byWorkingHours(t.key())
                && (facts.opening() == null || facts.closing() == null);
        // A template without times is described as filled on demand. Otherwise the check times are
        // listed, with a note when they appear in the till's tasks.
        String when = t.times().isEmpty()
                ? "попълва се при нужда"
                : "проверки в " + times
                        + (t.inTasks() ? " (в задачите на касата)" : "")
                        + " и записи при нужда"
                        + (defaultHour ? " (час по подразбиране " + times
                        + " - работното време "
                        + (facts.hours() == null || facts.hours().isBlank()
                        ? "не е въведено" : "не е разпознато") + ")" : "");
        return "Ще бъде създаден и включен дневник „" + t.name()
                + "“ с полета " + fields + "; " + when
                + ". Часовете и полетата се сменят от „Дневници“.";
    }

    private static void switchedOff(Rows out, String level, JournalResponse j, String why) {
        // The confirmation mentions the till's tasks only when the journal is set to appear there
        // and has at least one schedule slot.
        boolean inTasks = j.inTasks() && j.schedule() != null && !j.schedule().isEmpty();
        out.add(level, "JOURNAL_OFF", "Дневникът „" + j.name() + "“ е изключен.", why,
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix("ACTIVATE:" + j.id(),
                        "Включи",
                        "Дневникът „" + j.name() + "“ ще бъде включен от този момент"
                                + (inTasks ? " и проверките му ще се появяват в задачите на касата" : "")
                                + ". Нищо друго в него не се променя."),
                new FixAction("ACTIVATE", j.id(), null, null, null));
    }

    // ---- frequency ----------------------------------------------------------

    private static void frequencies(Rows out, List<JournalResponse> active,
                                    HaccpJournalPlan.Facts facts) {
        // Each active journal is matched to its plan entry. Journals the plan does not know return
        // null and are skipped.
        for (JournalResponse j : active) {
            HaccpJournalPlan.Requirement r = HaccpJournalPlan.entryOf(j, facts);
            if (r == null) continue;
            // Event-log entries are recorded when something happens. If on-demand entry is off, a
            // WARNING with an ON_DEMAND action is added and the schedule checks are skipped.
            if (r.eventLog()) {
                if (!j.onDemand()) out.add("WARNING", "NOT_ON_DEMAND",
                        "„" + j.name() + "“ не може да се попълва при нужда.",
                        r.why() + " Записът се прави, когато нещо се случи, не по часовник - "
                                + "без „при нужда“ няма как да се направи.",
                        j.id(), j.name(), null, false,
                        new HaccpDtos.JournalCheckFix("ON_DEMAND:" + j.id(),
                                "Разреши „при нужда“",
                                "В дневника „" + j.name() + "“ ще може да се добавя запис при нужда. "
                                        + "Графикът му остава какъвто е."),
                        new FixAction("ON_DEMAND", j.id(), null, null, null));
                continue;
            }
            // Entries with no daily minimum need no schedule check.
            if (r.minPerDay() <= 0) continue;
            // Per-day slot counts; see checksPerDay.
            Map<DayOfWeek, Integer> perDay = checksPerDay(j.schedule());
            // No slot on any day: the waste journal gets its own wording that names the closing
            // time when known, and the other journals get a generic FREQUENCY warning.
            if (perDay.values().stream().allMatch(c -> c == 0)) {
                if ("WASTE".equals(r.key())) {
                    out.add("WARNING", "WASTE_SCHEDULE",
                            "„" + j.name() + "“ няма час в графика.",
                            r.why() + " Часът е в края на работното време"
                                    + (facts.closing() == null ? "" : " - " + hhmm(facts.closing()))
                                    + "; без него касата не напомня, а пропуснатите дни не личат в архива. "
                                    + "Часът се добавя от „Дневници“.", j.id(), j.name(), null, false);
                    continue;
                }
                out.add("WARNING", "FREQUENCY",
                        "„" + j.name() + "“ няма час в графика.",
                        r.why() + " Без час касата не напомня, а пропуснатите проверки не личат в архива.",
                        j.id(), j.name(), null, false);
                continue;
            }
            // Only days that have some checks but fewer than the minimum are listed. Days with
            // zero checks, such as a closed day, do not count. With a minimum of 2, slots Mon–Fri
            // twice and Sat once, and none on Sunday, the list is [SATURDAY].
            List<DayOfWeek> fewer = perDay.entrySet().stream()
                    .filter(e -> e.getValue() > 0 && e.getValue() < r.minPerDay())
                    .map(Map.Entry::getKey).toList();
            if (fewer.isEmpty()) continue;
            // The short title ("filled N times a day") is used only when every day with checks
            // falls short by the same count. Example: minimum 2 and one daily 08:00 slot give
            // seven days at 1, so the title says once a day. The Saturday case above lists "сб"
            // instead.
            long daysWithChecks = perDay.values().stream().filter(c -> c > 0).count();
            Set<Integer> counts = new HashSet<>();
            fewer.forEach(d -> counts.add(perDay.get(d)));
            String title = fewer.size() == daysWithChecks && counts.size() == 1
                    ? "„" + j.name() + "“ се попълва " + times(counts.iterator().next())
                    + " на ден, а трябват поне " + r.minPerDay() + "."
                    : "„" + j.name() + "“ има по-малко от " + r.minPerDay()
                    + " проверки в " + days(fewer) + ".";
            out.add("WARNING", "FREQUENCY", title,
                    r.why() + " Часовете се добавят от „Дневници“.",
                    j.id(), j.name(), null, false);
        }
    }

    /** Проверки за всеки ден от седмицата според разписанието. */
    static Map<DayOfWeek, Integer> checksPerDay(List<FoodSafetyDtos.JournalScheduleDto> schedule) {
        // All seven days start at 0, so days without slots show as zero. A slot with no days, or
        // an empty day list, counts for every day. Repeated days inside one slot count once. Null
        // slots and slots without a time are skipped.
        Map<DayOfWeek, Integer> perDay = new EnumMap<>(DayOfWeek.class);
        for (DayOfWeek d : DayOfWeek.values()) perDay.put(d, 0);
        for (FoodSafetyDtos.JournalScheduleDto slot : schedule == null ? List.<FoodSafetyDtos.JournalScheduleDto>of() : schedule) {
            if (slot == null || slot.time() == null) continue;
            List<DayOfWeek> days = slot.days() == null || slot.days().isEmpty()
                    ? List.of(DayOfWeek.values()) : slot.days();
            for (DayOfWeek d : new LinkedHashSet<>(days)) perDay.merge(d, 1, Integer::sum);
        }
        return perDay;
    }

    // ---- point limits -------------------------------------------------------

    private static void pointLimits(Rows out, List<Point> points) {
        // Points without a purpose are collected for one summary warning. Of these, only points
        // that also have no limits get their own SERIOUS row.
        List<Point> noPurpose = new ArrayList<>();
        for (Point p : points) {
            BigDecimal min = p.unit().minValue(), max = p.unit().maxValue();
            JournalResponse j = p.journal();
            String purpose = p.purpose();
            if (purpose == null) {
                noPurpose.add(p);
                if (min == null && max == null)
                    out.add("SERIOUS", "POINT_NO_LIMITS",
                            "„" + p.label() + "“ няма граници в дневника „" + j.name() + "“.",
                            "Без граници стойността извън допустимото не се отбелязва като отклонение и "
                                    + "не се записва коригиращо действие. Какви трябва да са, казва "
                                    + "предназначението му (стъпка „Хладилно оборудване“).",
                            j.id(), j.name(), "COLD", false);
                continue;
            }
            // An unknown purpose, or limits the purpose's rule accepts, add nothing. Otherwise a
            // SERIOUS row offers the rule's fixed limits for this unit.
            HaccpJournalPlan.Purpose rule = HaccpJournalPlan.purpose(purpose);
            if (rule == null || rule.accepts(min, max)) continue;

            // "No limits" only when both limits are missing. Otherwise the current range is
            // quoted.
            String now = min == null && max == null ? "няма граници"
                    : "границите са " + limits(min, max);
            String fixed = limits(rule.fixMin(), rule.fixMax());
            // The reason depends on which side the rule guards: rules with a required minimum warn
            // about undetected cooling, the others about undetected warming.
            out.add("SERIOUS", "POINT_LIMITS",
                    "„" + p.label() + "“ е за " + rule.label()
                            + ", а в дневника „" + j.name() + "“ " + now + ".",
                    rule.why() + (rule.minRequired() != null
                            ? " С по-ниска долна граница изстиването не се отбелязва като отклонение."
                            : " С по-висока горна граница затоплянето не се отбелязва като отклонение и мерки не се вземат."),
                    j.id(), j.name(), null, false,
                    new HaccpDtos.JournalCheckFix("LIMITS:" + j.id() + ":" + p.unit().name(),
                            "Задай " + fixed,
                            "Границите на „" + p.label() + "“ в дневника „" + j.name() + "“ ще станат "
                                    + fixed + ". Записаните досега стойности не се променят."),
                    new FixAction("LIMITS", j.id(), p.unit().name(),
                            rule.fixMin(), rule.fixMax()));
        }
        // One row for all points without a purpose. Beyond one point the names are listed, at most
        // four plus "и още N".
        if (!noPurpose.isEmpty())
            out.add("WARNING", "POINT_NO_PURPOSE",
                    noPurpose.size() == 1
                            ? "„" + noPurpose.get(0).label() + "“ няма предназначение."
                            : noPurpose.size() + " съоръжения нямат предназначение: "
                                    + names(noPurpose) + ".",
                    "Предназначението (охладени, замразени, горещо задържане, стайна температура) "
                            + "казва какви граници трябва да има точката. Без него границите ѝ "
                            + "не могат да се проверят.", null, null, "COLD", false);
    }

    /** Checks the lower temperature limits that each journal's template asks for. */
    private static void templateLimits(Rows out, List<JournalResponse> active,
            HaccpJournalPlan.Facts facts, Profile profile, Set<String> equipment) {
        // Only journals with a template, their own by id or owned through another's form, are
        // checked, and only when the facts-adjusted template asks for a lower temperature limit.
        for (JournalResponse j : active) {
            HaccpJournalPlan.Template t = HaccpJournalPlan.templateOf(j.id());
            boolean own = t != null;
            if (!own) {
                t = HaccpJournalPlan.ownersTemplate(j);
            }
            if (t == null) {
                continue;
            }
            // The template is looked up again with the profile facts, because the limit values can
            // depend on them.
            t = HaccpJournalPlan.template(t.key(), facts);
            if (t == null || t.oneFieldMin() == null) {
                continue;
            }
            // Own trigger-templates that the activities no longer need are skipped here;
            // templateForms reports them as not needed instead.
            if (notAskedFor(t, own, profile, equipment)) {
                continue;
            }
            Map<FoodSafetyDtos.JournalField, BigDecimal> held = new LinkedHashMap<>();
            // For the template's own journal in its current form, which has a limit-field key or a
            // shape mark, each limit field is checked. A missing one is reported only if the
            // template is still needed. A key held only by an unknown-type field is left alone.
            if (own) {
                boolean todays = t.limitFields().keySet().stream().anyMatch(k -> has(j, k))
                        || HaccpJournalPlan.anyShapeMark(t, allFields(j));
                if (todays) {
                    boolean needed = t.neededBy(profile.activities(), equipment);
                    for (Map.Entry<String, BigDecimal> limit : t.limitFields().entrySet()) {
                        FoodSafetyDtos.JournalField f = field(j, limit.getKey());
                        if (!has(j, limit.getKey())) {
                            if (needed) {
                                missingLimitField(out, j, t, limit.getKey(), limit.getValue());
                            }
                        } else if (f != null) {
                            fieldLimit(out, j, t, f, limit.getValue());
                        }
                    }
                    continue;
                }
            }
            // Older or owner journals are judged by one temperature field. Own journals need the
            // exact key "temperature". Others take a NUMBER field keyed "temperature" (trimmed,
            // any case) or else any field the plan counts as a temperature field.
            if (held.isEmpty()) {
                FoodSafetyDtos.JournalField single = own
                        ? fields(j).stream().filter(f -> "temperature".equals(f.key())).findFirst().orElse(null)
                        : fields(j).stream()
                                .filter(f -> f.type() == FoodSafetyDtos.FieldType.NUMBER && "temperature".equalsIgnoreCase(trim(f.key())))
                                .findFirst()
                                .or(() -> fields(j).stream().filter(HaccpJournalCheck::isTemperature).findFirst())
                                .orElse(null);
                // A field of unknown type that already holds the temperature counts as present, so
                // no warning is given for it.
                if (single == null && newerTemperature(j)) {
                    continue;
                }
                // Without a temperature field a WARNING is added with no action. The text says to
                // add the field again when the journal is the template's own.
                if (single == null) {
                    out.add("WARNING", "FIELD_MISSING",
                            "В дневника „" + j.name() + "“ няма поле за температурата.",
                            t.why() + " Полето се добавя " + (own ? "отново " : "")
                                    + "от „Дневници“ - число с долна граница " + celsius(t.oneFieldMin()) + ".",
                            j.id(), j.name(), null, false);
                    continue;
                }
                held.put(single, t.oneFieldMin());
            }
            // At most one field reaches this loop, the single temperature field with the
            // template's one-field minimum.
            for (Map.Entry<FoodSafetyDtos.JournalField, BigDecimal> e : held.entrySet()) {
                fieldLimit(out, j, t, e.getKey(), e.getValue());
            }
        }
    }

    /** Flags a field whose lower limit is missing or below {@code min} and offers to raise it. */
    private static void fieldLimit(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
            FoodSafetyDtos.JournalField field, BigDecimal min) {
        // A lower limit at or above the required one passes. With a required 75, a field from 80
        // passes and a field from 70, or with no lower limit, is flagged SERIOUS.
        if (field.min() != null && field.min().compareTo(min) >= 0) {
            return;
        }
        String limit = celsius(min);
        // If the field's upper limit lies below the new lower limit, the confirmation text quotes
        // it. For example, a maximum of 60 against a required 75.
        BigDecimal dropped = maxUnder(field, min);
        out.add("SERIOUS", "FIELD_LIMITS",
                "„" + field.label() + "“ в дневника „" + j.name() + "“ "
                        + (field.min() == null ? "няма долна граница" : "е с долна граница " + celsius(field.min()))
                        + ", а трябва поне " + limit + ".",
                t.why() + " Под границата стойността се отбелязва като отклонение и се записва коригиращо действие.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(
                        "FIELD_LIMIT:" + j.id() + ":" + field.key(),
                        "Задай от " + limit,
                        "Долната граница на „" + field.label() + "“ в дневника „" + j.name() + "“ ще стане "
                                + limit + "."
                                + (dropped == null ? "" : " Горната граница (" + celsius(dropped) + ") е под нея и отпада.")
                                + " Записаните досега стойности не се променят."),
                new FixAction(
                        "FIELD_LIMIT", j.id(), field.key(), min, null));
    }

    /**
     * Number formatted by JournalForms, followed by a space and "°C".
     */
    private static String celsius(BigDecimal value) {
        return JournalForms.formatNumber(value) + " °C";
    }

    /** The field's upper limit when it lies below {@code min}, otherwise null. */
    static BigDecimal maxUnder(FoodSafetyDtos.JournalField field, BigDecimal min) {
        // Null when either value is missing or the maximum is at or above min. A maximum of 60
        // against a min of 75 returns 60.
        return field.max() != null && min != null && field.max().compareTo(min) < 0
                ? field.max() : null;
    }

    /**
     * Only TEMPERATURE journals. Each known-type temperature field with neither limit gets its own
     * WARNING; one limit is enough to pass.
     */
    private static void temperatureFields(Rows out, List<JournalResponse> active) {
        for (JournalResponse j : active) {
            if (j.kind() != JournalKind.TEMPERATURE) {
                continue;
            }
            for (FoodSafetyDtos.JournalField field : fields(j)) {
                if (isTemperature(field) && field.min() == null && field.max() == null) {
                    out.add("WARNING", "FIELD_NO_LIMITS",
                            "Полето „" + field.label() + "“ в дневника „" + j.name() + "“ няма граници.",
                            "Без граници стойност извън допустимото не се отбелязва като отклонение. "
                                    + "Границите се задават от „Дневници“.",
                            j.id(), j.name(), null, false);
                }
            }
        }
    }

    /**
     * Runs only when the profile lists a food group the catalogue marks as frozen.
     */
    private static void frozenPoint(Rows out, Profile profile, List<Point> points,
            List<JournalResponse> journals, HaccpFoodGroups groups) {
        List<String> frozen = profile.foodGroups().stream().filter(groups::isFrozen).toList();
        if (frozen.isEmpty()) {
            return;
        }
        // A freezer is a point with purpose FROZEN, or a point without a purpose whose upper limit
        // is at or below −18. A limit of −20 counts, −15 does not.
        boolean freezer = points.stream().anyMatch(p ->
                "FROZEN".equals(p.purpose())
                        || p.purpose() == null && p.unit().maxValue() != null && p.unit().maxValue().compareTo(FREEZER) <= 0);
        if (freezer) {
            return;
        }
        // Sorting on !active puts active journals first, so the row points at an active
        // temperature journal when there is one. With none at all, the row is flagged for the
        // journals screen instead.
        JournalResponse temperature = journals.stream()
                .filter(j -> j.kind() == JournalKind.TEMPERATURE)
                .min(Comparator.comparing(j -> !j.active()))
                .orElse(null);
        out.add("SERIOUS", "FROZEN_POINT_MISSING",
                "Отбелязани са замразени храни, а в дневниците няма точка за замразено.",
                "Групи храни: " + groupLabels(frozen, groups) + ". Фризерът се записва като точка на дневника „Температура“ "
                        + "с граница до -18 °C и предназначение „Замразени храни“ (стъпка „Хладилно оборудване“).",
                temperature == null ? null : temperature.id(),
                temperature == null ? null : temperature.name(),
                "COLD", temperature == null);
    }

    /**
     * A point is unplaced when it has no cold-unit record, no room, or a room id that is not among
     * the given rooms. All unplaced points share one WARNING.
     */
    private static void rooms(Rows out, List<Point> points, List<HaccpDtos.RoomDto> rooms) {
        Set<UUID> ids = new HashSet<>();
        rooms.forEach(r -> ids.add(r.id()));
        List<Point> loose = points.stream()
                .filter(p -> p.data() == null || p.data().roomId() == null || !ids.contains(p.data().roomId()))
                .toList();
        if (loose.isEmpty()) {
            return;
        }
        out.add("WARNING", "POINT_NO_ROOM",
                loose.size() == 1
                        ? "„" + loose.get(0).label() + "“ не е в нито едно помещение."
                        : loose.size() + " съоръжения не са в нито едно помещение: " + names(loose) + ".",
                "Описанието на обекта свързва всеки хладилник с помещението му - така инспекторът го намира. "
                        + "Помещението се избира в стъпка „Хладилно оборудване“.",
                null, null, "COLD", false);
    }

    /**
     * Keys are "journalId|trimmed unit name" over every temperature journal, switched off or not.
     * A cold-unit record whose key is not among them is listed as having lost its point.
     */
    private static void orphans(Rows out, List<JournalResponse> journals, List<HaccpDtos.ColdUnitDto> coldUnits) {
        Set<String> live = new HashSet<>();
        for (JournalResponse j : journals) {
            if (j.kind() != JournalKind.TEMPERATURE || j.units() == null) {
                continue;
            }
            j.units().forEach(u -> live.add(j.id() + "|" + trim(u.name())));
        }
        List<String> lost = coldUnits.stream()
                .filter(c -> !live.contains(c.journalId() + "|" + trim(c.unitName())))
                .map(c -> "„" + JournalForms.unitLabel(c.unitName()) + "“")
                .toList();
        if (lost.isEmpty()) {
            return;
        }
        out.add("WARNING", "COLD_DATA_ORPHAN",
                lost.size() == 1
                        ? lost.get(0) + " вече няма точка в дневника."
                        : lost.size() + " съоръжения вече нямат точка в дневника: " + String.join(", ", lost) + ".",
                "Точката е преименувана или махната в „Дневници“. В стъпка „Хладилно оборудване“ помещението и "
                        + "предназначението ѝ се прехвърлят към новото име или се премахват.",
                null, null, "COLD", false);
    }

  /**
   * Temperature at reception is only asked for when the facility keeps food cold. Journals whose
   * name marks them as materials intake are skipped.
   */
  private static void incoming(Rows out, List<JournalResponse> active, boolean keepsCold, PlanValues values) {
    if (!keepsCold) return;
    for (JournalResponse j : active) {
      if (j.kind() != JournalKind.INCOMING_CONTROL || materials(j)) continue;
      // Same lookup as for owner journals in templateLimits: a NUMBER field keyed "temperature",
      // otherwise any temperature field.
      FoodSafetyDtos.JournalField temperature = fields(j).stream()
          .filter(f -> f.type() == FoodSafetyDtos.FieldType.NUMBER
              && "temperature".equalsIgnoreCase(trim(f.key()))).findFirst()
          .or(() -> fields(j).stream().filter(HaccpJournalCheck::isTemperature).findFirst()).orElse(null);
      if (temperature == null && newerTemperature(j)) continue;
      if (temperature == null) {
        out.add("WARNING", "INCOMING_NO_TEMPERATURE",
            "В дневника „" + j.name() + "“ няма поле за температурата при приемане.",
            "Охладените и замразените храни се приемат само с температура в границите - тя се измерва и записва при приемането.",
            j.id(), j.name(), null, false);
        continue;
      }
      // The temperature field without limits, plus the first unlimited frozen number field.
      List<FoodSafetyDtos.JournalField> unlimited = new ArrayList<>();
      // The temperature field counts as unlimited only when both limits are missing. At most one
      // other frozen NUMBER field without limits is added.
      if (temperature.min() == null && temperature.max() == null) unlimited.add(temperature);
      fields(j).stream()
          .filter(f -> f != temperature && f.type() == FoodSafetyDtos.FieldType.NUMBER && frozen(f)
              && f.min() == null && f.max() == null)
          .findFirst().ifPresent(unlimited::add);
      for (FoodSafetyDtos.JournalField field : unlimited) {
        // The limit follows the field: a frozen field, by key or label, gets the frozen reception
        // maximum, any other the chilled one. So a temperature field labelled as frozen is also
        // held to the frozen value.
        BigDecimal max = frozen(field) ? values.receptionTempFrozenMax()
            : values.receptionTempChilledMax();
        String limit = "до " + celsius(max);
        String why = "Охладените храни се приемат до " + celsius(values.receptionTempChilledMax())
            + ", замразените - при " + celsius(values.receptionTempFrozenMax())
            + " и по-ниско (стъпка „Критични граници и срокове“). Без граница затоплена стока не се отбелязва като отклонение.";
        String title = "„" + field.label() + "“ в дневника „" + j.name() + "“ няма граница.";
        // A journal form that may be stale gets no fix, only a pointer to "Дневници".
        if (out.staleRisk(j)) {
          // When other tills may still hold the old form, the row only explains what to do and
          // offers no action, because an action from here would send the old form to every till.
          out.add("WARNING", "INCOMING_NO_LIMIT", title,
              why + " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ (поправка оттук би изпратила старата форма на всички каси); ако всички са обновени - задай границата от „Дневници“.",
              j.id(), j.name(), null, false);
        } else {
          // The action sets only the upper limit; the null minimum keeps the field's current lower
          // limit when withLimits applies it.
          out.add("WARNING", "INCOMING_NO_LIMIT", title, why, j.id(), j.name(), null, false,
              new HaccpDtos.JournalCheckFix("FIELD_LIMITS:" + j.id() + ":" + field.key(),
                  "Задай " + limit,
                  "Горната граница на „" + field.label() + "“ в дневника „" + j.name()
                      + "“ ще стане " + celsius(max)
                      + ". Записаните досега стойности не се променят."),
              new FixAction("FIELD_LIMITS", j.id(), field.key(), null, max));
        }
      }
    }
  }

  /** Incoming control for materials, recognised by the journal name. */
  private static boolean materials(JournalResponse j) {
    // Matched by a Bulgarian word stem in the lower-cased name. Unnamed journals never match.
    return j.name() != null && j.name().toLowerCase(BG).contains("материал");
  }

  /** Frozen reception field: temperatureFrozen key, or the label says it. */
  private static boolean frozen(FoodSafetyDtos.JournalField field) {
    // The key "temperatureFrozen" (trimmed, any case), or a label containing the Bulgarian stem
    // for frozen.
    return "temperatureFrozen".equalsIgnoreCase(trim(field.key()))
        || field.label() != null && field.label().toLowerCase(BG).contains("замраз");
  }

  /**
   * Form checks for incoming control. The seeded incoming journal, if active, is preferred as the
   * target of any action; otherwise the first active one is used.
   */
  private static void incomingForm(Rows out, List<JournalResponse> active, Profile profile) {
    List<JournalResponse> incoming = active.stream()
        .filter(journal -> journal.kind() == JournalKind.INCOMING_CONTROL).toList();
    if (incoming.isEmpty()) return;
    // Prefer the seeded incoming journal as the target of the fix.
    JournalResponse j = incoming.stream()
        .filter(i -> HaccpJournalPlan.SEEDED_INCOMING.equals(i.id())).findFirst().orElse(incoming.get(0));
    // The origin check passes if any incoming journal has such a field, not only the target
    // journal.
    boolean origin = incoming.stream()
        .anyMatch(i -> fields(i).stream()
            .anyMatch(f -> "origin".equalsIgnoreCase(trim(f.key()))
                || labelHas(f, "произход")
                || labelHas(f, "клас")));
    boolean groupsKnown = !profile.foodGroups().isEmpty();
    boolean produce = profile.foodGroups().stream().anyMatch(FRESH_PRODUCE::contains);
    // Produce among the groups gives a WARNING. Groups not entered give an INFO with an extra
    // sentence. Known groups without produce give nothing.
    if (!origin && (produce || !groupsKnown)) {
      fieldAdd(out, produce ? "WARNING" : "INFO", "INCOMING_NO_ORIGIN", j,
          "В дневника „" + j.name() + "“ няма поле за произхода и класа.",
          "При приемане на пресни плодове и зеленчуци в документите се проверяват класът и произходът им (ПП 09 - входящ контрол); необявени клас и произход ОДБХ отбелязва като несъответствие."
              + (produce ? ""
                  : " Групите храни не са отбелязани - ако обектът не приема пресни плодове и зеленчуци, полето не е нужно."),
          List.of(HaccpJournalPlan.INCOMING_ORIGIN),
          "Добави полето",
          "добави полето от „Дневници“.");
    }
    // A journal named for materials also counts, since it already keeps that intake apart from
    // food.
    boolean kind = incoming.stream()
        .anyMatch(i -> fields(i).stream()
            .anyMatch(f -> "kind".equalsIgnoreCase(trim(f.key())) || labelHas(f, "вид на доставката"))
            || materials(i));
    if (!kind) {
      fieldAdd(out, "INFO", "INCOMING_NO_KIND", j,
          "В дневника „" + j.name() + "“ не се отбелязва видът на доставката.",
          "Системата води приемането на спомагателните материали (опаковки, препарати) отделно от храните (Инструкция № 2). Полето „Вид на доставката“ - храни, спомагателни материали или и двете - ги разделя в един дневник.",
          List.of(HaccpJournalPlan.INCOMING_KIND),
          "Добави полето",
          "добави полето от „Дневници“.");
    }
  }

  /**
   * Food-group codes treated as fresh produce by incomingForm.
   */
  private static final Set<String> FRESH_PRODUCE = Set.of("10", "10.01", "11", "11.01");
  private static final String PROBE = "Термометър-сонда";

    /**
     * Training and cleaning form checks on active journals. Each result goes through fieldAdd, so
     * outdated forms on other tills get advice only.
     */
    private static void baseForms(Rows out, List<JournalResponse> active, Profile profile) {
        for (JournalResponse j : active) {
            if (j.kind() == JournalKind.TRAINING) {
                boolean hasKind = allFields(j).stream().anyMatch(f ->
                        "kind".equalsIgnoreCase(trim(f.key()))
                                || labelHas(f, "вид на обучението"));
                if (!hasKind) {
                    fieldAdd(out, "INFO", "TRAINING_NO_KIND", j,
                            "В дневника „" + j.name() + "“ няма поле за вида на обучението.",
                            "Протоколът за обучение на системата (ПП 07) отбелязва вида: при постъпване на работа, периодичен, извънреден или инструктаж по инструкция.",
                            List.of(HaccpJournalPlan.TRAINING_KIND),
                            "Добави полето", "добави полето от „Дневници“.");
                }
            }
            // The cleaning area is compared only when it is a known CHOICE field none of whose
            // choices, apart from the all-rooms choice, is among the plan's newer choices.
            if (j.kind() == JournalKind.CLEANING) {
                FoodSafetyDtos.JournalField area = field(j, "area");
                // Only areas that still use the older choices are compared with the plan's cleaning groups.
                if (area != null
                        && area.type() == FoodSafetyDtos.FieldType.CHOICE
                        && area.choices().stream().noneMatch(c ->
                                !"всички помещения".equalsIgnoreCase(c.trim())
                                        && HaccpJournalPlan.CLEANING_V31_CHOICES.stream()
                                        .anyMatch(v -> v.equalsIgnoreCase(c.trim())))) {
                    // Each current choice counts by itself and through the group it maps to, all
                    // lower-cased. So an old choice mapped to a group covers that group.
                    Set<String> named = new HashSet<>();
                    area.choices().forEach(c -> {
                        named.add(c.trim().toLowerCase(BG));
                        String group = HaccpJournalPlan.CLEANING_V20_GROUPS.get(c.trim());
                        if (group != null) named.add(group.toLowerCase(BG));
                    });
                    // The plan's cleaning groups, which depend on whether the facility needs a
                    // plan, minus those already named.
                    List<String> missing = HaccpJournalPlan.cleaningGroups(profile.plan()).stream()
                            .filter(g -> !named.contains(g.toLowerCase(BG))).toList();
                    if (!missing.isEmpty()) {
                        // The wanted field keeps the area's key and carries only the missing
                        // choices. Since the key exists, fieldAdd words it as adding choices, and
                        // withAdded merges them.
                        FoodSafetyDtos.JournalField wanted = new FoodSafetyDtos.JournalField(
                                area.key(), area.label(), FoodSafetyDtos.FieldType.CHOICE,
                                area.required(), null, null, null, missing, List.of());
                        fieldAdd(out, "INFO", "CLEANING_CHOICES", j,
                                "В „" + area.label() + "“ на дневника „" + j.name() + "“ липсват групите на инструкциите за почистване.",
                                "Изборите сочат инструкцията, по която е почистено (ПП 02). Липсват "
                                        + quoted(missing)
                                        + ". Сегашните избори остават - старите записи пазят своя етикет.",
                                List.of(wanted),
                                missing.size() == 1 ? "Добави избора" : "Добави изборите",
                                "добави изборите от „Дневници“.");
                    }
                }
            }
        }
    }

    /**
     * Plan-shape checks for journals tied to a template, their own by id or found through the
     * owner's form. The template is re-resolved with the facts before checking.
     */
    private static void templateForms(Rows out, List<JournalResponse> active,
                                      Profile profile, HaccpJournalPlan.Facts facts,
                                      Set<String> equipment) {
        for (JournalResponse j : active) {
            // Journals created from a plan template are matched by id; others by their owner's form.
            HaccpJournalPlan.Template byId = HaccpJournalPlan.templateOf(j.id());
            HaccpJournalPlan.Template base = byId != null ? byId
                    : HaccpJournalPlan.ownersTemplate(j);
            if (base == null) {
                continue;
            }
            HaccpJournalPlan.Template t = HaccpJournalPlan.template(base.key(), facts);
            boolean own = byId != null;
            // A template that is not needed ends the checks for that journal. The not-needed INFO
            // is added only for own trigger-templates while activities are known.
            if (!t.neededBy(profile.activities(), equipment)) {
                if (notAskedFor(t, own, profile, equipment)) {
                    notNeeded(out, j, t);
                }
                continue;
            }
            // The template's own journal with none of the template's shape marks is taken to be in
            // the older form and gets the CONVERT offer.
            boolean oldForm = own && !HaccpJournalPlan.anyShapeMark(t, allFields(j));
            if (oldForm) {
                oldForm(out, j, t);
            }
            switch (t.key()) {
                case "HOT_HOLDING" -> {
                    // Hot holding on a clock schedule gets an INFO only when the form is current;
                    // the old-form row already covers that case.
                    if (!oldForm && j.schedule() != null && !j.schedule().isEmpty()) {
                        out.add("INFO", "HOT_HOLD_BY_TIME",
                                "„" + j.name() + "“ се попълва по часове, а планът предвижда запис при всяка партида.",
                                "ККТ № 2Б се следи при всяка партида (Ф3): "
                                        + "записът започва, когато храната е готова, и се "
                                        + "довършва след 1 и 2 часа. "
                                        + "Часовете ("
                                        + scheduleText(j.schedule())
                                        + ") се махат от „Дневници“, а дневникът се попълва при нужда.",
                                j.id(), j.name(), null, false);
                    }
                }
                case "OIL_CHANGE" -> oilLimits(out, j, own, facts.values());
                case "CORE_TEMPERATURE" -> {
                    // Only the template's own journal is checked. All fields, including
                    // unknown-type ones, count, found by key "burnt" or by either label stem.
                    if (own && allFields(j).stream().noneMatch(f ->
                            "burnt".equalsIgnoreCase(trim(f.key()))
                                    || labelHas(f, "препичане")
                                    || labelHas(f, "прегаряне"))) {
                        fieldAdd(out, "WARNING", "CORE_NO_BURNT", j,
                                "В дневника „" + j.name() + "“ няма поле за препичане/прегаряне.",
                                "Чек лист № 1 на плана (ККТ № 1Б) отбелязва при всяко приготвяне и препичането или прегарянето - „Да“ е отклонение с коригиращо действие.",
                                List.of(templateField(t, "burnt")),
                                "Добави полето", "добави полето от „Дневници“.");
                    }
                }
                case "WASTE" -> {
                    if (own) {
                        // Only the template's own waste journal is checked for kind choices.
                        wasteKinds(out, j, t, facts);
                    }
                }
                default -> {
                }
            }
        }
    }

    private static boolean notAskedFor(HaccpJournalPlan.Template t, boolean own,
                                        Profile profile, Set<String> equipment) {
        // All four must hold: the journal was made from the template, activities are known, the
        // template is trigger-based, and nothing in the activities or equipment triggers it.
        return own
                && !profile.activities().isEmpty()
                && t.need() == HaccpJournalPlan.Need.TRIGGER
                && !t.neededBy(profile.activities(), equipment);
    }

    /**
     * Lists every activity and piece of equipment of the template, sorted, joined with " или ", as
     * what would bring it back.
     */
    private static void notNeeded(Rows out, JournalResponse j, HaccpJournalPlan.Template t) {
        List<String> by = new ArrayList<>();
        t.activities().stream().sorted()
                .forEach(a -> by.add("дейност „" + HaccpJournalPlan.activity(a) + "“"));
        t.equipment().stream().sorted()
                .forEach(e -> by.add("оборудване „"
                        + HaccpJournalPlan.EQUIPMENT.getOrDefault(e, e) + "“"));
        out.add("INFO", "JOURNAL_NOT_NEEDED",
                "Планът на обекта вече не изисква дневника „" + j.name() + "“.",
                "Дневникът се иска при " + String.join(" или ", by)
                        + ", а нищо такова не е отбелязано. Може да се изключи от „Дневници“"
                        + " - записаните досега стойности остават в архива."
                        + " Ако обектът извършва дейността, отбележи я в стъпка „Дейности“.",
                j.id(), j.name(), "ACTIVITIES", false);
    }

    private static void oldForm(Rows out, JournalResponse j, HaccpJournalPlan.Template t) {
        // Computes the conversion once, for the confirmation text. The action itself carries the
        // template's field list and key.
        Conversion c = converted(allFields(j), t);
        boolean hot = "HOT_HOLDING".equals(t.key());
        String why = (hot
                ? "Планът предвижда запис при всяка партида (ККТ № 2Б), а дневникът е по часове с една температура. "
                : "Планът предвижда ежедневна проверка на мазнината, а дневникът записва само смените \u045d. ")
                + t.why()
                + " „Приложи плана“ не сменя дневник, който вече съществува - поправката го преработва на място.";
        out.add("INFO", "JOURNAL_OLD_FORM",
                "Дневникът „" + j.name() + "“ е във вида отпреди плана.",
                why, j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix("CONVERT:" + j.id(), "Преработи по плана",
                        conversionText(j, t, c)),
                new FixAction("CONVERT", j.id(), t.key(), null, null, t.fields()));
    }

    /**
     * Describes what converting the journal to the plan's template will change:
     * added fields, fields that become optional, schedule times that go or come,
     * and the on-demand and task settings.
     */
    private static String conversionText(JournalResponse j, HaccpJournalPlan.Template t, Conversion c) {
        // Joins the changes in a fixed order: added fields, fields made optional, dropped times,
        // added times, on-demand, tasks.
        List<String> parts = new ArrayList<>();
        if (!c.added().isEmpty()) {
            parts.add("ще бъдат добавени полетата " + quoted(c.added()));
        }
        if (!c.optional().isEmpty()) {
            parts.add(c.optional().size() == 1
                    ? "полето " + quoted(c.optional())
                    + " остава след тях, но вече не е задължително - записаните досега стойности се пазят с него"
                    : "полетата " + quoted(c.optional())
                    + " остават след тях, но вече не са задължителни - записаните досега стойности се пазят с тях");
        }
        // Schedule times are compared at minute precision.
        List<LocalTime> now = j.schedule() == null ? List.of()
                : j.schedule().stream().map(FoodSafetyDtos.JournalScheduleDto::time)
                .filter(Objects::nonNull).toList();
        // Template times are compared with the journal's at minute precision. Example: slots
        // [08:00:30, 14:00] against template [08:00] drop 14:00 and add nothing, because 08:00:30
        // becomes 08:00.
        List<LocalTime> wanted = t.times();
        List<LocalTime> dropped = now.stream()
                .filter(time -> !wanted.contains(time.withSecond(0).withNano(0))).toList();
        List<LocalTime> added = wanted.stream()
                .filter(time -> now.stream().noneMatch(n -> n.withSecond(0).withNano(0).equals(time)))
                .toList();
        if (!dropped.isEmpty()) {
            parts.add((dropped.size() == 1 ? "часът " : "часовете ")
                    + String.join(", ", dropped.stream().map(HaccpJournalCheck::hhmm).toList())
                    + " отпада" + (dropped.size() == 1 ? "" : "т") + " от задачите на касата");
        }
        if (!added.isEmpty()) {
            parts.add("проверката е всеки ден в "
                    + String.join(", ", added.stream().map(HaccpJournalCheck::hhmm).toList())
                    + " в задачите на касата");
        }
        if (!j.onDemand()) {
            parts.add("дневникът ще може да се попълва и при нужда");
        }
        if (t.inTasks() && !j.inTasks()) {
            parts.add("дневникът влиза в задачите на касата");
        }
        // A template without times is filled per batch, so the text ends with that sentence.
        String last = wanted.isEmpty() ? " Записът се прави при всяка партида." : "";
        return "Дневникът „" + j.name() + "“ ще бъде преработен по плана: "
                + String.join("; ", parts) + "." + last
                + " Нищо не се изтрива.";
    }

    /**
     * Result of converted(): the new field list, the labels of template fields added, and the
     * labels of fields made optional.
     */
    record Conversion(List<FoodSafetyDtos.JournalField> fields, List<String> added,
                      List<String> optional) {}

    /** The journal's fields recast over the template: template fields the journal
     *  already has are kept as they are, the ones it lacks are added in template
     *  order; the journal's other fields follow, with required known-type ones
     *  made optional and the rest kept untouched. */
    static Conversion converted(List<FoodSafetyDtos.JournalField> current, HaccpJournalPlan.Template t) {
        // Example: template [a, b], journal [B, x (required, known type), y (required, unknown
        // type)] gives [a, B, x made optional, y unchanged], with added [a] and optional [x]. Keys
        // match trimmed and ignoring case.
        List<FoodSafetyDtos.JournalField> have = current == null ? List.of() : current;
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>();
        List<String> added = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        for (FoodSafetyDtos.JournalField f : t.fields()) {
            int at = indexOf(have, f.key());
            if (at >= 0) {
                fields.add(have.get(at)); // the journal's own field is kept
            } else {
                fields.add(f);
                added.add(f.label());
            }
        }
        for (FoodSafetyDtos.JournalField f : have) {
            if (indexOf(t.fields(), f.key()) >= 0) {
                continue; // already placed by the template loop
            }
            // Only known-type fields are relaxed. Unknown-type fields are kept as written, as
            // judged() requires.
            if (f.required() && f.knownType()) {
                fields.add(f.withRequired(false));
                optional.add(f.label());
            } else {
                fields.add(f);
            }
        }
        return new Conversion(List.copyOf(fields), List.copyOf(added), List.copyOf(optional));
    }

    /** Warns when the fry-oil temperature field's limits are missing or wider
     *  than the plan's range, and offers to set them. */
    private static void oilLimits(Rows out, JournalResponse j, boolean own, PlanValues v) {
        // If the oilTemp key belongs to a field of unknown type, that field is not checked.
        if (has(j, "oilTemp") && field(j, "oilTemp") == null) {
            return;
        }
        FoodSafetyDtos.JournalField oil = field(j, "oilTemp");
        // Journals not made from the template may have the oil temperature under another key, so a
        // temperature field whose label the plan ties to oil is taken instead.
        if (oil == null && !own) {
            oil = fields(j).stream().filter(f -> isTemperature(f) && HaccpJournalPlan.aboutOil(f.label()))
                    .findFirst().orElse(null);
        }
        if (oil == null || oil.type() != FoodSafetyDtos.FieldType.NUMBER) {
            return;
        }
        BigDecimal min = v.fryOilTempMin();
        BigDecimal max = v.fryOilTempMax();
        // Passes only when both limits exist and lie inside the plan's range, so narrower limits
        // are fine. With a plan range of 160–180, a field set to 165–175 passes, while 150–175 or
        // a missing maximum is flagged.
        if (oil.min() != null && oil.min().compareTo(min) >= 0
                && oil.max() != null && oil.max().compareTo(max) <= 0) {
            return; // limits already within the plan's range
        }
        String range = limits(min, max);
        out.add("WARNING", "OIL_LIMITS",
                "„" + oil.label() + "“ в дневника „" + j.name() + "“ "
                        + (oil.min() == null && oil.max() == null
                        ? "няма граници"
                        : "е с граници " + limits(oil.min(), oil.max()))
                        + ", а мазнината се поддържа " + range + ".",
                "Процедурата за фритюрната мазнина (контролна точка): температура между "
                        + JournalForms.formatNumber(min) + " и " + celsius(max)
                        + " (стъпка „Критични граници и срокове“). Извън границите записът се "
                        + "отбелязва като отклонение и мазнината се прецежда или сменя.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix("FIELD_LIMITS:" + j.id() + ":" + oil.key(),
                        "Задай " + range,
                        "Границите на „" + oil.label() + "“ в дневника „" + j.name()
                                + "“ ще станат " + range + ". Записаните досега стойности не се променят."),
                new FixAction("FIELD_LIMITS", j.id(), oil.key(), min, max));
    }

    /** Warns when the waste journal's "kind" choices lack the kinds the facts
     *  call for (ABP category 3, used oil) and offers to add them. */
    private static void wasteKinds(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
                                   HaccpJournalPlan.Facts facts) {
        // Only a known CHOICE field keyed "kind" is checked. Without one nothing is reported.
        FoodSafetyDtos.JournalField kind = field(j, "kind");
        if (kind == null || kind.type() != FoodSafetyDtos.FieldType.CHOICE) {
            return;
        }
        List<String> needed = new ArrayList<>();
        if (facts.abp()) needed.add("СЖП кат. 3");
        if (facts.usedOil()) needed.add("Отработени мазнини");
        // Needed kinds come from the facts, ABP and used oil. Choices are compared trimmed and
        // ignoring case.
        List<String> missing = needed.stream()
                .filter(n -> kind.choices().stream().noneMatch(c -> c.trim().equalsIgnoreCase(n)))
                .toList();
        if (missing.isEmpty()) {
            return;
        }
        // The new choices and any missing ABP fields (quantity, receipt) go into one fix.
        List<FoodSafetyDtos.JournalField> wanted = new ArrayList<>();
        // The first wanted field carries only the missing choices. When the ABP kind is missing,
        // any of the quantity and receipt fields the journal lacks is taken from the template;
        // templateField throws if the template has no such field.
        wanted.add(new FoodSafetyDtos.JournalField(kind.key(), kind.label(),
                FoodSafetyDtos.FieldType.CHOICE, kind.required(), null, null, null, missing, List.of()));
        if (missing.contains("СЖП кат. 3")) {
            for (String key : List.of("quantityKg", "receipt")) {
                if (!has(j, key)) {
                    wanted.add(templateField(t, key));
                }
            }
        }
        List<String> why = new ArrayList<>();
        if (missing.contains("СЖП кат. 3")) {
            why.add("Обектът има странични животински продукти (стъпка „Вода и отпадъци“) - "
                    + "всяко предаване се записва с количеството и потвърдителната бележка на фирмата (ПП 05).");
        }
        if (missing.contains("Отработени мазнини")) {
            why.add("Обектът пържи или пече (стъпка „Дейности“) - отработената мазнина се предава и "
                    + "записва като отпадък.");
        }
        // Labels of the extra fields, not the kind field at index 0, for the confirmation text.
        List<String> added = wanted.subList(1, wanted.size()).stream()
                .map(f -> "„" + f.label() + "“").toList();
        out.add("WARNING", "WASTE_KINDS",
                "В „" + kind.label() + "“ на дневника „" + j.name() + "“ "
                        + (missing.size() == 1
                        ? "няма вид " + quoted(missing)
                        : "няма видовете " + quoted(missing)) + ".",
                String.join(" ", why) + " Дневникът е създаден преди това.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(fieldAddId(j, wanted),
                        missing.size() == 1 ? "Добави вида" : "Добави видовете",
                        "В „" + kind.label() + "“ на дневника „" + j.name() + "“ ще "
                                + (missing.size() == 1 ? "бъде добавен изборът " : "бъдат добавени изборите ")
                                + quoted(missing)
                                + (added.isEmpty() ? "" : ", а след сегашните полета - " + String.join(" и ", added))
                                + ". Нищо от сегашното не се маха; записаните досега стойности не се променят."),
                new FixAction("FIELD_ADD", j.id(), keys(wanted), null, null, wanted));
    }

    /**
     * When other tills may still hold the older form, the row only explains, ending with the
     * caller's `otherwise` advice, and offers no action.
     */
    private static void fieldAdd(Rows out, String level, String code, JournalResponse j, String title,
                                      String why, List<FoodSafetyDtos.JournalField> wanted,
                                      String label, String otherwise) {
        if (out.staleRisk(j)) {
            // an outdated form is not fixed from here; the row only explains what to do
            out.add(level, code, title,
                    why + " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ "
                            + "(поправка оттук би изпратила старата форма на всички каси); ако всички са обновени - " + otherwise,
                    j.id(), j.name(), null, false);
            return;
        }
        // A single wanted field whose key the journal already has is described as adding choices;
        // otherwise the first wanted field is described as a new field.
        boolean choices = wanted.size() == 1 && has(j, wanted.get(0).key());
        String what = choices
                ? "В „" + wanted.get(0).label() + "“ на дневника „" + j.name() + "“ ще "
                        + (wanted.get(0).choices().size() == 1 ? "бъде добавен изборът " : "бъдат добавени изборите ")
                        + quoted(wanted.get(0).choices()) + ". Нищо не се маха"
                : "В дневника „" + j.name() + "“ ще бъде добавено полето "
                        + describe(wanted.get(0)) + " след сегашните полета. Сегашните полета не се променят";
        out.add(level, code, title, why, j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(fieldAddId(j, wanted), label,
                        what + "; записаните досега стойности остават."),
                new FixAction("FIELD_ADD", j.id(), keys(wanted), null, null, wanted));
    }

    /**
     * A null type is described as text. Number fields show their limits only when at least one is
     * set.
     */
    private static String describe(FoodSafetyDtos.JournalField f) {
        String kind = switch (f.type() == null ? FoodSafetyDtos.FieldType.TEXT : f.type()) {
            case CHOICE -> "избор: " + quoted(f.choices());
            case NUMBER -> "число" + (f.min() == null && f.max() == null ? ""
                    : ", " + limits(f.min(), f.max()));
            case BOOL -> "да / не";
            default -> "текст";
        };
        return "„" + f.label() + "“ (" + kind + (f.required() ? "; задължително" : "") + ")";
    }

    /**
     * Offers to add the template's limit field. The id is built here rather than by fieldAddId,
     * since the key is known to be absent.
     */
    private static void missingLimitField(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
            String key, BigDecimal min) {
        FoodSafetyDtos.JournalField wanted = templateField(t, key);
        out.add("SERIOUS", "FIELD_MISSING",
                "В дневника „" + j.name() + "“ няма поле „" + wanted.label() + "“.",
                t.why() + " Полето е критичната граница на плана - число от "
                        + celsius(min) + "; без него измерването не се записва и отклонението не личи.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(
                        "FIELD_ADD:" + j.id() + ":" + key,
                        "Добави полето",
                        "В дневника „" + j.name() + "“ ще бъде добавено полето "
                                + describe(wanted) + " след сегашните полета. Сегашните полета и "
                                + "записаните досега стойности не се променят."),
                new FixAction("FIELD_ADD", j.id(), key, null, null, List.of(wanted)));
    }

    private static void equipmentWithoutActivity(Rows out, Profile profile, Set<String> equipment) {
        // without declared activities there is nothing to compare the equipment against
        if (profile.activities().isEmpty()) return;
        Set<String> acts = profile.activities();
        // cooking, grilling or frying already bring CCP 1Б into the plan
        boolean ccp1bOtherwise = acts.contains("COOKING") || acts.contains("GRILL")
                || acts.contains("FRYER");
        String advice = " Ако обектът я извършва, отбележи я в стъпка „Дейности“; ако не, махни оборудването от стъпка „Друго оборудване“.";
        // The grill warning is skipped when cooking, grilling or frying already brings the same
        // control point into the plan.
        if (equipment.contains("GRILL") && !acts.contains("GRILL") && !ccp1bOtherwise) {
            out.add("WARNING", "EQUIPMENT_NO_ACTIVITY",
                    "Оборудване „" + HaccpJournalPlan.EQUIPMENT.get("GRILL") + "“ е в списъка, а дейността „"
                            + HaccpJournalPlan.activity("GRILL") + "“ не е отбелязана.",
                    "Без дейността планът на обекта няма ККТ № 1Б за печенето и дневникът за температурата "
                            + "в центъра не се иска." + advice, null, null, "ACTIVITIES", false);
        }
        // Reported whenever the fryer activity is missing. Only the wording changes, depending on
        // whether the control point comes in through another activity.
        if (equipment.contains("FRYER") && !acts.contains("FRYER")) {
            out.add("WARNING", "EQUIPMENT_NO_ACTIVITY",
                    "Оборудване „" + HaccpJournalPlan.EQUIPMENT.get("FRYER") + "“ е в списъка, а дейността „"
                            + HaccpJournalPlan.activity("FRYER") + "“ не е отбелязана.",
                    (ccp1bOtherwise
                            ? "Без дейността пърженето не влиза в HACCP плана на обекта - неговите етапи и критични граници; дневникът за фритюрната машина се иска по оборудването."
                            : "Без дейността планът на обекта няма ККТ № 1Б за пърженето и дневникът за температурата "
                                        + "в центъра не се иска (дневникът за фритюрната машина се иска по оборудването).")
                            + advice, null, null, "ACTIVITIES", false);
        }
        // warm-holding equipment without the hot display activity is only reported as information
        List<String> warm = List.of("HOT_HOLD", "BAIN_MARIE").stream()
                .filter(equipment::contains).toList();
        // Warm-holding equipment without the hot-display activity is only an INFO, because the
        // equipment may serve another use.
        if (!warm.isEmpty() && !acts.contains("HOT_DISPLAY")) {
            String names = String.join(" и ", warm.stream()
                    .map(k -> "„" + HaccpJournalPlan.EQUIPMENT.get(k) + "“").toList());
            boolean one = warm.size() == 1;
            out.add("INFO", "EQUIPMENT_NO_ACTIVITY",
                    names + (one ? " е" : " са") + " в списъка на оборудването, а „Топло съхранение на готова храна“ не е отбелязано.",
                    "Ако в " + (one ? "нея" : "тях") + " се държи топла готова храна - отбележи дейността (стъпка „Дейности“); "
                            + "ако не - не е нужно нищо.", null, null, "ACTIVITIES", false);
        }
    }

    private static void unreadableForms(Rows out, List<JournalResponse> journals, Set<UUID> unreadable) {
        // Every listed journal with an unreadable form, active or not, gets a WARNING pointing to
        // the journals screen. Ids that match no journal are ignored.
        for (JournalResponse j : journals) {
            if (unreadable.contains(j.id())) {
                out.add("WARNING", "FORM_UNREADABLE",
                        "Полетата на дневника „" + j.name() + "“ не могат да се прочетат.",
                        "Формата е записана от по-нова версия на програмата или е повредена - касата не може "
                                + "да я покаже, а проверката не проверява полетата ѝ. Полетата се пазят, както са. "
                                + "От „Дневници“ тук може да се сменят името, превключвателите, точките и часовете на "
                                + "дневника; полетата се сменят на каса с версията, която ги е записала (или след "
                                + "обновяване на тази каса). Повредена форма не се поправя - направи нов дневник и "
                                + "изключи този.", j.id(), j.name(), null, true);
            }
        }
    }

    // ---- калибриране на термометрите на оборудването ----
    /** {@code CALIBRATION_DUE}: термометрите не са проверявани през интервала, заложен в плана.
     *  Проверяват се двата източника - стъпка „Хладилно оборудване“ (поле „Проверен на“ на всяка
     *  камера) и стъпка „Друго оборудване“ (поле „Последна проверка“ на реда с термометър-сонда). */
    private static void calibration(Rows out, Profile profile, PlanValues v,
                                    List<Point> points, List<HaccpDtos.EquipmentDto> equipment,
                                    LocalDate today) {
        // A check dated on or after `due` is current. With 12 months, a check exactly 12 months
        // ago passes and one a day earlier is old. LocalDate.minusMonths moves month-end days back
        // to the last valid day.
        int months = v.calibrationMonths();
        LocalDate due = today.minusMonths(months);
        Set<String> noDate = new LinkedHashSet<>();
        Set<String> old = new LinkedHashSet<>();
        // имената на сондите - за заглавието, когато проблемният уред е само един
        Set<String> probeNames = new HashSet<>();
        boolean cold = false, probes = false;
        // Each active point is judged by its cold-unit record. A point without a record counts as
        // having no date.
        for (Point p : points) {
            LocalDate checked = p.data() == null ? null : p.data().thermometerChecked();
            String name = "„" + p.label() + "“";
            if (checked == null || checked.isBefore(due)) {
                (checked == null ? noDate : old).add(name);
                cold = true;
            }
        }
        // Only probe thermometers. A blank name shows as the generic probe name.
        for (HaccpDtos.EquipmentDto e : equipment) {
            if (!"PROBE_THERMOMETER".equals(e.kind())) continue;
            String name = "„" + (e.name() == null || e.name().isBlank() ? "Термометър-сонда" : e.name().trim()) + "“";
            if (e.lastCheck() == null || e.lastCheck().isBefore(due)) {
                (e.lastCheck() == null ? noDate : old).add(name);
                probeNames.add(name);
                probes = true;
            }
        }
        // Names are sets, so points with the same label collapse. A name both undated and old is
        // listed once, among the old.
        noDate.removeAll(old);                      // едно и също име - само веднъж, сред старите
        List<String> all = new ArrayList<>(noDate);
        all.addAll(old);
        if (all.isEmpty()) return;
        // One month reads "месец", any other count "N месеца", and twelve months gives the yearly
        // wording.
        String period = months == 1 ? "месец" : months + " месеца";
        String often = months == 12 ? "веднъж годишно" : "веднъж на " + period;
        String title;
        // The probe wording is used only when the one remaining name came from a probe. A single
        // cold point gets the singular thermometer wording, and more names get the counted plural.
        if (all.size() == 1 && probeNames.contains(all.get(0))) {
            // един-единствен проблемен уред и той е сонда - нейното име, не общото „термометрите“
            String head = all.get(0).equals("„Термометър-сонда“")
                    ? "Термометър-сондата" : "Термометър-сондата " + all.get(0);
            title = head + " не е проверявана през последните " + period + ".";
        } else if (all.size() == 1) {
            // един уред от хладилното оборудване - в единствено число
            title = "Термометърът на " + all.get(0)
                    + " не е проверен през последните " + period + ".";
        } else {
            title = "Термометрите на " + all.size() + " съоръжения не са проверени през "
                    + "последните " + period + ": " + upToFour(all) + ".";
        }
        // Points the user to the step or steps that hold the dates, depending on which sources had
        // problems.
        String where = (cold ? "стъпка „Хладилно оборудване“ („Проверен на“)" : "")
                + (cold && probes ? " и " : "")
                + (probes ? "стъпка „Друго оборудване“ („Последна проверка“)" : "");
        String message = (profile.plan()
                ? "Планът на обекта предвижда калибриране на термометрите " + often
                        + " (верификация на HACCP плана)."
                : "Термометрите се проверяват (калибрират) " + often + " - така записаните "
                        + "температури са верни.")
                + (noDate.isEmpty() ? "" : " Без дата на проверка: "
                        + upToFour(new ArrayList<>(noDate)) + ".")
                + (old.isEmpty() ? "" : " Проверени преди повече от " + period
                        + ": " + upToFour(new ArrayList<>(old)) + ".")
                + " Датата на проверката се въвежда в " + where + ".";
        // WARNING when the facility needs a plan, otherwise INFO. The step is COLD when any cold
        // point was flagged, else EQUIPMENT.
        out.add(profile.plan() ? "WARNING" : "INFO", "CALIBRATION_DUE", title,
                message, null, null, cold ? "COLD" : "EQUIPMENT", false);
    }

    private static String upToFour(List<String> names) {
        // Six names give the first four followed by "и още 2".
        return names.size() <= 4 ? String.join(", ", names)
                : String.join(", ", names.subList(0, 4)) + " и още " + (names.size() - 4);
    }

    /**
     * Добавя към записаните полета липсващите от {@code wanted}; съвпадението е по ключ. Когато и
     * двете полета са CHOICE, се добавят само новите избори (без значение на регистъра), а за
     * отклонение се броят онези, които са отклонение в {@code wanted}.
     */
    static Added withAdded(List<FoodSafetyDtos.JournalField> current,
                                   List<FoodSafetyDtos.JournalField> wanted) {
        // Example: current [area: A, B] plus wanted [area: b, C; note] gives [area: A, B, C;
        // note]. "b" matches "B" ignoring case, C is added, and C counts as a deviation only if
        // wanted lists it as one.
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>(current == null ? List.of() : current);
        List<String> addedFields = new ArrayList<>();
        List<String> addedChoices = new ArrayList<>();
        for (FoodSafetyDtos.JournalField w : wanted == null ? List.<FoodSafetyDtos.JournalField>of() : wanted) {
            int at = indexOf(fields, w.key());
            if (at < 0) {
                fields.add(w);
                addedFields.add(w.label());
                continue;
            }
            FoodSafetyDtos.JournalField have = fields.get(at);
            // An existing field is changed only when both it and the wanted field are CHOICE
            // fields. Otherwise the journal's field is kept as it is.
            if (have.type() != FoodSafetyDtos.FieldType.CHOICE || w.type() != FoodSafetyDtos.FieldType.CHOICE) continue;
            List<String> choices = new ArrayList<>(have.choices());
            List<String> deviations = new ArrayList<>(have.deviationValues());
            for (String choice : w.choices()) {
                if (choices.stream().noneMatch(c -> c.trim().equalsIgnoreCase(choice.trim()))) {
                    choices.add(choice);
                    addedChoices.add(choice);
                    if (w.deviationValues().contains(choice)) deviations.add(choice);
                }
            }
            // The field is replaced only when a choice was added, so an existing field stays
            // untouched when nothing is new.
            if (choices.size() != have.choices().size()) {
                fields.set(at, have.withChoices(choices, deviations));
            }
        }
        return new Added(List.copyOf(fields), List.copyOf(addedFields), List.copyOf(addedChoices));
    }

    /** Резултатът на {@link #withAdded} - списъкът полета и това, което е добавено. */
    record Added(List<FoodSafetyDtos.JournalField> fields, List<String> fieldLabels, List<String> choices) {}

    /**
     * Сменя границите на едно поле от дневника, без да пипа нищо друго. {@code null}-аргументът
     * означава „остава настоящата граница“.
     */
    static List<FoodSafetyDtos.JournalField> withLimits(List<FoodSafetyDtos.JournalField> current,
                                                        String key, BigDecimal min, BigDecimal max) {
        // Fails if the key has gone since the check, or if the field is of unknown type. A null
        // argument keeps that side. Example: min 2, max 8, set to min 10 with max null gives 10 >
        // 8 and fails with a message.
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>(current == null ? List.of() : current);
        int at = indexOf(fields, key);
        if (at < 0) {
            throw new IllegalStateException("Полето вече го няма в дневника - проверката е направена отново.");
        }
        FoodSafetyDtos.JournalField f = fields.get(at);
        judged(f);                                    // границите се сменят само на поле от познат тип
        BigDecimal newMin = min != null ? min : f.min();
        BigDecimal newMax = max != null ? max : f.max();
        if (newMin != null && newMax != null && newMin.compareTo(newMax) > 0) {
            throw new IllegalStateException("„" + f.label() + "“: долната граница ("
                    + celsius(newMin) + ") е над горната (" + celsius(newMax)
                    + ") - границите се сменят от „Дневници“.");
        }
        fields.set(at, f.withLimits(newMin, newMax));
        return List.copyOf(fields);
    }

    /**
     * Поле от непознат тип (от по-нова версия на програмата) не се променя - пази се, както е.
     */
    static void judged(FoodSafetyDtos.JournalField f) {
        // Null passes. Any field whose type this version does not know stops the change with a
        // message.
        if (f != null && !f.knownType()) {
            throw new IllegalStateException("„" + f.label() + "“ е поле от по-нова версия на програмата - "
                    + "пази се, както е, и се променя на каса с по-новата версия.");
        }
    }

    /**
     * Keys are compared trimmed and ignoring case. Fields without a key are skipped, and a null
     * search key is treated as "".
     */
    private static int indexOf(List<FoodSafetyDtos.JournalField> fields, String key) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).key() != null && fields.get(i).key().trim().equalsIgnoreCase(trim(key))) return i;
        }
        return -1;
    }

    /**
     * Думата за редакция: „издание“ само при схема ISSUE, иначе „версия“.
     */
    static String editionWord(JsonNode answers) {
        // Missing answers or a missing scheme give the "version" word.
        String scheme = answers == null ? "" : answers.path("editionScheme").asText("").trim();
        return "ISSUE".equalsIgnoreCase(scheme) ? "издание" : "версия";
    }

	/**
	 * Shared by every check during one run(). It collects rows in call order and the fix-button
	 * actions, and outcome() seals them.
	 */
	private static final class Rows {
		private final List<HaccpDtos.JournalCheckRow> rows = new ArrayList<>();
		/**
		 * Keyed by the button id sent back by the client. A later action with the same id replaces
		 * the earlier one.
		 */
		private final Map<String, FixAction> fixes = new LinkedHashMap<>();
		private final boolean singleTill;

		Rows(boolean singleTill) {
			this.singleTill = singleTill;
		}

		/**
		 * True only when several tills may be in use and the plan marks the journal's form as
		 * predating the update.
		 */
		boolean staleRisk(JournalResponse j) {
			return !singleTill && HaccpJournalPlan.beforeV31(j);
		}

		void add(String level, String code, String title, String why, UUID journalId,
				String journalName, String step, boolean journals) {
			add(level, code, title, why, journalId, journalName, step, journals, null, null);
		}

		/**
		 * The row keeps its button even without an action, but only a button and action given
		 * together enter the map.
		 */
		void add(String level, String code, String title, String why, UUID journalId,
				String journalName, String step, boolean journals, HaccpDtos.JournalCheckFix fix,
				FixAction action) {
			rows.add(new HaccpDtos.JournalCheckRow(code, level, title, why, journalId, journalName, step,
					journals, fix));
			if (fix != null && action != null) {
				fixes.put(fix.id(), action);
			}
		}

		Outcome outcome(boolean activitiesKnown, boolean profileSaved, HaccpJournalPlan.Facts facts) {
			List<HaccpDtos.JournalCheckRow> sorted = new ArrayList<>(rows);
			// List.sort is stable, so within each level rows keep the order the checks added them.
			sorted.sort(Comparator.comparingInt(r -> LEVELS.indexOf(r.level())));
			return new Outcome(List.copyOf(sorted), Map.copyOf(fixes), activitiesKnown, profileSaved,
					facts);
		}
	}

	/** Legal notices for the answers changed since the given edition. */
	private static void legal(Rows out, Profile now, Integer edition, JsonNode editionAnswers,
			HaccpFoodGroups groups, String word) {
		// Without a saved edition to compare with, no legal notice is possible.
		if (edition == null || editionAnswers == null || !editionAnswers.isObject()) {
			return; // no edition to compare with
		}
		Profile before = Profile.of(editionAnswers);
		String since = " след " + word + " " + edition;
		// Groups compared by code in both directions. Each side lists codes in answer order.
		List<String> added = now.foodGroups().stream()
				.filter(c -> !before.foodGroups().contains(c)).toList();
		List<String> removed = before.foodGroups().stream()
				.filter(c -> !now.foodGroups().contains(c)).toList();
		if (!added.isEmpty() || !removed.isEmpty()) {
			out.add("LEGAL", "NOTIFY_FOOD_GROUPS",
					"Групите храни са променени" + since + " - уведоми ОДБХ до 3 работни дни.",
					(added.isEmpty() ? "" : "Нови: " + groupLabels(added, groups) + ". ")
							+ (removed.isEmpty() ? "" : "Отпаднали: " + groupLabels(removed, groups) + ". ")
							+ "Промяна в групите храни, вписани при регистрацията, се съобщава на ОДБХ до 3 работни дни (Закон за храните, чл. 26, ал. 14).",
					null, null, "FOOD_GROUPS", false);
		}
		// A change of the own-transport flag, or, while it is on, vehicle texts that differ after
		// `plain`, which drops case, spaces and punctuation ("Ван, 2 бр." equals "ван 2бр").
		boolean vehicles = now.ownTransport() != before.ownTransport()
				|| (now.ownTransport() && !plain(now.vehicles()).equals(plain(before.vehicles())));
		if (vehicles) {
			out.add("LEGAL", "NOTIFY_VEHICLES",
					"Превозните средства са променени" + since + " - уведоми ОДБХ до 3 работни дни.",
					"Броят, видът и регистрационните номера на превозните средства за храни са вписани при регистрацията - промяната се съобщава до 3 работни дни (Закон за храните, чл. 26, ал. 14).",
					null, null, "OBJECT", false);
		}
		// Only new activities on the registration list count. Removed activities raise nothing.
		List<String> newActivities = now.activities().stream()
				.filter(a -> !before.activities().contains(a))
				.filter(HaccpJournalPlan.REGISTRATION_ACTIVITIES::contains).toList();
		// Needs both types present. Setting a type for the first time is not a change.
		boolean typeChanged = before.objectType() != null && now.objectType() != null
				&& !before.objectType().equals(now.objectType());
		if (!newActivities.isEmpty() || typeChanged) {
			String what = newActivities.isEmpty()
					? "Видът на обекта е сменен" + since
							+ " - ако новият вид не е вписан в регистрацията, нужна е нова регистрация."
					: newActivities.size() == 1
							? "Нова дейност" + since
									+ " - ако не е вписана в регистрацията, нужна е нова регистрация."
							: "Нови дейности" + since
									+ " - ако не са вписани в регистрацията, нужна е нова регистрация.";
			out.add("LEGAL", "REGISTER_ACTIVITY", what,
					(newActivities.isEmpty() ? ""
							: (newActivities.size() == 1 ? "Нова дейност: " : "Нови дейности: ")
									+ String.join(", ", newActivities.stream()
											.map(a -> "„" + HaccpJournalPlan.activity(a) + "“").toList())
									+ ". ")
							+ (typeChanged
									? "Видът на обекта е сменен: „"
											+ HaccpJournalPlan.objectType(before.objectType())
											+ "“ → „" + HaccpJournalPlan.objectType(now.objectType())
											+ "“. "
									: "")
							+ "При промяна на вида на дейността се прави нова регистрация, преди дейността да започне (Закон за храните, чл. 26, ал. 16). Провери какво е вписано в удостоверението за регистрация.",
					null, null, "ACTIVITIES", false);
		}
		// Both addresses must be non-empty after `plain`, so a newly entered or cleared address
		// raises nothing, and differences in case or punctuation are ignored.
		if (!plain(before.address()).isEmpty() && !plain(now.address()).isEmpty()
				&& !plain(before.address()).equals(plain(now.address()))) {
			out.add("LEGAL", "REGISTER_ADDRESS", "Адресът на обекта е сменен" + since + " - нужна е нова регистрация.",
					"Нов адрес: " + now.address()
							+ ". При промяна на адреса на обекта се прави нова регистрация (Закон за храните, чл. 26, ал. 16).",
					null, null, "OBJECT", false);
		}
	}

	private static List<FoodSafetyDtos.JournalField> allFields(JournalResponse j) {
		return j.fields() == null ? List.of() : j.fields();
	}

	/**
	 * Unknown-type fields are left out of every check that reads values or limits. `has` and
	 * allFields still see them.
	 */
	private static List<FoodSafetyDtos.JournalField> fields(JournalResponse j) {
		// Only fields of a known type.
		return allFields(j).stream().filter(FoodSafetyDtos.JournalField::knownType).toList();
	}

	/**
	 * The field's key is trimmed and compared ignoring case, but the search key is used as given.
	 */
	private static FoodSafetyDtos.JournalField field(JournalResponse j, String key) {
		return fields(j).stream()
				.filter(f -> f.key() != null && f.key().trim().equalsIgnoreCase(key))
				.findFirst().orElse(null);
	}

	/** Whether any field, known or not, has the key (trimmed, ignoring case). */
	private static boolean has(JournalResponse j, String key) {
		return allFields(j).stream()
				.anyMatch(f -> f.key() != null && f.key().trim().equalsIgnoreCase(key));
	}

	/** Whether a field of unknown type already holds the temperature, by its key or label. */
	private static boolean newerTemperature(JournalResponse j) {
		// Lets checks skip their missing-temperature warning when a field from a newer version
		// already carries the temperature.
		return allFields(j).stream()
				.anyMatch(f -> !f.knownType()
						&& ("temperature".equalsIgnoreCase(trim(f.key()))
								|| labelHas(f, "температур")));
	}

	/**
	 * Throws when the template lacks the key, so a wrong key in a caller surfaces at once.
	 */
	private static FoodSafetyDtos.JournalField templateField(HaccpJournalPlan.Template t, String key) {
		return t.fields().stream().filter(f -> key.equals(f.key())).findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"The template " + t.key() + " has no field " + key));
	}

	private static String keys(List<FoodSafetyDtos.JournalField> fields) {
		return String.join(",", fields.stream().map(FoodSafetyDtos.JournalField::key).toList());
	}

	/**
	 * When the first wanted key already exists, its choices follow after '=', so
	 * "FIELD_ADD:<id>:area=A|B" differs for each choice set.
	 */
	private static String fieldAddId(JournalResponse j, List<FoodSafetyDtos.JournalField> wanted) {
		// When the journal already has the first key, its wanted choices are part of the id.
		return "FIELD_ADD:" + j.id() + ":" + keys(wanted)
				+ (has(j, wanted.get(0).key())
						? "=" + String.join("|", wanted.get(0).choices())
						: "");
	}

	private static boolean labelHas(FoodSafetyDtos.JournalField field, String word) {
		// The word must be given in lower case, since only the label is lower-cased.
		return field.label() != null && field.label().toLowerCase(BG).contains(word);
	}

	private static String quoted(List<String> values) {
		List<String> q = values.stream().map(v -> "„" + v + "“").toList();
		// ["a"] gives „a“; ["a","b","c"] gives „a“, „b“ и „c“; an empty list gives "".
		return q.size() <= 1 ? String.join("", q)
				: String.join(", ", q.subList(0, q.size() - 1)) + " и " + q.get(q.size() - 1);
	}

	private static String scheduleText(List<FoodSafetyDtos.JournalScheduleDto> schedule) {
		// Slot times as hh:mm, duplicates dropped, in schedule order.
		return String.join(", ", schedule.stream().filter(s -> s != null && s.time() != null)
				.map(s -> hhmm(s.time())).distinct().toList());
	}

	private static boolean isTemperature(FoodSafetyDtos.JournalField field) {
		return HaccpJournalPlan.isTemperature(field);
	}

	private static String limits(BigDecimal min, BigDecimal max) {
		return JournalForms.limitsText(min, max, "°C");
	}

	/**
	 * Distinct labels, with at most four named and the rest counted.
	 */
	private static String names(List<Point> points) {
		List<String> names = points.stream().map(p -> "„" + p.label() + "“").distinct().toList();
		return names.size() <= 4 ? String.join(", ", names)
				: String.join(", ", names.subList(0, 4)) + " и още " + (names.size() - 4);
	}

	private static String groupLabels(List<String> codes, HaccpFoodGroups groups) {
		List<String> labels = codes.stream().map(groups::label).toList();
		// At most three labels, separated by "; ", then a count of the rest.
		return labels.size() <= 3 ? String.join("; ", labels)
				: String.join("; ", labels.subList(0, 3)) + " и още " + (labels.size() - 3);
	}

	private static String times(int count) {
		return count == 1 ? "веднъж" : count + " пъти";
	}

	/**
	 * Indexed by DayOfWeek.getValue() − 1, Monday first.
	 */
	private static final String[] DAY_SHORT = {
			"пн", "вт", "ср", "чт", "пт", "сб", "нд" };

	private static String days(List<DayOfWeek> days) {
		return String.join(", ", days.stream().map(d -> DAY_SHORT[d.getValue() - 1]).toList());
	}

	private static String hhmm(LocalTime time) {
		// Seconds are dropped, so 08:00:30 prints as 08:00.
		return String.format("%02d:%02d", time.getHour(), time.getMinute());
	}

	private static String plain(String text) {
		// Lower-case letters and digits only, so texts that differ only in spacing, case or
		// punctuation compare equal.
		return text == null ? "" : text.toLowerCase(BG).replaceAll("[^\\p{L}\\p{N}]+", "");
	}

	private static String trim(String text) {
		return text == null ? "" : text.trim();
	}

	private static boolean sameName(String a, String b) {
		// Trims both sides before comparing. Two nulls are equal, and null never equals a non-null
		// name.
		return Objects.equals(a == null ? null : a.trim(), b == null ? null : b.trim());
	}
}
