package bg.market.sales.domain;

import bg.market.replication.KeptValues;
import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A time of day a journal prompts, repeating on chosen days of the week. Many
 * rows may belong to one {@link Journal}.
 */
@Replicated("journal_schedule_time")
@Entity
@Table(name = "journal_schedule_times")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalScheduleTime {
    /** Column width of {@link #daysOfWeek} — nullable, null meaning every day. */
    public static final int DAYS_LENGTH = 30;

    /** The three-letter codes of the weekdays. */
    private static final List<String> DAY_CODES = Arrays.stream(DayOfWeek.values())
            .map(d -> d.name().substring(0, 3)).toList();

    /**
     * No generated-value strategy is declared, so the id must be set before the row is persisted.
     */
    @Id
    private UUID id;

    /**
     * Every schedule time needs a journal. It is loaded lazily, only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "journal_id", nullable = false)
    private Journal journal;

    /** The time of day the journal prompts. */
    @Column(name = "check_time", nullable = false)
    private LocalTime checkTime;

    /**
     * The days this prompt repeats on, as comma-separated three-letter entries.
     * Entries that are not a weekday may be kept alongside. Null, a blank, or
     * only unrecognised entries all read as “every day”.
     */
    @Column(name = "days_of_week", length = DAYS_LENGTH)
    private String daysOfWeek;

    /**
     * Whether this prompt should fire on the given day.
     *
     * @param day the day to test
     * @return {@code true} when this time repeats on that day
     */
    public boolean appliesOn(DayOfWeek day) {
        // A null, blank or wholly unrecognised field reads as every day, so this is then true for
        // any day.
        return days().contains(day);
    }

    /**
     * The days this prompt is set to repeat on, as a set over {@link DayOfWeek}.
     * Unrecognised entries are ignored; a null or blank field reads as every day.
     */
    public Set<DayOfWeek> days() {
        // The field is parsed again on each call, so a change to daysOfWeek shows at once.
        return parseDays(daysOfWeek);
    }

    /**
     * Parses a stored {@link #daysOfWeek} value into the weekdays it repeats on.
     * Reading is lenient: each entry maps to its day by its first three letters,
     * an entry that is not a weekday is skipped, and a blank value
     * ({@code null}, empty) or an empty result reads as every day.
     */
    public static Set<DayOfWeek> parseDays(String stored) {
        if (stored == null || stored.isBlank()) return EnumSet.allOf(DayOfWeek.class);
        Set<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
        // Parts are not trimmed here; dayOf trims each one, so "MON, TUE" still reads as Monday
        // and Tuesday.
        for (String part : stored.split(",")) {
            DayOfWeek day = dayOf(part);
            if (day != null) result.add(day);
        }
        // A value holding only unrecognised entries, such as "XMAS", falls back to every day. No
        // stored value can mean "no day".
        return result.isEmpty() ? EnumSet.allOf(DayOfWeek.class) : result;
    }

    /**
     * Resolves one stored entry to its weekday, case-insensitively by its leading
     * three letters — so “mon” and a full “Monday” both read as Monday — or
     * {@code null} when the entry is not a weekday at all.
     */
    public static DayOfWeek dayOf(String word) {
        // A null entry becomes empty and so fails the length check. Locale.ROOT keeps upper-casing
        // independent of the default locale.
        String name = word == null ? "" : word.trim().toUpperCase(Locale.ROOT);
        // Only the first three letters count: "MO" matches nothing, while "Monday" and "MONX" both
        // read as Monday.
        if (name.length() < 3) return null;
        for (DayOfWeek day : DayOfWeek.values()) {
            // The seven three-letter prefixes are all different, so at most one day can match.
            if (day.name().startsWith(name.substring(0, 3))) return day;
        }
        return null;
    }

    /**
     * Formats a day set as comma-separated three-letter codes in week order;
     * {@code null} for no days or for every day.
     */
    public static String formatDays(Set<DayOfWeek> days) {
        // Both empty and full sets give null, which reads back as every day. An empty set
        // therefore round-trips to every day.
        if (days == null || days.isEmpty() || days.size() == DayOfWeek.values().length) return null;
        // The output follows week order from Monday: {FRIDAY, MONDAY} gives "MON,FRI".
        return Arrays.stream(DayOfWeek.values())
                .filter(days::contains)
                .map(d -> d.name().substring(0, 3))
                .collect(Collectors.joining(","));
    }

    /**
     * The stored entries that are not a weekday, without case-insensitive repeats.
     *
     * @param stored the stored entry
     * @return the unrecognised words
     */
    public static List<String> otherDays(String stored) {
        // Keyed by the upper-cased word, this keeps the first spelling and first-seen order:
        // "xmas,XMAS" gives ["xmas"].
        Map<String, String> out = new LinkedHashMap<>();
        for (String word : KeptValues.split(stored)) {
            // Only a weekday is understood — any other entry carries over whole.
            if (dayOf(word) == null) out.putIfAbsent(word.toUpperCase(Locale.ROOT), word);
        }
        // The returned list cannot be modified.
        return List.copyOf(out.values());
    }

    /**
     * Re-encodes the chosen days together with the unrecognised entries to keep.
     *
     * <p>When the stored value already holds these days and every kept entry,
     * {@code stored} is returned as is.
     *
     * @param stored the value this dialog opened over
     * @param days   the days chosen; none means every day
     * @param others the unrecognised entries to keep, as {@link #otherDays} held them
     * @return the value to store
     */
    public static String keptDays(String stored, Collection<DayOfWeek> days,
                                  Collection<String> others) {
        // No chosen days means every day, matching how a null field reads.
        Set<DayOfWeek> chosen = days == null || days.isEmpty()
                ? EnumSet.allOf(DayOfWeek.class) : EnumSet.copyOf(days);
        List<String> unknown = new ArrayList<>();
        // Each kept entry is split again, and parts that read as a weekday are dropped, so kept
        // entries never add days.
        for (String word : others == null ? List.<String>of() : others) {
            for (String part : KeptValues.split(word)) {
                if (dayOf(part) == null) unknown.add(part);
            }
        }
        Set<String> storedUnknown = new HashSet<>();
        otherDays(stored).forEach(w -> storedUnknown.add(w.toUpperCase(Locale.ROOT)));
        // A blank stored value is never returned as is. Stored unknown entries are compared
        // case-insensitively.
        if (stored != null && !stored.isBlank()
                && parseDays(stored).equals(chosen)
                && unknown.stream().allMatch(w -> storedUnknown.contains(w.toUpperCase(Locale.ROOT)))) {
            return stored;
        }
        // This gathers every day spelling the stored value uses, for example "Monday" as well as
        // "MON".
        Set<String> known = new HashSet<>(DAY_CODES);
        KeptValues.split(stored).stream().filter(w -> dayOf(w) != null).forEach(known::add);
        List<String> wanted = new ArrayList<>();
        // A full set with nothing unknown is the no-restriction default, and storing
        // it would spell out seven codes that read back as the same default.
        if (chosen.size() < DayOfWeek.values().length || !unknown.isEmpty()
                || !storedUnknown.isEmpty()) {
            // For example, {MON, WED} with kept ["xmas"] gives "MON,WED,xmas".
            Arrays.stream(DayOfWeek.values()).filter(chosen::contains)
                    .forEach(d -> wanted.add(d.name().substring(0, 3)));
        }
        // Unknown entries always follow the day codes.
        wanted.addAll(unknown);
        return KeptValues.codes(stored, String.join(",", wanted), known);
    }

}
