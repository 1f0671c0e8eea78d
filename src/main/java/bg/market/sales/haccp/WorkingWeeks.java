package bg.market.sales.haccp;

import bg.market.replication.SentFields;

import java.time.DayOfWeek;
import java.time.Instant;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads, saves and removes the per-location working weeks, falling back to
 * the market's week from the HACCP profile.
 */
@Service
public class WorkingWeeks {

    private final HaccpService haccp;
    private final LocationWorkingWeekRepository own;

    public WorkingWeeks(HaccpService haccp, LocationWorkingWeekRepository own) {
        this.haccp = haccp;
        this.own = own;
    }

    /** The effective week: the place's own, or the market one. */
    public record Week(Map<DayOfWeek, WorkingHours.Day> days, boolean own) {
    }

    /** The week a location works by: its own, else the market's. */
    @Transactional(readOnly = true)
    public Week of(UUID location) {
        if (location != null) {
            LocationWorkingWeek row = own.findById(location).orElse(null);
            if (row != null) {
                // An own row replaces the whole market week. Days it leaves empty read as not
                // declared, not as the market's hours.
                return new Week(read(row.days()), true);
            }
        }
        // A null location always gets the market week.
        return new Week(WorkingHours.week(haccp.profile().answers()), false);
    }

    /** Every location's own week. */
    @Transactional(readOnly = true)
    public List<LocationWorkingWeek> own() {
        return own.findAll();
    }

    /** Save a place's week; an all-empty week removes it. */
    @Transactional
    public Week save(UUID location, Map<DayOfWeek, String> days, String by) {
        return save(location, days, by, null);
    }

    /** Save only when "days" is among the sent fields; otherwise the current week is returned. */
    @Transactional
    public Week save(UUID location, Map<DayOfWeek, String> days, String by, Set<String> sent) {
        if (!SentFields.sent(sent, "days")) {
            return of(location);
        }
        Map<DayOfWeek, String> typed = new EnumMap<>(DayOfWeek.class);
        for (DayOfWeek day : DayOfWeek.values()) {
            String text = days == null ? null : days.get(day);
            // Blank days become null, so a week of only blanks is treated as cleared.
            text = text == null || text.isBlank() ? null : text.strip();
            // Checked after stripping, so surrounding spaces do not count. Every day is checked
            // before any write, so one over-long day leaves the row untouched.
            if (text != null && text.length() > LocationWorkingWeek.MAX_TEXT) {
                throw new IllegalArgumentException("Работното време за един ден е най-много "
                        + LocationWorkingWeek.MAX_TEXT + " знака.");
            }
            typed.put(day, text);
        }
        // a cleared week falls back to the market's
        if (typed.values().stream().allMatch(Objects::isNull)) {
            return remove(location);
        }
        // Ids are not generated, so a new row takes the location id itself.
        LocationWorkingWeek row = own.findById(location)
                .orElseGet(() -> LocationWorkingWeek.builder().id(location).build());
        row.setDays(typed);
        row.setUpdatedAt(Instant.now());
        row.setUpdatedBy(by);
        own.save(row);
        // Returns the parsed input rather than re-reading the stored row.
        return new Week(read(typed), true);
    }

    /** Fold a place back to following the market. */
    @Transactional
    public Week remove(UUID location) {
        // A location with no own row is left as is and still gets the market week back.
        own.findById(location).ifPresent(own::delete);
        return new Week(WorkingHours.week(haccp.profile().answers()), false);
    }

    /** Reads each day's typed hours. */
    public static Map<DayOfWeek, WorkingHours.Day> read(Map<DayOfWeek, String> days) {
        Map<DayOfWeek, WorkingHours.Day> week = new EnumMap<>(DayOfWeek.class);
        for (DayOfWeek day : DayOfWeek.values()) {
            // A day missing from the map reads as not declared. The map itself must not be null.
            week.put(day, WorkingHours.read(days.get(day)));
        }
        return week;
    }
}
