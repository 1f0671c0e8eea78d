package bg.market.sales.service;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalEntryValue;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.haccp.HaccpJournalPlan;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Batch entries: the readings already written, the later steps that fall due,
 * their due times, the start day of a back-dated batch and the pending row's
 * headline.
 *
 * <p>Pure logic - no repository.
 */
public final class BatchEntries {

    /** "22ч45", "22:45", "22.45" and the like. */
    private static final Pattern CLOCK = Pattern
            .compile("^\\s*(\\d{1,2})\\s*[:.,\\s\u0447h]\\s*(\\d{2})\\s*(\u0447\\.?)?\\s*$");
    /** Displays the HH:mm of a clock value. */
    private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
    /** "2245" - digits typed without a separator, read as a clock face. */
    private static final Pattern CLOCK_DIGITS = Pattern
            .compile("^\\s*(\\d{1,2})(\\d{2})\\s*$");
    private BatchEntries() {}

    /**
     * The readings as written: the non-blank values the row already held, in
     * their prior order, with this call's readings filling the keys still
     * missing. Labels are remembered, else taken from the form. The result
     * follows the form's order and carries a deviation if any value has one.
     */
    static JournalForms.Checked asWritten(List<FoodSafetyDtos.JournalField> form,
                                          List<JournalEntryValue> earlier,
                                          JournalForms.Checked fresh) {
        // Earlier non-blank values win over this call's readings for the same key, and keep their
        // prior order. Blank earlier values are skipped, so a fresh reading can fill them.
        Map<String, JournalForms.CheckedValue> byKey = new LinkedHashMap<>();
        for (JournalEntryValue row : earlier) {
            if (row.getValue() == null || row.getValue().isBlank()) continue;
            // The display text uses the stored label, else the form field's label for that key,
            // else the key itself.
            String label = row.getLabel() != null ? row.getLabel()
                    : form.stream().filter(f -> f.key().equals(row.getUnitName()))
                    .map(FoodSafetyDtos.JournalField::label).findFirst().orElse(row.getUnitName());
            byKey.put(row.getUnitName(), new JournalForms.CheckedValue(row.getUnitName(), row.getLabel(),
                    row.getValue(), row.isDeviation(), label + ": " + row.getValue()));
        }
        // Fresh readings only fill keys that no earlier non-blank value holds.
        fresh.values().forEach(v -> byKey.putIfAbsent(v.key(), v));
        // Values come out in form order, and keys that are not in the form are dropped. The
        // deviation flag below still reads every key, so a deviating value outside the form marks
        // the result.
        List<JournalForms.CheckedValue> values = form.stream()
                .map(f -> byKey.get(f.key())).filter(Objects::nonNull).toList();
        return new JournalForms.Checked(values, byKey.values().stream().anyMatch(JournalForms.CheckedValue::deviation));
    }

    /**
     * The later steps of the HACCP plan for a journal without schedule times,
     * once the row's first step has a start value; none otherwise.
     */
    static List<HaccpJournalPlan.LaterStep> stepsOf(Journal journal,
                                                    List<FoodSafetyDtos.JournalField> form,
                                                    Map<String, String> values,
                                                    int hours) {
        // A null journal gets no steps, and so does a journal with schedule times.
        if (journal == null || !journal.getScheduleTimes().isEmpty()) return List.of();
        List<HaccpJournalPlan.LaterStep> steps = HaccpJournalPlan.laterSteps(journal.getId(), form, hours);
        // Steps appear only once the first step's start field holds a non-blank value. A null
        // values map counts as blank.
        if (steps.isEmpty() || blank(values == null ? null : values.get(steps.get(0).startField()))) return List.of();
        return steps;
    }

    /**
     * Each step with its due time (from the row's start, else the moment of
     * saving), whether it is open yet, whether it is due and whether the row
     * already carries its value.
     */
    static List<FoodSafetyDtos.LaterStepDue> dues(List<HaccpJournalPlan.LaterStep> steps,
                                                  List<FoodSafetyDtos.JournalField> form,
                                                  LocalDate entryDate,
                                                  Map<String, String> values,
                                                  Instant savedAt,
                                                  LocalDateTime now,
                                                  Duration early) {
        List<FoodSafetyDtos.LaterStepDue> dues = new ArrayList<>();
        for (HaccpJournalPlan.LaterStep step : steps) {
            // A step whose due time is unknown (null) is treated as both open and due.
            LocalDateTime due = dueAt(entryDate, values, step, savedAt);
            String label = form.stream().filter(f -> f.key().equals(step.key()))
                    .map(FoodSafetyDtos.JournalField::label).findFirst().orElse(step.title());
            // Open from the due time minus early, due from the due time itself. For example, due
            // 14:00 with early 30 minutes is open from 13:30. Done means the row holds a non-blank
            // value for the step.
            dues.add(new FoodSafetyDtos.LaterStepDue(step.key(), label, step.title(), due,
                    due == null || !now.isBefore(due.minus(early)),
                    due == null || !now.isBefore(due),
                    !blank(values == null ? null : values.get(step.key()))));
        }
        return dues;
    }

