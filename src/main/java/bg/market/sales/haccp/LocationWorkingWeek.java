package bg.market.sales.haccp;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.DayOfWeek;
import java.time.Instant;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The working week of one location, overriding the market-wide one. One row
 * per location, absent when the location follows the market.
 */
@Replicated("location_working_week")
@Entity
@Table(name = "location_working_weeks")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class LocationWorkingWeek {

    /** The longest working hours text per day. */
    public static final int MAX_TEXT = 120;

    /** The location's id. */
    @Id
    private UUID id;

    /** The hours as typed for each day, null when not declared. */
    @Column(length = MAX_TEXT)
    private String monday;
    /**
     * Every day column shares MAX_TEXT, and WorkingWeeks.save checks that length before writing.
     */
    @Column(length = MAX_TEXT)
    private String tuesday;
    @Column(length = MAX_TEXT)
    private String wednesday;
    @Column(length = MAX_TEXT)
    private String thursday;
    @Column(length = MAX_TEXT)
    private String friday;
    @Column(length = MAX_TEXT)
    private String saturday;
    @Column(length = MAX_TEXT)
    private String sunday;

    /**
     * Declared non-null, so it must be set before every save.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by", length = 100)
    private String updatedBy;

    /** The seven typed hours, Monday first; undeclared days map to null. */
    public Map<DayOfWeek, String> days() {
        // An EnumMap iterates in DayOfWeek order and accepts null values, so all seven days are
        // present even when undeclared.
        Map<DayOfWeek, String> days = new EnumMap<>(DayOfWeek.class);
        days.put(DayOfWeek.MONDAY, monday);
        days.put(DayOfWeek.TUESDAY, tuesday);
        days.put(DayOfWeek.WEDNESDAY, wednesday);
        days.put(DayOfWeek.THURSDAY, thursday);
        days.put(DayOfWeek.FRIDAY, friday);
        days.put(DayOfWeek.SATURDAY, saturday);
        days.put(DayOfWeek.SUNDAY, sunday);
        return days;
    }

    /** Set the seven day columns from the map. */
    public void setDays(Map<DayOfWeek, String> days) {
        // A day missing from the map clears its column. The map itself must not be null.
        this.monday = days.get(DayOfWeek.MONDAY);
        this.tuesday = days.get(DayOfWeek.TUESDAY);
        this.wednesday = days.get(DayOfWeek.WEDNESDAY);
        this.thursday = days.get(DayOfWeek.THURSDAY);
        this.friday = days.get(DayOfWeek.FRIDAY);
        this.saturday = days.get(DayOfWeek.SATURDAY);
        this.sunday = days.get(DayOfWeek.SUNDAY);
    }
}
