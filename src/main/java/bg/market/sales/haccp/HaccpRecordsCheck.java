/*
 * Runs record-based food-safety checks over the journals that the approved plan requires, and
 * turns each finding into a row with a level, a code, a title and an explanation. run filters the
 * active journals by need, groups entries by journal id into a shared Context, then calls six
 * checks in a fixed order. Each check appends its rows to one list, and run sorts that list by
 * severity at the end. Context.wholePeriod and Context.countsFrom clip each look-back window, so a
 * journal started or a plan approved part-way through is not judged on days before it existed.
 * Static helpers parse dates, the contracted pest-control frequency and field values from loosely
 * typed entry data.
 */
package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.BatchEntries;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Проверки по записите в дневниците - само за дневниците, които планът иска.
 *
 * <ul>
 *   <li>Периодично обучение според цикъла {@code trainingPeriodMonths} (1-12, по подразбиране
 *       {@value #TRAINING_MONTHS}).</li>
 *   <li>Хладилни съоръжения - дезинфекция поне веднъж на месец.</li>
 *   <li>Следваща ДДД обработка: премина ли срокът.</li>
 *   <li>Задържане в горещо: недовършени или затворени без измерване партиди.</li>
 *   <li>Повтарящи се отклонения за последните {@value #WINDOW_DAYS} дни.</li>
 *   <li>Пропуснати проверки по графика на дневника.</li>
 * </ul>
 */
final class HaccpRecordsCheck {

    /**
     * Code of the row returned by failed(); none of the six checks emits it.
     */
    static final String RECORDS_FAILED = "RECORDS_FAILED";

    /**
     * Row codes, one per finding: hotHold emits both HOT_HOLD codes, and each other check emits
     * only its own code.
     */
    static final String HOT_HOLD_UNMEASURED = "HOT_HOLD_UNMEASURED";

    static final String HOT_HOLD_UNFINISHED = "HOT_HOLD_UNFINISHED";

    static final String PEST_NEXT_OVERDUE = "PEST_NEXT_OVERDUE";

    static final String FRIDGE_DISINFECTION_MONTHLY = "FRIDGE_DISINFECTION_MONTHLY";

    static final String TRAINING_MONTHLY = "TRAINING_MONTHLY";

    static final String REPEATED_DEVIATIONS = "REPEATED_DEVIATIONS";

    static final String MISSED_CHECKS = "MISSED_CHECKS";

    /** Прозорец в дни за отклоненията и пропуснатите проверки. */
    static final int WINDOW_DAYS = 30;

    /** Минималният брой случаи, за да се смята, че нещо "се повтаря". */
    static final int REPEATED_MIN = 3;

    /** Толеранс след срока на последното измерване. */
    static final Duration STEP_GRACE = Duration.ofMinutes(30);

    /** Колко дати има смисъл да се изреждат буквално, преди да се свие на "и още N дни". */
    private static final int DAYS_NAMED = 6;

    /** Долна граница в дни за това колко назад се четат записите. */
    static final int LONG_DAYS = 400;

    /** Цикъл на обучението по подразбиране, в месеци. */
    static final int TRAINING_MONTHS = 1;

    /**
     * Upper cap for the training cycle and the pest-control frequency, and also the months in a
     * year, so "N times a year" becomes 12 / N months.
     */
    static final int MAX_MONTHS = 12;

    /**
     * Locale used for lower-casing Cyrillic text before prefix and substring matching.
     */
    private static final Locale BG = Locale.forLanguageTag("bg");

    /**
     * Matched case-insensitively, after trimming, against the "area" choices of a cleaning journal
     * in fridgeAdvice.
     */
    private static final String FRIDGES_MONTHLY = "Хладилни съоръжения - дезинфекция (месечно)";

    private static final String FRIDGES = "Хладилни съоръжения";

    /** Иска ли планът този дневник за обекта. */
    static boolean needed(JournalResponse journal, HaccpJournalCheck.Profile profile,
                          HaccpJournalPlan.Facts facts, Set<String> equipment, boolean keepsCold) {
        // A null requirement means the plan does not list this journal for the facts, so it is not
        // needed.
        HaccpJournalPlan.Requirement entry = HaccpJournalPlan.entryOf(journal, facts);
        if (entry == null) {
            return false;
        }
        // Journals with a plan kind are always needed, except temperature journals, which are
        // needed only when the site keeps food cold.
        if (entry.kind() != null) {
            return entry.kind() != JournalKind.TEMPERATURE || keepsCold;
        }
        // Template-based journals are needed only when the template says the site's activities or
        // equipment kinds call for them; no template means not needed.
        return entry.template() != null && entry.template().neededBy(profile.activities(), equipment);
    }

    /**
     * Данните на проверката. Липсващите списъци стават празни, а {@code now} по подразбиране
     * е текущият момент в София.
     */
    record Inputs(JsonNode answers,
                  List<JournalResponse> journals,
                  List<HaccpDtos.EquipmentDto> equipment,
                  List<HaccpDtos.ColdUnitDto> coldUnits,
                  List<JournalEntryResponse> entries,
                  Map<LocalDate, Integer> missedByDay,
                  LocalDate approvedOn,
                  LocalDateTime now) {

        /**
         * Missing lists and the map become empty, and given ones are copied, so later changes by
         * the caller do not reach the checks; answers and approvedOn stay as given and may be
         * null.
         */
        Inputs {
            journals = journals == null ? List.of() : List.copyOf(journals);
            equipment = equipment == null ? List.of() : List.copyOf(equipment);
            coldUnits = coldUnits == null ? List.of() : List.copyOf(coldUnits);
            entries = entries == null ? List.of() : List.copyOf(entries);
            missedByDay = missedByDay == null ? Map.of() : Map.copyOf(missedByDay);
            // The default is the wall-clock time in the zone HaccpService.SOFIA, so every window
            // below is measured from Sofia's local date.
            now = now == null ? LocalDateTime.now(HaccpService.SOFIA) : now;
        }

        /**
         * The date every check measures its window from.
         */
        LocalDate today() {
            return now.toLocalDate();
        }
    }

    /**
     * Returns rows sorted by level, or an empty list when nothing can be judged; the groups are
     * used only to decide keepsCold.
     */
    static List<HaccpDtos.JournalCheckRow> run(Inputs in, HaccpFoodGroups groups) {
        HaccpJournalCheck.Profile profile = HaccpJournalCheck.Profile.of(in.answers());
        if (profile.activities().isEmpty()) {
            // Без дейности няма нито групи, нито съоръжения, нито нужни дневници.
            return List.of();
        }
        if (in.approvedOn() == null) {
            // Без потвърден план няма от какво да броя.
            return List.of();
        }

        HaccpJournalPlan.Facts facts = profile.facts();
        // Equipment kinds as a set of strings for the template test in needed; equipment without a
        // kind is ignored.
        Set<String> equipment = new HashSet<>();
        in.equipment().forEach(e -> {
            if (e.kind() != null) {
                equipment.add(e.kind());
            }
        });
        // The sort decides which journal comes first in needed, and checks that cover several
        // journals of one kind name that first journal in their row.
        List<JournalResponse> active = in.journals().stream()
                .filter(JournalResponse::active)
                .sorted(Comparator.comparingInt(JournalResponse::sortOrder)
                        .thenComparing(JournalResponse::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Computed once from the active journals, cold units and food groups, then reused for
        // every journal in the needed filter.
        boolean keepsCold = HaccpJournalCheck.keepsCold(profile, active, in.coldUnits(), groups);
        List<JournalResponse> needed = active.stream()
                .filter(j -> needed(j, profile, facts, equipment, keepsCold))
                .toList();

        // Записите, групирани по дневник.
        Map<UUID, List<JournalEntryResponse>> byJournal = new HashMap<>();
        // Entries without a journal id or date are dropped here, so the checks can compare
        // entryDate() without null tests.
        for (JournalEntryResponse e : in.entries()) {
            if (e == null || e.journalId() == null || e.entryDate() == null) {
                continue;
            }
            byJournal.computeIfAbsent(e.journalId(), k -> new ArrayList<>()).add(e);
        }

        // Every check reads only this context and the shared rows list, so the call order below
        // only affects ties within a level.
        Context c = new Context(in, profile, facts, needed, byJournal);
        List<HaccpDtos.JournalCheckRow> rows = new ArrayList<>();
        training(rows, c);                            // WARNING
        fridgeDisinfection(rows, c);                  // INFO
        pestNext(rows, c);                            // WARNING
        hotHold(rows, c);                             // WARNING / INFO
        repeatedDeviations(rows, c);                  // INFO
        missedChecks(rows, c);                        // INFO
        // По-сериозното отгоре; List.sort е стабилен и пази реда на проверките в едно ниво.
        List<String> levels = List.of("SERIOUS", "LEGAL", "WARNING", "INFO");
        // Only WARNING and INFO are emitted here, so warnings end up above info rows.
        rows.sort(Comparator.comparingInt(r -> levels.indexOf(r.level())));
        // Callers get an immutable list.
        return List.copyOf(rows);
    }

    /** Общите данни на проверките. */
    private record Context(Inputs in, HaccpJournalCheck.Profile profile,
                           HaccpJournalPlan.Facts facts,
                           List<JournalResponse> needed,
                           Map<UUID, List<JournalEntryResponse>> byJournal) {

        LocalDate today() {
            return in.today();
        }

        /** Нужните дневници от даден вид. */
        List<JournalResponse> ofKind(JournalKind kind) {
            // Keeps the order of needed, which is the sort order built in run.
            return needed.stream().filter(j -> j.kind() == kind).toList();
        }

        /**
         * Returns the list stored in byJournal itself, not a copy; a caller that sorts it must
         * copy it first, as repeatedDeviations does.
         */
        List<JournalEntryResponse> entries(JournalResponse j) {
            return byJournal.getOrDefault(j.id(), List.of());
        }

        /**
         * Concatenates the entries of the given journals in journal order into a new list.
         */
        List<JournalEntryResponse> entries(List<JournalResponse> journals) {
            List<JournalEntryResponse> out = new ArrayList<>();
            journals.forEach(j -> out.addAll(entries(j)));
            return out;
        }

        /**
         * Покриват ли утвърденият план и поне един от дневниците целия период от {@code from}.
         */
        boolean wholePeriod(List<JournalResponse> journals, LocalDate from) {
            // False when the plan was approved after from. Otherwise true when some journal was
            // started on or before from, or has no start time. Example: for a window starting at
            // the first of last month and a plan approved last week, this is false and the check
            // stays silent.
            LocalDate approved = in.approvedOn();
            if (approved != null && approved.isAfter(from)) {
                // Планът е утвърден след началото на периода.
                return false;
            }
            // A journal without activeSince is treated as having existed through the whole period.
            return journals.stream().anyMatch(j -> {
                LocalDate on = HaccpRecordsCheck.onSince(j);
                return on == null || !on.isAfter(from);
            });
        }

        /**
         * Откога да брои записите на този дневник: не по-рано от пускането му
         * и от утвърждаването на плана.
         */
        LocalDate countsFrom(JournalResponse j, LocalDate from) {
            // Returns the latest of from, the journal's start date and the approval date. Example:
            // with from 29 days ago and a journal started 10 days ago, only the last 10 days are
            // examined.
            LocalDate on = HaccpRecordsCheck.onSince(j);
            if (on != null && on.isAfter(from)) {
                from = on;
            }
            if (in.approvedOn() != null && in.approvedOn().isAfter(from)) {
                from = in.approvedOn();
            }
            return from;
        }
    }

    /**
     * Warns when no periodic training falls between the first day of the month trainingMonths back
     * and today. Example: with a cycle of 1 month on any day of March, a record from the start of
     * February onward is enough, and the title reads "for February and March".
     */
    private static void training(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        List<JournalResponse> journals = c.ofKind(JournalKind.TRAINING);
        if (journals.isEmpty()) {
            return;
        }
        int months = trainingMonths(c.in().answers());
        LocalDate today = c.today();
        YearMonth current = YearMonth.from(today);
        YearMonth first = current.minusMonths(months);
        LocalDate from = first.atDay(1);

        // A plan approved, or every journal started, after from means the period could not have
        // been recorded in full, so no row is made.
        if (!c.wholePeriod(journals, from)) {
            return;
        }
        // Only non-pending periodic entries count, dated by their "date" field; dates in the
        // future are dropped so a training cannot be pre-recorded.
        List<LocalDate> held = c.entries(journals).stream()
                .filter(HaccpRecordsCheck::periodic)
                .map(HaccpRecordsCheck::trainingDate)
                .filter(d -> !d.isAfter(today))
                .toList();
        // Any training on or after from satisfies the check, even one held in the first month of
        // the window.
        if (held.stream().anyMatch(d -> !d.isBefore(from))) {
            return;
        }
        JournalResponse j = journals.get(0);
        // Every held date is before from here, so latest only tells the user when the previous
        // training was.
        LocalDate latest = held.stream().max(Comparator.naturalOrder()).orElse(null);
        String title = months(first, current) + " няма запис за периодично обучение в „" + j.name() + "“."
                + (latest == null ? "" : " Последното записано е от " + DAY.format(latest) + ".");
        // Cycles other than one month also point the user to the step where the cycle is set.
        String often = months == TRAINING_MONTHS ? "веднъж месечно" : "на всеки " + months + " месеца (стъпка „Персонал“)";
        String why = "Програмата за обучение (ПП 07, протокол P/PP-07/REC-1 „Веднъж месечно!“, план-програма PLN-1) предвижда периодично обучение "
                + often + ", с протокол и подписите на обучените. Проведеното обучение се записва в „Дневници“ → „" + j.name() + "“ с вид „Периодичен“ и датата, на която е проведено.";
        rows.add(row("WARNING", TRAINING_MONTHLY, title, why, j));
    }

    /** На кой ден е проведено обучението - полето "date", иначе датата на записа. */
    static LocalDate trainingDate(JournalEntryResponse e) {
        // Parses the "date" value in ISO or d.M.yyyy form; a missing or unparseable value falls
        // back to the entry's own date.
        LocalDate held = date(value(e, "date"));
        return held != null ? held : e.entryDate();
    }

    /** "За януари и февруари" / "От юли до октомври" - рамка, а не бройка. */
    static String months(YearMonth first, YearMonth last) {
        // The first month drops its year only when both months are in the same year. Adjacent
        // months read "for X and Y", and wider spans read "from X to Y", e.g. from December of one
        // year to March of the next.
        String start = first.getYear() == last.getYear() ? MONTHS.get(first.getMonthValue() - 1) : month(first);
        return first.plusMonths(1).equals(last)
                ? "За " + start + " и " + month(last)
                : "От " + start + " до " + month(last);
    }

    /** Периодичен запис: не е чакащ, а видът липсва или започва с „периоди“. */
    private static boolean periodic(JournalEntryResponse e) {
        // Pending entries are unfinished, so they never count as a held training.
        if (e.pending()) {
            return false;
        }
        String kind = value(e, "kind");
        // A missing or blank kind counts as periodic; otherwise the trimmed, lower-cased kind must
        // start with the periodic prefix.
        return kind == null || kind.isBlank() || kind.trim().toLowerCase(BG).startsWith("периоди");
    }

    /** Цикъл на обучението в месеци от отговорите, 1-12; иначе {@value #TRAINING_MONTHS}. */
    static int trainingMonths(JsonNode answers) {
        // Textual numbers, fractions, zero, negatives and values beyond int fall back to the
        // default, and values above 12 are capped. Example: 18 gives 12, and "6" as text gives 1.
        JsonNode n = answers == null ? null : answers.get("trainingPeriodMonths");
        return n != null && n.isIntegralNumber() && n.canConvertToInt() && n.asInt() >= 1
                ? Math.min(n.asInt(), MAX_MONTHS) : TRAINING_MONTHS;
    }

    /**
     * Колко дни назад да се четат записите: поне {@value #LONG_DAYS} и достатъчно
     * за най-дългия цикъл на обучение или ДДД с месец отгоре.
     */
    static int longDays(JsonNode answers) {
        // The longest of the training cycle and the recognised pest cycle, plus one month of 31
        // days and 8 days, but never under LONG_DAYS. Example: a 12-month cycle gives 13 * 31 + 8
        // = 411 days, and the default gives 400.
        Integer pest = pestMonths(text(answers, "pestFrequency"));
        int months = Math.max(trainingMonths(answers), pest == null ? 0 : pest);
        return Math.max(LONG_DAYS, (months + 1) * 31 + 8);
    }

    /**
     * Needs a cleaning journal and at least one cold unit. It looks back one calendar month;
     * minusMonths clamps to the month's last valid day, so the 31st falls back to the 30th or
     * earlier.
     */
    private static void fridgeDisinfection(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        List<JournalResponse> journals = c.ofKind(JournalKind.CLEANING);
        int units = coldUnitCount(c);
        if (journals.isEmpty() || units == 0) {
            return;
        }
        LocalDate today = c.today();
        LocalDate from = today.minusMonths(1);
        if (!c.wholePeriod(journals, from)) {
            return;
        }
        // Pending entries are excluded, and a disinfection is recognised only from the wording of
        // the entry's values and note.
        List<JournalEntryResponse> disinfections = c.entries(journals).stream()
                .filter(e -> !e.pending() && fridgeDisinfection(e)).toList();
        if (disinfections.stream().anyMatch(e -> within(e.entryDate(), from, today))) {
            return;
        }
        JournalResponse j = journals.get(0);
        LocalDate latest = disinfections.stream().map(JournalEntryResponse::entryDate)
                .max(Comparator.naturalOrder()).orElse(null);
        // The unit count is shown in the title so the user sees how many units the monthly
        // disinfection covers.
        String title = "От " + DAY.format(from) + " няма запис за дезинфекция на хладилните съоръжения ("
                + count(units, "съоръжение", "съоръжения") + ") в „" + j.name() + "“."
                + (latest == null ? "" : " Последната е от " + DAY.format(latest) + ".");
        String why = "ПП 10 (§ 3.1.4) предвижда почистване на хладилните съоръжения ежеседмично и дезинфекция един път на месец или при нужда. Дезинфекцията се записва в „Дневници“ → „" + j.name() + "“" + fridgeAdvice(j) + ".";
        rows.add(row("INFO", FRIDGE_DISINFECTION_MONTHLY, title, why, j));
    }

    /** Как да се запише дезинфекцията в дневника за почистване според неговите избори. */
    static String fridgeAdvice(JournalResponse j) {
        // Chooses one of three hints. A dedicated monthly choice wins. Otherwise it names the
        // cold-area choices, whether matched literally or mapped to the fridge group by
        // CLEANING_V20_GROUPS, plus a disinfecting method or a note. Without cold choices it
        // describes the entry in words.
        List<String> areas = choices(j, "area");
        if (areas.stream().anyMatch(a -> a.trim().equalsIgnoreCase(FRIDGES_MONTHLY))) {
            return " с избор „Хладилни съоръжения - дезинфекция (месечно)“";
        }
        List<String> cold = areas.stream()
                .filter(a -> a.trim().equalsIgnoreCase(FRIDGES)
                        || FRIDGES.equals(HaccpJournalPlan.CLEANING_V20_GROUPS.get(a.trim())))
                .map(String::trim).toList();
        // Picks the first method choice that mentions disinfection; without one the user is told
        // to write it in the note instead.
        String method = choices(j, "method").stream()
                .filter(m -> m.toLowerCase(BG).contains("дезинфекц"))
                .findFirst().map(String::trim).orElse(null);
        String how = method == null ? " и „дезинфекция“ в бележката"
                : " и начин „" + method + "“";
        if (!cold.isEmpty()) {
            return " с избор " + String.join(" или ", cold.stream().map(a -> "„" + a + "“").toList()) + how;
        }
        return " - почистените хладилни съоръжения" + how;
    }

    /**
     * Uses only the first field with this key that has choices; null choices are dropped, and a
     * journal without fields gives an empty list.
     */
    private static List<String> choices(JournalResponse j, String key) {
        if (j.fields() == null) {
            return List.of();
        }
        return j.fields().stream()
                .filter(f -> key.equals(f.key()) && f.choices() != null)
                .findFirst()
                .map(f -> f.choices().stream().filter(Objects::nonNull).toList())
                .orElse(List.of());
    }

    /** Запис, в чиито стойности или бележка се срещат и „хладилн“, и „дезинфекц“. */
    static boolean fridgeDisinfection(JournalEntryResponse e) {
        // Both stems may come from different texts, for example the area value naming fridges and
        // the note naming the disinfection. The items list is not searched.
        boolean cold = false;
        boolean disinfected = false;
        List<String> texts = new ArrayList<>(values(e));
        if (e.note() != null) {
            texts.add(e.note());
        }
        for (String v : texts) {
            String t = v.toLowerCase(BG);
            cold |= t.contains("хладилн");
            disinfected |= t.contains("дезинфекц");
        }
        return cold && disinfected;
    }

    /**
     * Брой хладилни съоръжения: различните единици в активните температурни дневници,
     * а ако няма такива - съоръженията от плана.
     */
    private static int coldUnitCount(Context c) {
        // Units are keyed by journal id and normalised name, so a name repeated inside one journal
        // counts once, while the same name in two journals counts twice. All active temperature
        // journals are scanned, needed or not.
        Set<String> seen = new HashSet<>();
        for (JournalResponse j : c.in().journals()) {
            if (j.active() && j.kind() == JournalKind.TEMPERATURE && j.units() != null) {
                j.units().forEach(u -> seen.add(j.id() + "|" + HaccpIds.nameKey(u.name())));
            }
        }
        // Falls back to the plan's cold units only when no active temperature journal lists any
        // unit.
        return seen.isEmpty() ? c.in().coldUnits().size() : seen.size();
    }

    /**
     * Finds the latest non-future pest-control entry and its due date. If the entry has a
     * next-treatment date, that date is the due date. Otherwise the due date is the entry date
     * plus the contracted frequency in months. Without any entry, the whole frequency period is
     * checked. A due date before plan approval is re-based on the approval date, so the cycle
     * restarts when the system was approved.
     */
    private static void pestNext(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        List<JournalResponse> journals = c.ofKind(JournalKind.PEST_CONTROL);
        if (journals.isEmpty()) {
            return;
        }
        LocalDate today = c.today();
        // Записи с бъдеща дата не се броят.
        JournalEntryResponse last = c.entries(journals).stream()
                .filter(e -> !e.entryDate().isAfter(today))
                .max(Comparator.comparing(JournalEntryResponse::entryDate)
                        .thenComparing(e -> e.completedAt() == null ? Instant.EPOCH : e.completedAt()))
                .orElse(null);
        // Names the journal that holds the latest entry, or the first needed journal when there is
        // none.
        JournalResponse j = journal(journals, last);
        String frequencyText = text(c.in().answers(), "pestFrequency");
        Integer months = pestMonths(frequencyText);
        String company = text(c.in().answers(), "pestCompany");
        String call = company == null ? "" : " или се обади на фирмата („" + company + "“)";
        String why = "ПП 08 предвижда ДДД обработки от лицензирана фирма на определен срок" + (frequencyText == null ? "" : " (по договора - " + frequencyText + ")") + "; всяка се записва с протокола на фирмата. Запиши направената обработка в „Дневници“ → „" + j.name() + "“" + call + ".";

        LocalDate approved = c.in().approvedOn();
        if (last != null) {
            LocalDate next = nextDate(j, last);
            if (next != null) {
                // Without a recognised frequency the re-based deadline is unknown, so no row is
                // made in this case.
                if (approved != null && next.isBefore(approved)) {
                    // Срокът е преди утвърждаването - цикълът се брои от утвърждаването.
                    if (months != null && today.isAfter(approved.plusMonths(months))) {
                        rows.add(row("WARNING", PEST_NEXT_OVERDUE,
                                "Следващата ДДД обработка беше за " + DAY.format(next)
                                        + " - от утвърждаването на системата (" + DAY.format(approved)
                                        + ") в „" + j.name() + "“ няма запис, а по договора („" + frequencyText
                                        + "“) е трябвало да има до " + DAY.format(approved.plusMonths(months)) + ".",
                                why, j));
                    }
                    return;
                }
                // Overdue only from the day after the next date, so the due day itself is still
                // allowed.
                if (today.isAfter(next)) {
                    rows.add(row("WARNING", PEST_NEXT_OVERDUE,
                            "Следващата ДДД обработка беше за " + DAY.format(next)
                                    + " - след записа от " + DAY.format(last.entryDate()) + " в „"
                                    + j.name() + "“ няма нов.", why, j));
                }
                return;
            }
            // Без дата за следваща обработка срокът идва от честотата по договора.
            LocalDate due = months == null ? null : last.entryDate().plusMonths(months);
            // due is non-null only when months is, so approved.plusMonths(months) cannot unbox a
            // null here.
            if (due != null && approved != null && due.isBefore(approved)) {
                if (today.isAfter(approved.plusMonths(months))) {
                    rows.add(row("WARNING", PEST_NEXT_OVERDUE,
                            "Последната ДДД обработка в „" + j.name() + "“ е от "
                                    + DAY.format(last.entryDate()) + " - от утвърждаването на системата ("
                                    + DAY.format(approved) + ") по договора („" + frequencyText
                                    + "“) е трябвало да има нова до " + DAY.format(approved.plusMonths(months)) + ".",
                            why, j));
                }
                return;
            }
            // With no next date and no recognised frequency, there is no deadline and nothing is
            // reported.
            if (months != null && today.isAfter(last.entryDate().plusMonths(months))) {
                rows.add(row("WARNING", PEST_NEXT_OVERDUE,
                        "Последната ДДД обработка в „" + j.name() + "“ е от " + DAY.format(last.entryDate())
                                + " - по договора („" + frequencyText + "“) следващата е била до "
                                + DAY.format(last.entryDate().plusMonths(months)) + ".", why, j));
            }
            return;
        }

        // With no entry at all, the window is one frequency period back from today, checked with
        // wholePeriod like the other checks.
        if (months == null) {
            // Без разпозната честота няма срок.
            return;
        }
        LocalDate from = today.minusMonths(months);
        if (!c.wholePeriod(journals, from)) {
            return;
        }
        rows.add(row("WARNING", PEST_NEXT_OVERDUE,
                "От " + DAY.format(from) + " няма запис за ДДД обработка в „" + j.name()
                        + "“ - по договора обработките са „" + frequencyText + "“.", why, j));
    }

    /**
     * Falls back to the first journal when the entry's journal is not in the list.
     */
    private static JournalResponse journal(List<JournalResponse> journals, JournalEntryResponse entry) {
        return entry == null ? journals.get(0)
                : journals.stream().filter(j -> j.id().equals(entry.journalId())).findFirst().orElse(journals.get(0));
    }

    /**
     * Датата на следващата обработка: полето "next", иначе поле-дата,
     * чийто етикет започва със "следващ".
     */
    static LocalDate nextDate(JournalResponse journal, JournalEntryResponse e) {
        // The "next" value wins. Otherwise date fields are tried in field order, by label prefix,
        // and the first parseable one is used; unparseable values are skipped.
        LocalDate next = date(value(e, "next"));
        if (next != null) {
            return next;
        }
        if (journal != null && journal.fields() != null) {
            for (FoodSafetyDtos.JournalField f : journal.fields()) {
                if (f.type() == FoodSafetyDtos.FieldType.DATE
                        && f.label() != null && f.label().toLowerCase(BG).startsWith("следващ")) {
                    next = date(value(e, f.key()));
                    if (next != null) {
                        return next;
                    }
                }
            }
        }
        return null;
    }

    // Честотата по договора е свободен текст.
    private static final Pattern EVERY_N_MONTHS =
            Pattern.compile("(?:на|всеки|през|веднъж\\s+на)\\s+(\\d{1,2})\\s+месец");
    private static final Pattern TIMES_A_YEAR =
            Pattern.compile("(\\d{1,2})\\s+пъти\\s+(?:годишно|в\\s+годината|на\\s+година)");
    private static final Pattern TIMES_A_MONTH =
            Pattern.compile("(\\d{1,2})\\s+пъти\\s+(?:месечно|в\\s+месеца|на\\s+месец)");

    /** Честотата по договора като брой месеци, или null, ако не се разпознава. */
    static Integer pestMonths(String text) {
        // Numeric phrases are tried first, then words. Two-, three- and six-monthly are tested
        // before plain monthly because those words contain the monthly stem. "Half-yearly" is
        // tested before yearly for the same reason.
        if (text == null || text.isBlank()) {
            return null;
        }
        // Runs of whitespace become one space, so phrases split by several spaces or line breaks
        // still match the literal substrings below.
        String t = text.trim().toLowerCase(BG).replaceAll("\\s+", " ");
        Matcher m = EVERY_N_MONTHS.matcher(t);
        if (m.find()) {
            int n = Integer.parseInt(m.group(1));
            // Example: "every 2 months" gives 2. Zero gives null, and 24 is capped to 12.
            return n >= 1 ? Math.min(n, MAX_MONTHS) : null;
        }
        m = TIMES_A_MONTH.matcher(t);
        if (m.find()) {
            // Няколко пъти месечно се брои за месечно.
            return Integer.parseInt(m.group(1)) >= 1 ? 1 : null;
        }
        m = TIMES_A_YEAR.matcher(t);
        if (m.find()) {
            int n = Integer.parseInt(m.group(1));
            // Само делителите на 12 дават цял брой месеци.
            return n >= 1 && n <= MAX_MONTHS && MAX_MONTHS % n == 0 ? MAX_MONTHS / n : null;
        }
        if (t.contains("двумесечно")) {
            return 2;
        }
        if (t.contains("тримесечн") || t.contains("тримесечие")) {
            return 3;
        }
        if (t.contains("шестмесечн") || t.contains("полугоди")) {
            return 6;
        }
        if (t.contains("месечно") || t.contains("всеки месец") || t.contains("на месец")
                || t.contains("ежемесечн")) {
            return 1;
        }
        if (t.contains("годишно") || t.contains("веднъж в годината")) {
            return MAX_MONTHS;
        }
        return null;
    }

    /**
     * Looks at the last 30 days inclusive, today minus 29 through today, clipped by countsFrom. A
     * closed batch with unmeasured later steps and a blank note is flagged as unmeasured. An open
     * batch whose last due step is more than a day and 30 minutes overdue is flagged as
     * unfinished.
     */
    private static void hotHold(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        LocalDateTime now = c.in().now();
        for (JournalResponse j : c.needed()) {
            // && binds tighter than ||, so a journal is skipped when partial entries are not
            // allowed or when it has a non-empty schedule.
            if (!HaccpJournalPlan.allowsPartial(j.id(), j.fields()) || j.schedule() != null && !j.schedule().isEmpty()) {
                // Само дневници с частични записи и без график.
                continue;
            }
            LocalDate from = c.countsFrom(j, c.today().minusDays(29));
            List<LocalDate> closed = new ArrayList<>();
            List<LocalDate> unfinished = new ArrayList<>();
            for (JournalEntryResponse e : c.entries(j)) {
                if (!within(e.entryDate(), from, c.today())) {
                    continue;
                }
                if (!e.pending()) {
                    // Затворена партида без по-късните измервания и без бележка.
                    if (!BatchEntries.unmeasuredSteps(e).isEmpty() && (e.note() == null || e.note().isBlank())) {
                        closed.add(e.entryDate());
                    }
                    continue;
                }
                // Отворена партида с дължими измервания, просрочена с повече от ден.
                if (!BatchEntries.owedSteps(e).isEmpty()) {
                    LocalDateTime due = lastDue(e);
                    // Example: a last step due at 14:00 becomes unfinished only after 14:30 on the
                    // next day. An open batch without steps is never flagged.
                    if (due != null && now.isAfter(due.plus(STEP_GRACE).plusDays(1))) {
                        unfinished.add(e.entryDate());
                    }
                }
            }
            // The hours value only fills the explanation text, with the singular word when it is
            // 1.
            int hours = c.facts().values().hotHoldMaxHours();
            String plan = "Планът (P/EHP ККТ 2Б, дневникът Ф3) предвижда при всяка партида измерване на температурата след приготвянето и отчитане на остатъка след "
                    + hours + (hours == 1 ? " час. " : " часа. ");
            if (!unfinished.isEmpty()) {
                rows.add(row("WARNING", HOT_HOLD_UNFINISHED,
                        "„" + j.name() + "“: " + count(unfinished.size(), "партида е недовършена", "партиди са недовършени")
                                + " повече от ден след срока на последното измерване (" + days(unfinished, true) + ").",
                        plan + "Недовършената партида в PDF-а на деня излиза „НЕ Е ДОВЪРШЕНО“ - довърши я или я приключи („Приключи партидата“, ако е продадена) от „Задачи“.", j));
            }
            if (!closed.isEmpty()) {
                rows.add(row("INFO", HOT_HOLD_UNMEASURED,
                        "„" + j.name() + "“: " + count(closed.size(), "партида е записана", "партиди са записани")
                                + " без по-късните измервания и без бележка защо (" + days(closed, true) + ").",
                        plan + "Такава партида в PDF-а на деня излиза „Без измерване“. Ако е продадена преди измерването, партидата се приключва с „Приключи партидата“ - тогава бележката казва какво не е измерено.", j));
            }
        }
    }

    /** Срокът на последното дължимо измерване. */
    private static LocalDateTime lastDue(JournalEntryResponse e) {
        // Takes the last step in list order as the final due time; an empty list yields null and
        // the batch is not flagged.
        List<FoodSafetyDtos.LaterStepDue> steps = e.steps();
        return steps.isEmpty() ? null : steps.get(steps.size() - 1).dueAt();
    }

    /**
     * For each needed journal, counts in how many entries of the last 30 days each item key was
     * flagged as a deviation. It keeps keys seen in at least REPEATED_MIN entries. Example: a key
     * flagged in 4 entries, twice inside one of them, counts 4.
     */
    private static void repeatedDeviations(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        boolean plan = c.facts().plan();
        for (JournalResponse j : c.needed()) {
            LocalDate from = c.countsFrom(j, c.today().minusDays(29));
            Map<String, Integer> counts = new LinkedHashMap<>();
            Map<String, String> labels = new HashMap<>();
            // По дата, за да се пази редът на първата поява.
            List<JournalEntryResponse> entries = new ArrayList<>(c.entries(j));
            entries.sort(Comparator.comparing(JournalEntryResponse::entryDate));
            for (JournalEntryResponse e : entries) {
                if (!within(e.entryDate(), from, c.today()) || e.items() == null) {
                    continue;
                }
                // Всяка точка се брои веднъж на запис.
                Set<String> once = new HashSet<>();
                for (FoodSafetyDtos.EntryValue v : e.items()) {
                    if (v != null && v.deviation() && v.key() != null && once.add(v.key())) {
                        counts.merge(v.key(), 1, Integer::sum);
                        // The label from the latest entry wins, and a blank label falls back to
                        // the key.
                        labels.put(v.key(), v.label() == null || v.label().isBlank() ? v.key() : v.label().trim());
                    }
                }
            }
            // The sort is stable, so keys with equal counts keep the order of their first
            // appearance by date.
            List<Map.Entry<String, Integer>> repeated = counts.entrySet().stream()
                    .filter(x -> x.getValue() >= REPEATED_MIN)
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .toList();
            if (repeated.isEmpty()) {
                continue;
            }
            List<String> named = repeated.stream()
                    .map(x -> "„" + labels.get(x.getKey()) + "“ - " + x.getValue() + " пъти").toList();
            String title = "Повтарящи се отклонения в „" + j.name() + "“ за последните "
                    + WINDOW_DAYS + " дни: " + String.join(", ", named) + ".";
            // The wording depends on whether the facts say a written plan exists.
            String why = (plan
                    ? "Планът за проверка (P/PLN, „Преглед на регистрацията на мониторинга и на корективните действия“) предвижда преглед, когато една точка излиза извън границите отново и отново"
                    : "Системата предвижда преглед на записите и на коригиращите действия, когато една точка излиза извън границите отново и отново")
                    + " - причината не е отстранена. Провери точката, границите и коригиращото действие в „Дневници“ → „"
                    + j.name() + "“.";
            rows.add(row("INFO", REPEATED_DEVIATIONS, title, why, j));
        }
    }

    /**
     * For each scheduled journal, counts schedule slots with no entry at that time. It looks at
     * every day from 30 days back up to yesterday, because today's later slots may still be
     * filled. Any entry with a scheduled time counts as filled, pending or not.
     */
    private static void missedChecks(List<HaccpDtos.JournalCheckRow> rows, Context c) {
        LocalDate today = c.today();
        for (JournalResponse j : c.needed()) {
            if (j.schedule() == null || j.schedule().isEmpty()) {
                // Без график няма пропуснати часове.
                continue;
            }
            LocalDate from = c.countsFrom(j, today.minusDays(WINDOW_DAYS));
            // Попълнените часове от графика по дни.
            Map<LocalDate, Set<LocalTime>> filled = new HashMap<>();
            for (JournalEntryResponse e : c.entries(j)) {
                if (e.scheduledTime() != null) {
                    filled.computeIfAbsent(e.entryDate(), d -> new HashSet<>()).add(e.scheduledTime());
                }
            }
            LocalDateTime on = onSinceTime(j);
            int missed = 0;
            List<LocalDate> days = new ArrayList<>();
            for (LocalDate d = from; d.isBefore(today); d = d.plusDays(1)) {
                // A day archived with zero misses is trusted and skipped. A missing or non-zero
                // archive count is recomputed from the entries.
                Integer archived = c.in().missedByDay().get(d);
                if (archived != null && archived == 0) {
                    // Архивът на деня е без пропуски.
                    continue;
                }
                int ofDay = 0;
                for (FoodSafetyDtos.JournalScheduleDto s : j.schedule()) {
                    if (s.time() == null || !applies(s, d)) {
                        continue;
                    }
                    // Часовете преди пускането на дневника в същия ден не се броят.
                    if (on != null && on.toLocalDate().equals(d)
                            && s.time().isBefore(on.toLocalTime().withSecond(0).withNano(0))) {
                        continue;
                    }
                    if (!filled.getOrDefault(d, Set.of()).contains(s.time())) {
                        ofDay++;
                    }
                }
                // A day enters the list only when it has at least one missing slot, while missed
                // sums every slot.
                if (ofDay > 0) {
                    missed += ofDay;
                    days.add(d);
                }
            }
            if (missed == 0) {
                continue;
            }
            String title = "„" + j.name() + "“: " + count(missed, "пропусната проверка", "пропуснати проверки")
                    + " за последните " + WINDOW_DAYS + " дни (" + days(days, false) + ").";
            String why = "Графикът на дневника е част от системата - в архива на деня пропуснатата проверка излиза като „НЕ Е ПОПЪЛНЕНО“"
                    + (c.facts().plan() ? " (P/PLN: проверка дали процесите се изпълняват в рамките на установените критични граници)" : "")
                    + ". Ако часовете не отговарят на работата на обекта, се променят в „Дневници“ → „" + j.name() + "“.";
            rows.add(row("INFO", MISSED_CHECKS, title, why, j));
        }
    }

    /** Важи ли часът от графика за този ден от седмицата. */
    private static boolean applies(FoodSafetyDtos.JournalScheduleDto s, LocalDate d) {
        // A slot with no weekdays applies every day.
        return s.days() == null || s.days().isEmpty() || s.days().contains(d.getDayOfWeek());
    }

    /**
     * Every row of this class carries the source "RECORDS", and a null journal leaves the id and
     * name empty.
     */
    private static HaccpDtos.JournalCheckRow row(String level, String code, String title, String why, JournalResponse j) {
        return new HaccpDtos.JournalCheckRow(code, level, title, why,
                j == null ? null : j.id(), j == null ? null : j.name(), null, false, null, "RECORDS");
    }

    /**
     * The start date in Sofia, or null when the journal has no start time.
     */
    private static LocalDate onSince(JournalResponse j) {
        LocalDateTime on = onSinceTime(j);
        return on == null ? null : on.toLocalDate();
    }

    /** Кога е пуснат дневникът, по часа в София. */
    private static LocalDateTime onSinceTime(JournalResponse j) {
        // activeSince is an instant; it is converted to Sofia local time so dates and minutes
        // match the schedule and entry dates.
        return j.activeSince() == null ? null : LocalDateTime.ofInstant(j.activeSince(), HaccpService.SOFIA);
    }

    /**
     * Both ends are inclusive, and a null date is never within.
     */
    private static boolean within(LocalDate d, LocalDate from, LocalDate to) {
        return d != null && !d.isBefore(from) && !d.isAfter(to);
    }

    /** Стойност по ключ: от values, иначе от items. */
    private static String value(JournalEntryResponse e, String key) {
        if (e.values() != null && e.values().get(key) != null) {
            return e.values().get(key);
        }
        if (e.items() != null) {
            for (FoodSafetyDtos.EntryValue v : e.items()) {
                if (v != null && key.equals(v.key())) {
                    return v.value();
                }
            }
        }
        return null;
    }

    /**
     * Only non-null values of the map, in its iteration order; items are not included.
     */
    private static List<String> values(JournalEntryResponse e) {
        List<String> out = new ArrayList<>();
        if (e.values() != null) {
            e.values().values().forEach(v -> {
                if (v != null) {
                    out.add(v);
                }
            });
        }
        return out;
    }

    /** Ред за случая, в който проверката по записите не успее. */
    static HaccpDtos.JournalCheckRow failed() {
        // Level INFO without a journal, with the same source as the other rows.
        return new HaccpDtos.JournalCheckRow(RECORDS_FAILED, "INFO",
                "Проверката по записите не можа да се изпълни - опитай пак.",
                "Проверката на настройките на дневниците е направена; тази по записите се опитва отново след час или с „Провери отново“.",
                null, null, null, false, null, "RECORDS");
    }

    /**
     * ISO yyyy-MM-dd is tried first, then d.M.yyyy, which also takes one-digit days and months;
     * blank or unparseable text gives null.
     */
    static LocalDate date(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim();
        try {
            return LocalDate.parse(t);
        } catch (DateTimeParseException ignored) {
            // Иначе като d.M.yyyy.
        }
        try {
            return LocalDate.parse(t, BG_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Only non-blank text nodes are read, so a number stored under the key yields null.
     */
    private static String text(JsonNode answers, String key) {
        JsonNode n = answers == null ? null : answers.get(key);
        return n != null && n.isTextual() && !n.asText().isBlank() ? n.asText().trim() : null;
    }

    /** Името на месеца и годината. */
    static String month(YearMonth m) {
        // Month name plus year, e.g. "март 2024" style, used in training titles.
        return MONTHS.get(m.getMonthValue() - 1) + " " + m.getYear();
    }

    /**
     * Only 1 takes the singular form; 0 and larger counts take the plural.
     */
    private static String count(int n, String one, String many) {
        return n + " " + (n == 1 ? one : many);
    }

    /** Различните дни, до {@value #DAYS_NAMED} изредени, а останалите като "и още N дни". */
    private static String days(List<LocalDate> days, boolean newestFirst) {
        // Duplicates are removed and dates ordered. Example: 8 distinct days name 6 of them and
        // end with "and 2 more days". hotHold lists newest first, missedChecks oldest first.
        TreeSet<LocalDate> distinct = new TreeSet<>(days);
        List<LocalDate> ordered = new ArrayList<>(newestFirst ? distinct.descendingSet() : distinct);
        List<String> named = ordered.stream().limit(DAYS_NAMED).map(SHORT::format).toList();
        int rest = ordered.size() - named.size();
        return String.join(", ", named) + (rest > 0 ? " и още " + rest + (rest == 1 ? " ден" : " дни") : "");
    }

    /**
     * Full dates in titles, day and month in day lists, and BG_DATE only for parsing.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final DateTimeFormatter SHORT = DateTimeFormatter.ofPattern("dd.MM");
    private static final DateTimeFormatter BG_DATE = DateTimeFormatter.ofPattern("d.M.yyyy");

    /**
     * Indexed by month value minus one.
     */
    private static final List<String> MONTHS = List.of("януари", "февруари", "март", "април", "май",
            "юни", "юли", "август", "септември", "октомври", "ноември", "декември");
}