    /**
     * The day a batch prepared at the given clock time belongs to. A time not
     * more than a quarter hour ahead of now is today's. A time further ahead
     * is read as yesterday's while the batch could still be cooking (its hours
     * plus one); otherwise the time is refused.
     */
    static LocalDate startDay(LocalTime prepared, LocalDateTime now, int hours) {
        // Example with now at 10:00: prepared 10:10 is within 15 minutes, so it is today's.
        // Prepared 22:45 with hours 12 would end at 11:45, plus the extra hour, which is not
        // before now, so it is yesterday's. With hours 8 the end is 07:45, so the time is refused.
        LocalDateTime today = now.toLocalDate().atTime(prepared);
        if (!today.isAfter(now.plusMinutes(15))) return now.toLocalDate();
        LocalDateTime yesterday = today.minusDays(1);
        // Hours below 1 count as 1.
        if (!yesterday.plusHours(Math.max(1, hours)).plusHours(1).isBefore(now)) return yesterday.toLocalDate();
        throw new IllegalArgumentException("Часът на приготвяне " + HH_MM.format(prepared)
                + " още не е настъпил - провери го.");
    }

    /** Labels of the steps a pending entry still owes. */
    public static List<String> owedSteps(JournalEntryResponse entry) {
        // A null entry gives no labels. Pending and finished entries split the same "not done"
        // list between this method and the next.
        return entry != null && entry.pending() ? emptySteps(entry) : List.of();
    }

    /** Labels of the steps a finished entry never got a value for. */
    public static List<String> unmeasuredSteps(JournalEntryResponse entry) {
        return entry != null && !entry.pending() ? emptySteps(entry) : List.of();
    }

    /** Titles of the steps a pending entry still owes. */
    public static List<String> owedTitles(JournalEntryResponse entry) {
        return entry != null && entry.pending() ? emptyStepTitles(entry) : List.of();
    }

    private static List<String> emptySteps(JournalEntryResponse entry) {
        return entry.steps().stream().filter(s -> !s.done()).map(FoodSafetyDtos.LaterStepDue::label).toList();
    }

    private static List<String> emptyStepTitles(JournalEntryResponse entry) {
        return entry.steps().stream().filter(s -> !s.done()).map(FoodSafetyDtos.LaterStepDue::title).toList();
    }

    /** The first step the row has no value for, or null when all are filled. */
    static HaccpJournalPlan.LaterStep nextStep(List<HaccpJournalPlan.LaterStep> steps,
                                               Map<String, String> values) {
        for (HaccpJournalPlan.LaterStep step : steps) {
            // This returns the first step in list order, not the earliest one due.
            if (blank(values == null ? null : values.get(step.key()))) return step;
        }
        return null;
    }

    /** True while the row still has a step awaiting a value. */
    static boolean owesAStep(List<HaccpJournalPlan.LaterStep> steps, Map<String, String> values) {
        return nextStep(steps, values) != null;
    }

    /** The pending row's headline: the batch, its item and the step it awaits. */
    static String title(Map<String, String> values, String next) {
        // Example: batch " 12 ", item "Soup", next "Cooling" gives "Партида 12 · Soup · Cooling".
        // A blank batch leaves the bare word.
        List<String> parts = new ArrayList<>();
        String batch = values == null ? null : values.get("batch");
        parts.add(blank(batch) ? "Партида" : "Партида " + batch.trim());
        String item = values == null ? null : values.get("item");
        if (!blank(item)) parts.add(item.trim());
        if (next != null) parts.add(next);
        return String.join(" · ", parts);
    }

    /**
     * When a step comes due - the start value in the values wins, else the
     * moment the row was saved; null when neither is known.
     */
    static LocalDateTime dueAt(LocalDate entryDate, Map<String, String> values,
                               HaccpJournalPlan.LaterStep step, Instant savedAt) {
        // An unparseable start value falls back to the save moment, as if no value had been given.
        LocalTime start = startOf(values == null ? null : values.get(step.startField()));
        LocalDateTime from;
        if (start != null) {
            // A missing entry date means today in the SOFIA zone. The hours may cross midnight: a
            // start of 22:45 plus 2 hours is due at 00:45 the next day.
            from = (entryDate == null ? LocalDate.now(JournalService.SOFIA) : entryDate).atTime(start);
        } else if (savedAt != null) {
            // The save instant is read as local time in the SOFIA zone.
            from = LocalDateTime.ofInstant(savedAt, JournalService.SOFIA);
        } else {
            return null;
        }
        return from.plusHours(step.hours());
    }

    /**
     * Reads a prep-time entry: "22ч45", "22:45", "22.45", "2245". Any other
     * shape is no time at all.
     */
    static LocalTime startOf(String text) {
        if (blank(text)) return null;
        // CLOCK is tried first, so "22.45" and "22ч45" match it. Bare digits such as "945" or
        // "2245" match only CLOCK_DIGITS; five or more digits match neither.
        Matcher m = CLOCK.matcher(text);
        if (!m.matches()) {
            m = CLOCK_DIGITS.matcher(text);
            if (!m.matches()) return null;
        }
        int hour = Integer.parseInt(m.group(1));
        int minute = Integer.parseInt(m.group(2));
        // Out-of-range readings like "25:00" or "2260" give null instead of throwing.
        return (hour < 24 && minute < 60) ? LocalTime.of(hour, minute) : null;
    }

    private static boolean blank(String text) { return text == null || text.isBlank(); }
}
