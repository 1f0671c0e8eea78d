package bg.market.sales.haccp;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class HaccpJournalCheck {

    /**
     * One suggested correction. Carries just enough to apply it:
     * for "LIMITS" the unit name in {@code key} and the range to set.
     */
    record FixAction(String kind, UUID journalId, String key,
                     BigDecimal min, BigDecimal max,
                     List<FoodSafetyDtos.JournalField> fields) {
        FixAction {
            // Null fields become an empty list, and the list is copied, so a FixAction never holds
            // null here and later changes to the caller's list do not reach it.
            fields = fields == null ? List.of() : List.copyOf(fields);
        }
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            // Shortcut for actions that carry no fields, such as ACTIVATE, ON_DEMAND and LIMITS.
            this(kind, journalId, key, min, max, List.of());
        }
    }

    /**
     * One unit an active journal measures. {@code data} is the saved unit entry that
     * holds its purpose (may be null); {@code unit} carries the range the check reads.
     */
    record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {
        String purpose() { return data == null ? null : data.purpose(); }
        String label() { return JournalForms.unitLabel(unit.name()); }
    }

    /** Confirmation text for creating and switching on a journal from a template. */
    private static String templateConfirm(HaccpJournalPlan.Template t, HaccpJournalPlan.Facts facts) {
        String fields = String.join(", ",
                t.fields().stream().map(FoodSafetyDtos.JournalField::label).toList());
        String times = String.join(", ", t.times().stream().map(HaccpJournalCheck::hhmm).toList());
        // The times count as defaults only when the template follows working hours and opening or
        // closing is missing. The note then says hours were not entered if the text is null or
        // blank, and not recognised otherwise.
        boolean defaultHour = HaccpJournalPlan.byWorkingHours(t.key())
                && (facts.opening() == null || facts.closing() == null);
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
        // The task-list promise is added only when the journal is in tasks and has at least one
        // scheduled slot.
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
        for (JournalResponse j : active) {
            HaccpJournalPlan.Requirement r = HaccpJournalPlan.entryOf(j, facts);
            if (r == null) continue;
            // Event logs are recorded when something happens, so the only rule for them is that
            // on-demand entries are allowed. They skip the frequency checks below whether or not
            // that warning fires.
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
            // A requirement with no daily minimum has nothing to count.
            if (r.minPerDay() <= 0) continue;
            Map<DayOfWeek, Integer> perDay = checksPerDay(j.schedule());
            // All days at zero means no slot has a time. Waste journals get their own code and
            // text, and neither this row nor the general one offers an automatic fix.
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
            // Days with zero checks are not flagged. Only days that have some checks but fewer
            // than the minimum count, so a journal scheduled on Mondays only is not reported for
            // the other days.
            List<DayOfWeek> fewer = perDay.entrySet().stream()
                    .filter(e -> e.getValue() > 0 && e.getValue() < r.minPerDay())
                    .map(Map.Entry::getKey).toList();
            if (fewer.isEmpty()) continue;
            long daysWithChecks = perDay.values().stream().filter(c -> c > 0).count();
            Set<Integer> counts = new HashSet<>();
            fewer.forEach(d -> counts.add(perDay.get(d)));
            // Use the short title when every scheduled day is short by the same count. For
            // example, with one check on each of 7 days and a minimum of 2, the title says it is
            // filled once a day and 2 are needed. Otherwise the short days are listed.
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
        Map<DayOfWeek, Integer> perDay = new EnumMap<>(DayOfWeek.class);
        // Every weekday starts at 0, so days without slots still appear in the map.
        for (DayOfWeek d : DayOfWeek.values()) perDay.put(d, 0);
        for (FoodSafetyDtos.JournalScheduleDto slot : schedule == null ? List.<FoodSafetyDtos.JournalScheduleDto>of() : schedule) {
            // Slots without a time are ignored. Null entries and a null schedule are also allowed.
            if (slot == null || slot.time() == null) continue;
            // A null or empty day list means the slot runs every day.
            List<DayOfWeek> days = slot.days() == null || slot.days().isEmpty()
                    ? List.of(DayOfWeek.values()) : slot.days();
            // Duplicates inside one slot count once, but separate slots add up. For example, 08:00
            // on Monday listed twice plus 14:00 every day gives Monday 2 and every other day 1.
            for (DayOfWeek d : new LinkedHashSet<>(days)) perDay.merge(d, 1, Integer::sum);
        }
        return perDay;
    }

    // ---- point limits -------------------------------------------------------

    private static void pointLimits(Rows out, List<Point> points) {
        List<Point> noPurpose = new ArrayList<>();
        for (Point p : points) {
            BigDecimal min = p.unit().minValue(), max = p.unit().maxValue();
            JournalResponse j = p.journal();
            String purpose = p.purpose();
            // Points without a purpose cannot be checked against a rule. They always go into one
            // summary warning, and they get a serious row of their own only if both limits are
            // missing.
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
            HaccpJournalPlan.Purpose rule = HaccpJournalPlan.purpose(purpose);
            // An unknown purpose, or limits the rule accepts, produce no row.
            if (rule == null || rule.accepts(min, max)) continue;

            String now = min == null && max == null ? "няма граници"
                    : "границите са " + limits(min, max);
            String fixed = limits(rule.fixMin(), rule.fixMax());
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
        // A single combined row is added for all points without a purpose, with no journal id
        // attached.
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

}
