/*
 * Serves working weeks as DTOs. The plain GET resolves a week through WorkingWeeks.of for an
 * optional location, /locations lists the rows from WorkingWeeks.own sorted by location id, and
 * the admin-only PUT and DELETE go through save and remove. Every answer is built by weekOf, which
 * always gives seven days in Monday-to-Sunday order with HH:mm times and a flag saying whether any
 * day is declared.
 */
package bg.market.sales.controller;

import bg.market.replication.KeepsUnsent;
import bg.market.replication.SentFields;
import bg.market.sales.dto.SalesDemandDtos;
import bg.market.sales.haccp.LocationWorkingWeek;
import bg.market.sales.haccp.WorkingHours;
import bg.market.sales.haccp.WorkingWeeks;
import bg.market.sales.security.AuthenticatedUser;

import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The working week: read for a location, and the per-location weeks this stack holds, with save and clear.
 *
 * Shape mirrors `WorkingWeeks.Week`.
 */
@RestController
@RequestMapping("/api/sales/working-week")
public class WorkingWeekController {

    /**
     * 24-hour clock with seconds dropped, so 08:30:45 is sent as "08:30".
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private final WorkingWeeks weeks;
    public WorkingWeekController(WorkingWeeks weeks) { this.weeks = weeks; }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    public SalesDemandDtos.WorkingWeek workingWeek(@RequestParam(value = "locationId", required = false) UUID locationId) {
        // locationId is optional; a missing parameter reaches WorkingWeeks.of as null.
        return weekOf(weeks.of(locationId));
    }

    @GetMapping("/locations")
    @PreAuthorize("isAuthenticated()")
    public List<SalesDemandDtos.LocationWeek> ownWeeks() {
        List<SalesDemandDtos.LocationWeek> own = new ArrayList<>();
        for (LocationWorkingWeek row : weeks.own()) {
            // Each stored row's days are parsed by WorkingWeeks.read and wrapped as a Week with
            // own set to true, and the row id becomes the reported locationId.
            own.add(new SalesDemandDtos.LocationWeek(row.getId(),
                    weekOf(new WorkingWeeks.Week(WorkingWeeks.read(row.days()), true)),
                    row.getUpdatedAt(), row.getUpdatedBy()));
        }
        // Sorts by the UUID's string form, not UUID.compareTo, which compares signed halves and
        // can order differently; this keeps the list order independent of the order own returns.
        own.sort(Comparator.comparing(w -> w.locationId().toString()));
        return own;
    }

    @PutMapping("/locations/{locationId}")
    @PreAuthorize("hasRole('ADMIN')")
    public SalesDemandDtos.WorkingWeek save(@PathVariable("locationId") UUID locationId,
                                            @KeepsUnsent @RequestBody SalesDemandDtos.WorkingWeekRequest request,
                                            @AuthenticationPrincipal AuthenticatedUser user) {
        // A missing body passes null days to save, and a missing principal passes a null author.
        return weekOf(weeks.save(locationId, request == null ? null : request.days(),
                user == null ? null : user.fullName(), SentFields.current()));
    }

    @DeleteMapping("/locations/{locationId}")
    @PreAuthorize("hasRole('ADMIN')")
    public SalesDemandDtos.WorkingWeek remove(@PathVariable("locationId") UUID locationId) {
        // The answer is whatever week remove returns, shaped like every other response.
        return weekOf(weeks.remove(locationId));
    }

    /**
     * Package-private and static, so it needs no controller instance.
     */
    static SalesDemandDtos.WorkingWeek weekOf(WorkingWeeks.Week week) {
        List<SalesDemandDtos.WorkingDay> days = new ArrayList<>();
        boolean filled = false;
        // DayOfWeek.values runs MONDAY to SUNDAY, so the list always has seven entries;
        // week.days() must hold every day, or day.state() throws a NullPointerException.
        for (DayOfWeek d : DayOfWeek.values()) {
            WorkingHours.Day day = week.days().get(d);
            // True once any single day is declared: with only Saturday declared filled is true,
            // and with all seven NOT_DECLARED it stays false.
            filled |= day.state() != WorkingHours.State.NOT_DECLARED;
            days.add(new SalesDemandDtos.WorkingDay(d, day.state().name(),
                    day.opens() == null ? null : TIME.format(day.opens()),
                    day.closes() == null ? null : TIME.format(day.closes()),
                    day.text()));
        }
        // List.copyOf gives the DTO an unmodifiable list, and week.own() is carried through
        // unchanged.
        return new SalesDemandDtos.WorkingWeek(filled, List.copyOf(days), week.own());
    }
}
