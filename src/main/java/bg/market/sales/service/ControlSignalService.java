package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftCashCount;
import bg.market.sales.dto.ControlSettingsDto;
import bg.market.sales.dto.ControlSignalResponse;
import bg.market.sales.haccp.WorkingHours;
import bg.market.sales.haccp.WorkingWeeks;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftCashCountRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Derives control signals for supervisors from the audit events, the sales
 * and the shift cash counts. Each finding is phrased in Bulgarian and names
 * the person and moment involved.
 *
 * <p>Signal kinds, all derived live:
 * <ul>
 *   <li>{@code IMPLAUSIBLE_COUNT} (bad) - an inter-shift count or a count at
 *       shift close whose difference is implausible (see
 *       {@link #implausible});</li>
 *   <li>{@code OLD_RETURN} (bad when paid in cash or mixed, warn otherwise) -
 *       a return made in a shift other than the sale's, or later than the
 *       configured threshold after the sale;</li>
 *   <li>{@code OUT_OF_HOURS} (warn) - sales or till openings outside the
 *       store's working hours;</li>
 *   <li>{@code TWO_TILLS} (warn) - the same operator signed in on two tills
 *       at the same time;</li>
 *   <li>{@code ABNORMAL_STOP} (warn) - a till was started again after its
 *       previous session did not close normally;</li>
 *   <li>{@code NO_RECEIPT} (bad) - a settled sale without a fiscal receipt
 *       number.</li>
 * </ul>
 *
 * <p>Every signal carries the {@code locationId} of the store it belongs to.
 */
@Service
public class ControlSignalService {

    /**
     * Default minimum absolute difference for a count to be implausible.
     */
    static final BigDecimal IMPLAUSIBLE_MIN = new BigDecimal("100");

    /**
     * No-receipt watchdog: a completed sale younger than this is never
     * flagged.
     */
    static final Duration NO_RECEIPT_AFTER = Duration.ofMinutes(30);

    /**
     * Cap on per-sale NO_RECEIPT findings per store - the rest are summed up
     * in one summary line.
     */
    static final int MAX_NO_RECEIPT = 20;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    private final AuditEventRepository auditEventRepository;
    private final SaleRepository saleRepository;
    private final ShiftRepository shiftRepository;
    private final ShiftCashCountRepository shiftCashCountRepository;
    private final RegisterRepository registerRepository;
    private final ZoneId zone;
    /**
     * The configured working hours - the fallback for a store that has none
     * of its own.
     */
    private final LocalTime opensAt;
    private final LocalTime closesAt;
    private final SaleLocations saleLocations;
    /** Per-OBEKT working weeks. */
    private Function<UUID, Map<DayOfWeek, WorkingHours.Day>> obektWeek;
    /**
     * Signal thresholds; optional - without it the DEFAULTS apply.
     */
    private ControlSettingsService controlSettings;

    @Autowired
    public ControlSignalService(AuditEventRepository auditEventRepository,
            SaleRepository saleRepository, ShiftRepository shiftRepository,
            ShiftCashCountRepository shiftCashCountRepository, RegisterRepository registerRepository,
            @Value("${ctrl36.control.working-hours:${market.control.working-hours:06:00-22:00}}") String workingHours) {
        // The production zone is the JVM default. Every day boundary, weekday and HH:mm text in
        // the findings follows it. The hours come from the ctrl36 property first, then the market
        // property, then 06:00-22:00.
        this(auditEventRepository, saleRepository, shiftRepository, shiftCashCountRepository, registerRepository,
                workingHours, ZoneId.systemDefault());
    }

    ControlSignalService(AuditEventRepository auditEventRepository, SaleRepository saleRepository,
            ShiftRepository shiftRepository, ShiftCashCountRepository shiftCashCountRepository,
            RegisterRepository registerRepository, String workingHours, ZoneId zone) {
        this.auditEventRepository = auditEventRepository;
        this.saleRepository = saleRepository;
        this.shiftRepository = shiftRepository;
        this.shiftCashCountRepository = shiftCashCountRepository;
        this.registerRepository = registerRepository;
        this.saleLocations = new SaleLocations(shiftRepository, registerRepository);
        this.zone = zone;
        LocalTime from = LocalTime.of(6, 0);
        LocalTime to = LocalTime.of(22, 0);
        try {
            // "06:00-22:00" splits into 06:00 and 22:00. A value without "-" fails at index 1 and
            // lands in the catch.
            String[] fromTo = workingHours.trim().split("-");
            from = LocalTime.parse(fromTo[0].trim());
            to = LocalTime.parse(fromTo[1].trim());
        } catch (RuntimeException e) {
            // unparsable setting: keep the default 06:00-22:00
        }
        this.opensAt = from;
        this.closesAt = to;
    }

    @Transactional(readOnly = true)
    public List<ControlSignalResponse> signals(LocalDate from, LocalDate to) {
        return signals(from, to, null);
    }

    /**
     * @param locationId scope to one store; a TWO_TILLS pair appears for
     *                   each of the stores it touched
     */
    @Transactional(readOnly = true)
    public List<ControlSignalResponse> signals(LocalDate from, LocalDate to,
            java.util.UUID locationId) {
        // Both dates null means today. A single date means that one day. Reversed dates are
        // swapped rather than rejected.
        LocalDate f = from != null ? from : (to != null ? to : LocalDate.now(zone));
        LocalDate t = to != null ? to : f;
        if (t.isBefore(f)) {
            LocalDate swap = f;
            f = t;
            t = swap;
        }
        Instant start = f.atStartOfDay(zone).toInstant();
        // The end is exclusive, the start of the day after t. A single day 01.03 covers [01.03
        // 00:00, 02.03 00:00) in the service's zone.
        Instant end = t.plusDays(1).atStartOfDay(zone).toInstant();
        // Oldest first - the scans below need occurred_at order.
        List<AuditEvent> range = new ArrayList<>(auditEventRepository
                .findByOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(start, end));
        // The repository returns newest first. The copy into an ArrayList is what allows this
        // re-sort to ascending order.
        range.sort(java.util.Comparator.comparing(AuditEvent::getOccurredAt));
        // Registers are few; map them once for the whole request.
        Map<UUID, String> registers = new HashMap<>();
        for (Register r : registerRepository.findAll()) {
            registers.put(r.getId(), r.getName());
        }
        // Which store each event took effect at, resolved once per request.
        Map<UUID, UUID> places = range.isEmpty() ? Map.of() : saleLocations.ofEvents(range);

        // A TWO_TILLS signal spanning two stores also belongs to the second
        // store; that store is remembered here and applied in assembly.
        Map<ControlSignalResponse, UUID> alsoAt = new java.util.IdentityHashMap<>();
        // Thresholds are read once per request.
        ControlSettingsDto cfg = controlSettings == null ? ControlSettingsDto.DEFAULTS
                : controlSettings.get();
        List<ControlSignalResponse> signals = new ArrayList<>();
        implausibleCounts(range, registers, cfg.implausibleMin(), places, signals);
        oldReturns(start, end, Duration.ofHours(cfg.oldReturnHours()), signals);
        outOfHours(range, start, end, registers, places, signals);
        // Must run before assembly, since it fills alsoAt, which the filter below reads.
        twoTills(range, registers, places, alsoAt, signals);
        abnormalStops(range, registers, places, signals);
        // The no-receipt cutoff is measured from the request time, not from the end of the range.
        noReceipt(start, end, Instant.now(), registers, signals);
        List<ControlSignalResponse> kept = new ArrayList<>();
        for (ControlSignalResponse s : signals) {
            // Without a locationId every signal is kept. With one, a signal whose locationId is
            // null or another store is dropped, unless its TWO_TILLS partner store is this one.
            if (locationId != null && !locationId.equals(s.locationId())) {
                // A pair whose other member is this store is shown here,
                // placed in this store.
                if (locationId.equals(alsoAt.get(s))) {
                    kept.add(s.placedIn(locationId));
                }
                continue;
            }
            kept.add(s);
        }
        // Oldest first. Signals without a moment go last.
        kept.sort(java.util.Comparator.comparing(ControlSignalResponse::at,
                java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())));
        return kept;
    }

    /**
     * IMPLAUSIBLE_COUNT from two shapes, both checked with the
     * {@link #implausible} rule:
     *
     * <ul>
     *   <li><b>Inter-shift count</b> - {@link AuditEventType#CASH_COUNTED}
     *       carries only the difference as its amount; the matching
     *       {@code shift_cash_count} with an equal difference and the nearest
     *       {@code counted_at} supplies the expected and counted amounts.</li>
     *   <li><b>Count at the shift close</b> - {@link AuditEventType#SHIFT_CLOSED}
     *       carries the closing difference; the counted amount is read off the
     *       shift and the expected amount is counted minus difference.</li>
     * </ul>
     */
    private void implausibleCounts(List<AuditEvent> range, Map<UUID, String> registers,
            java.math.BigDecimal floor, Map<UUID, UUID> places, List<ControlSignalResponse> signals) {
        // Counts are loaded once per shift, not per event.
        Map<UUID, List<ShiftCashCount>> byShift = new HashMap<>();
        for (AuditEvent e : range) {
            boolean isInter = e.getType() == AuditEventType.CASH_COUNTED;
            // Events without an amount or a shift cannot be checked and are skipped.
            if (!(isInter || e.getType() == AuditEventType.SHIFT_CLOSED)
                    || e.getAmount() == null || e.getShiftId() == null) {
                continue;
            }
            java.math.BigDecimal diff = e.getAmount();
            java.math.BigDecimal expected;
            java.math.BigDecimal counted;
            if (isInter) {
                // Counts are matched on equal difference with compareTo, not equals, so 5.0 and
                // 5.00 still match. When several counts in the shift share the difference, the one
                // whose counted_at is nearest the event wins. The per-shift list is fetched once
                // and reused for later events of the same shift.
                Optional<ShiftCashCount> cc = byShift
                        .computeIfAbsent(e.getShiftId(),
                                sid -> shiftCashCountRepository.findByShiftIdOrderByCountedAtAsc(sid))
                        .stream()
                        .filter(c -> c.getDifference() != null && c.getDifference().compareTo(diff) == 0)
                        .min(java.util.Comparator.comparing(c -> Duration
                                .between(c.getCountedAt(), e.getOccurredAt()).abs()));
                // An inter-shift event with no count of equal difference yields no finding.
                if (cc.isEmpty()) {
                    continue;
                }
                expected = cc.get().getExpectedCashAmount();
                counted = cc.get().getCountedCashAmount();
            } else {
                Optional<Shift> shift = shiftRepository.findById(e.getShiftId());
                // Without a counted amount on the shift, the expected amount cannot be rebuilt.
                if (shift.isEmpty() || shift.get().getCountedCashAmount() == null) {
                    continue;
                }
                counted = shift.get().getCountedCashAmount();
                // The close event carries only the difference, so the expected amount is rebuilt
                // from it: counted 250, difference -50 gives expected 300.
                expected = counted.subtract(diff);
            }
            if (!implausible(expected, diff, floor)) {
                continue;
            }
            // A positive difference is an excess, a negative one a shortage.
            boolean excess = diff.signum() > 0;
            signals.add(new ControlSignalResponse("bad", "IMPLAUSIBLE_COUNT", e.getOccurredAt(),
                    "Неправдоподобна разлика при " + (isInter ? "междинно пребройване " : "затваряне на смяна ")
                            + when(e.getOccurredAt()) + " (" + who(e) + where(e.getRegisterId(), registers)
                            + "): очаквано " + money(expected) + " €, пребройено " + money(counted) + " € - "
                            + (excess ? "излишък " : "ЛИПСА ") + money(diff.abs()) + " €. Провери дали сумата не е въведена грешно, или дали пари не са "
                            + (excess ? "сложени в касата без „Въведена сума“." : "извадени от касата без „Изведена сума“."))
                    .placedIn(places.get(e.getId())));
        }
    }

    /** Checks with the default {@link #IMPLAUSIBLE_MIN} minimum. */
    static boolean implausible(java.math.BigDecimal expected, java.math.BigDecimal diff) {
        return implausible(expected, diff, IMPLAUSIBLE_MIN);
    }

    /**
     * A difference is implausible when its absolute value is at least the
     * given minimum AND at least half of the absolute expected cash.
     */
    static boolean implausible(java.math.BigDecimal expected, java.math.BigDecimal diff,
            java.math.BigDecimal minimum) {
        java.math.BigDecimal abs = diff.abs();
        java.math.BigDecimal base = expected == null ? java.math.BigDecimal.ZERO : expected.abs();
        // Half of the absolute expected cash, rounded to two decimals HALF_UP. With expected 300
        // and minimum 100, a difference of -150 is implausible (150 >= 100 and 150 >= 150), but
        // -120 is not (120 < 150). A null expected counts as zero, so only the minimum applies.
        // The third argument is used as the absolute minimum.
        java.math.BigDecimal relative = base.divide(java.math.BigDecimal.valueOf(2), 2,
                java.math.RoundingMode.HALF_UP);
        return abs.compareTo(minimum) >= 0 && abs.compareTo(relative) >= 0;
    }

    private void oldReturns(Instant start, Instant end, Duration age, List<ControlSignalResponse> signals) {
        for (Sale sale : saleRepository.findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(start, end)) {
            // Only sales still in RETURNED status and with a completion moment can be aged.
            if (sale.getStatus() != SaleStatus.RETURNED || sale.getCompletedAt() == null) {
                continue;
            }
            // Both shift ids are needed. If either is null, only the age decides.
            boolean crossShift = sale.getShiftId() != null && sale.getReturnShiftId() != null
                    && !sale.getShiftId().equals(sale.getReturnShiftId());
            // Strictly greater: with a 24-hour threshold, a return exactly 24 hours after the sale
            // is not old.
            boolean old = Duration.between(sale.getCompletedAt(), sale.getReturnedAt())
                    .compareTo(age) > 0;
            if (!crossShift && !old) {
                continue;
            }
            boolean cashPaid = sale.getPaymentMethod() == PaymentMethod.CASH
                    || sale.getPaymentMethod() == PaymentMethod.MIXED;
            String number = sale.receiptNumber();
            String returnedFor = sale.getPaymentMethod() != null ? " " + sale.getPaymentMethod().label() : "";
            String detail = "Сторно на стар бон " + when(sale.getReturnedAt())
                    + " (" + nz(sale.getReturnedBy()) + "): бон" + (number != null && !number.isBlank() ? " № " + number : "")
                    + " от " + DAY_TIME.format(sale.getCompletedAt().atZone(zone)) + " за " + money(sale.getTotalAmount()) + " €"
                    + returnedFor
                    + (crossShift ? " - от друга смяна" : " - " + after(Duration.between(sale.getCompletedAt(), sale.getReturnedAt())) + " след продажбата")
                    + (sale.getReturnReason() == null || sale.getReturnReason().isBlank() ? "" : "; причина: " + sale.getReturnReason().trim()) + ".";
            // Cash and mixed payments are bad. Any other method, including none, is only a
            // warning.
            signals.add(new ControlSignalResponse(cashPaid ? "bad" : "warn", "OLD_RETURN", sale.getReturnedAt(), detail)
                    .placedIn(saleLocations.ofReturn(sale)));
        }
    }

    private static String after(Duration d) {
        // Under 48 hours the age is shown in whole hours, otherwise in whole days: 47 h gives "47
        // ч", 50 h gives "2 дни".
        return d.toHours() < 48 ? d.toHours() + " ч" : d.toDays() + " дни";
    }

    /** OUT_OF_HOURS sales are reported as one signal per day and store. */
    private record DayAt(LocalDate day, UUID location) {
    }

    private void outOfHours(List<AuditEvent> range, Instant start, Instant end,
            Map<UUID, String> registers, Map<UUID, UUID> places, List<ControlSignalResponse> signals) {
        Map<UUID, Map<DayOfWeek, LocalTime[]>> weeks = new HashMap<>();
        // A sale or event without a store uses the default location's week. Weeks are built once
        // per store per request.
        java.util.function.Function<UUID, Map<DayOfWeek, LocalTime[]>> weekAt = location ->
                weeks.computeIfAbsent(location == null ? SalesDemandService.DEFAULT_LOCATION
                        : location, this::workingWeek);
        // Sorted by completion, so each day's list starts with its earliest sale, which becomes
        // the signal's moment.
        List<Sale> sales = saleRepository.findSettledBetween(start, end).stream()
                .filter(s -> s.getStatus() == SaleStatus.COMPLETED || s.getStatus() == SaleStatus.RETURNED)
                .filter(s -> s.getCompletedAt() != null)
                .sorted(java.util.Comparator.comparing(Sale::getCompletedAt)).toList();
        Map<UUID, UUID> saleAt = sales.isEmpty() ? Map.of() : saleLocations.effective(sales);
        Map<DayAt, List<Sale>> bad = new java.util.LinkedHashMap<>();
        for (Sale s : sales) {
            UUID location = saleAt.get(s.getId());
            if (outside(s.getCompletedAt(), weekAt.apply(location))) {
                // The day is the zone-local date of completion, so sales are grouped per local day
                // and store.
                bad.computeIfAbsent(new DayAt(s.getCompletedAt().atZone(zone).toLocalDate(), location),
                        d -> new ArrayList<>()).add(s);
            }
        }
        bad.forEach((at, sold) -> {
            // At most 8 sales are listed; ", ..." marks the rest.
            String list = sold.stream().limit(8)
                    .map(s -> TIME.format(s.getCompletedAt().atZone(zone)) + " " + nz(s.getCashierName()) + " "
                            + money(s.getTotalAmount()) + " €")
                    .collect(java.util.stream.Collectors.joining(", "));
            signals.add(new ControlSignalResponse("warn", "OUT_OF_HOURS", sold.get(0).getCompletedAt(),
                    sold.size() + (sold.size() == 1 ? " продажба" : " продажби")
                            + " извън работното време (" + hoursText(weekAt.apply(at.location()).get(at.day()
                            .getDayOfWeek())) + ") на "
                            + at.day().format(DateTimeFormatter.ofPattern("dd.MM")) + ": " + list
                            + (sold.size() > 8 ? ", ..." : "") + ".").placedIn(at.location()));
        });
        for (AuditEvent event : range) {
            // Only till openings are checked here.
            if (event.getType() != AuditEventType.TILL_STARTED) {
                continue;
            }
            UUID location = places.get(event.getId());
            Map<DayOfWeek, LocalTime[]> week = weekAt.apply(location);
            if (!outside(event.getOccurredAt(), week)) {
                continue;
            }
            signals.add(new ControlSignalResponse("warn", "OUT_OF_HOURS", event.getOccurredAt(),
                    "Касата е пусната извън работното време (" + hoursText(week.get(event.getOccurredAt()
                            .atZone(zone).getDayOfWeek())) + ") " + when(event.getOccurredAt()) + " от "
                            + who(event) + where(event.getRegisterId(), registers) + ".")
                    .placedIn(location));
        }
    }

    /** Day hours - the OBEKT's own; the configured uniform hours cover
     * any day without its own hours. */
    private Map<DayOfWeek, LocalTime[]> workingWeek(UUID location) {
        Map<DayOfWeek, WorkingHours.Day> own;
        try {
            // A provider that throws is treated as having no hours of its own, so every day falls
            // back to the configured hours.
            own = obektWeek == null ? null : obektWeek.apply(location);
        } catch (RuntimeException e) {
            own = null;
        }
        Map<DayOfWeek, LocalTime[]> week = new EnumMap<>(DayOfWeek.class);
        for (DayOfWeek d : DayOfWeek.values()) {
            WorkingHours.Day day = own == null ? null : own.get(d);
            // A day missing either its opening or its closing time uses the configured hours as a
            // whole.
            LocalTime[] hours = day == null || day.opens() == null || day.closes() == null ? null
                    : new LocalTime[] { day.opens(), day.closes() };
            week.put(d, hours != null ? hours : new LocalTime[] { opensAt, closesAt });
        }
        return week;
    }

    /** Delegates to {@link WorkingHours#parseHours}. */
    static LocalTime[] parseHours(String text) {
        return WorkingHours.parseHours(text);
    }

    private static String hoursText(LocalTime[] hours) {
        return TIME.format(hours[0]) + "–" + TIME.format(hours[1]);
    }

    /** Hours whose opening is not before their closing wrap midnight. */
    private boolean outside(Instant at, Map<DayOfWeek, LocalTime[]> week) {
        ZonedDateTime when = at.atZone(zone);
        LocalTime[] hours = week.get(when.getDayOfWeek());
        LocalTime t = when.toLocalTime();
        // Day hours, e.g. 06:00–22:00: 06:00 itself is inside, 22:00 itself is outside.
        if (hours[0].isBefore(hours[1])) {
            return t.isBefore(hours[0]) || !t.isBefore(hours[1]);
        }
        // Wrapped hours, e.g. 20:00–04:00: outside exactly when 04:00 <= t < 20:00. Equal opening
        // and closing times are never outside, meaning open all day. The hours are taken from the
        // weekday of the moment itself, so 01:00 on Tuesday is checked against Tuesday's hours.
        return !t.isBefore(hours[1]) && t.isBefore(hours[0]);
    }

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setWorkingWeeks(WorkingWeeks weeks) {
        // Optional bean. Without it obektWeek stays null and every store uses the configured
        // hours.
        this.obektWeek = location -> weeks.of(location).days();
    }

    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setControlSettings(ControlSettingsService controlSettings) {
        this.controlSettings = controlSettings;
    }

    /** Sets the per-OBEKT week without the Spring wiring. */
    void setObektWeek(Function<UUID, Map<DayOfWeek, WorkingHours.Day>> weekProvider) {
        this.obektWeek = weekProvider;
    }

    private record Stint(String performer, UUID register,
                         Instant from, Instant to, UUID location) {
    }

    private void twoTills(List<AuditEvent> range, Map<UUID, String> registers,
            Map<UUID, UUID> places, Map<ControlSignalResponse, UUID> alsoAt,
            List<ControlSignalResponse> out) {
        // Who worked which register when: the events that name a performer
        // (TILL_STARTED: works now; OPERATOR_CHANGED: takes over now;
        // TILL_CLOSED: stops now).
        Map<UUID, List<AuditEvent>> byRegister = new HashMap<>();
        for (AuditEvent e : range) {
            if (e.getRegisterId() == null) {
                continue;
            }
            if (e.getType() == AuditEventType.TILL_STARTED
                    || e.getType() == AuditEventType.OPERATOR_CHANGED
                    || e.getType() == AuditEventType.TILL_CLOSED) {
                byRegister.computeIfAbsent(e.getRegisterId(),
                        k -> new ArrayList<>()).add(e);
            }
        }
        // An overlap needs two different registers, so fewer than two cannot produce a finding.
        if (byRegister.size() < 2) {
            return;
        }
        Instant now = Instant.now();
        List<Stint> stints = new ArrayList<>();
        byRegister.forEach((reg, events) -> {
            String performer = null;
            Instant from = null;
            UUID loc = null;
            // Events arrive oldest first, because the range was re-sorted. Each event ends the
            // stint of the current performer at its own moment. OPERATOR_CHANGED then starts the
            // new performer's stint, and TILL_CLOSED leaves the till unworked. An event with a
            // null performer starts no stint.
            for (AuditEvent e : events) {
                if (performer != null) {
                    stints.add(new Stint(performer, reg, from, e.getOccurredAt(), loc));
                }
                if (e.getType() == AuditEventType.TILL_CLOSED) {
                    performer = null; // the till stopped being worked here
                } else {
                    performer = e.getPerformedBy();
                    from = e.getOccurredAt();
                    loc = places.get(e.getId());
                }
            }
            if (performer != null) {
                // A stint with no closing event in the range runs to the present moment, even when
                // the requested days lie in the past.
                stints.add(new Stint(performer, reg, from, now, loc)); // still at it
            }
        });
        // Operator names are compared case-insensitively.
        Set<String> flagged = new HashSet<>();
        for (int i = 0; i < stints.size(); i++) {
            for (int j = i + 1; j < stints.size(); j++) {
                Stint a = stints.get(i);
                Stint b = stints.get(j);
                // Names are compared ignoring case. A stint whose performer is null never matches.
                if (a.performer() == null || !a.performer().equalsIgnoreCase(nz(b.performer()))) {
                    continue;
                }
                if (a.register().equals(b.register())) {
                    continue;
                }
                Instant overlapFrom = a.from().isAfter(b.from()) ? a.from() : b.from();
                Instant overlapTo = a.to().isBefore(b.to()) ? a.to() : b.to();
                // toMinutes truncates, so 1 min 59 s counts as 1 and is skipped. Stints that do
                // not overlap give a negative duration and are skipped too.
                if (Duration.between(overlapFrom, overlapTo).toMinutes() < 2) {
                    continue; // overlaps under two minutes are ignored
                }
                Stint first = a.from().isBefore(b.from()) ? a : b;
                Stint second = first == a ? b : a;
                // The key is the performer as spelled in a, plus the overlap start. A second pair
                // with the same operator and start yields no further finding.
                if (!flagged.add(a.performer() + "|" + overlapFrom)) {
                    continue; // one finding per operator per overlap
                }
                ControlSignalResponse signal = new ControlSignalResponse("warn", "TWO_TILLS", overlapFrom,
                        a.performer() + " е влязъл(а) едновременно на две каси: „"
                                + nz(registers.get(first.register())) + "“ от "
                                + when(first.from()) + " и „"
                                + nz(registers.get(second.register())) + "“ от "
                                + when(second.from()) + " - обикновено означава, че паролата се ползва от двама.")
                        .placedIn(first.location());
                // The second store is recorded only when it is known and differs from the first,
                // so assembly can show the pair there as well.
                if (second.location() != null && !second.location().equals(first.location())) {
                    alsoAt.put(signal, second.location());
                }
                out.add(signal);
            }
        }
    }

    private void abnormalStops(List<AuditEvent> range, Map<UUID, String> registers,
            Map<UUID, UUID> places, List<ControlSignalResponse> out) {
        // A TILL_STARTED whose details say the till was not closed normally
        // means its last session ended abnormally; flag it when the till is
        // next opened.
        for (AuditEvent e : range) {
            if (e.getType() == AuditEventType.TILL_STARTED && e.getDetails() != null
                    && e.getDetails().contains("не е затворено нормално")) {
                String details = e.getDetails();
                // Only the text after the marker is quoted. Without the marker the whole details
                // text is used.
                int marker = details.indexOf("ВНИМАНИЕ:");
                out.add(new ControlSignalResponse("warn", "ABNORMAL_STOP", e.getOccurredAt(),
                        "Каса" + where(e.getRegisterId(), registers).replace(", каса", "") + " е спряла неочаквано: "
                                + (marker >= 0 ? details.substring(marker + "ВНИМАНИЕ:".length()).trim() : details)
                                + "; пусната отново " + when(e.getOccurredAt()) + " от " + who(e) + ".")
                        .placedIn(places.get(e.getId())));
            }
        }
    }

    /**
     * NO_RECEIPT: settled sales older than the watchdog window that carry no
     * fiscal receipt number and are not marked fiscal-pending. Sales made
     * before their till's first numbered sale are not flagged.
     */
    void noReceipt(Instant start, Instant end, Instant now, Map<UUID, String> registers,
            List<ControlSignalResponse> out) {
        // A sale completed exactly at the cutoff is included: with now 12:00, sales up to 11:30
        // inclusive qualify.
        Instant cutoff = now.minus(NO_RECEIPT_AFTER);
        List<Sale> candidates = saleRepository.findSettledBetween(start, end).stream()
                .filter(s -> s.getCompletedAt() != null && !s.getCompletedAt().isAfter(cutoff))
                .filter(s -> !Boolean.TRUE.equals(s.getFiscalPending()))
                .filter(s -> s.getFiscalReceiptNumber() == null || s.getFiscalReceiptNumber().trim().isEmpty())
                .toList();
        if (candidates.isEmpty()) {
            return;
        }
        java.util.Set<java.util.UUID> shiftIds = candidates.stream()
                .map(Sale::getShiftId).filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toSet());
        Map<java.util.UUID, java.util.UUID> shiftRegister = new HashMap<>();
        if (!shiftIds.isEmpty()) {
            for (Shift shift : shiftRepository.findAllById(shiftIds)) {
                shiftRegister.put(shift.getId(), shift.getRegisterId());
            }
        }
        // First numbered sale per register - one query for all registers.
        Map<java.util.UUID, Instant> firstRolled = new HashMap<>();
        for (Object[] row : saleRepository.firstNumberedSalePerRegister()) {
            // Each row holds the register id at index 0 and the first numbered sale's moment at
            // index 1.
            firstRolled.put((java.util.UUID) row[0], (Instant) row[1]);
        }
        List<Sale> flagged = candidates.stream()
                .filter(s -> {
                    // A sale with no shift, or whose shift has no register or whose register has
                    // no numbered sale yet, is never flagged.
                    Instant rolled = firstRolled.get(shiftRegister.get(s.getShiftId()));
                    return rolled != null && !s.getCompletedAt().isBefore(rolled);
                })
                .sorted(java.util.Comparator.comparing(Sale::getCompletedAt).reversed())
                .toList();
        if (flagged.isEmpty()) {
            return;
        }
        // Findings are grouped per effective store.
        Map<UUID, UUID> places = saleLocations.effective(flagged);
        Map<UUID, List<Sale>> byLocation = new java.util.LinkedHashMap<>();
        for (Sale s : flagged) {
            byLocation.computeIfAbsent(places.get(s.getId()), k -> new ArrayList<>()).add(s);
        }
        byLocation.forEach((serving, group) -> {
            // With 25 sales at one store: 20 individual findings plus one summary line for the
            // remaining 5.
            List<Sale> named = group.subList(0, Math.min(MAX_NO_RECEIPT, group.size()));
            for (Sale sale : named) {
                String number = sale.receiptNumber();
                out.add(new ControlSignalResponse("bad", "NO_RECEIPT", sale.getCompletedAt(),
                        "Продажба без номер на фискален бон: "
                                + (number != null && !number.isBlank() ? "№ " + number + " " : "")
                                + "от " + when(sale.getCompletedAt()) + " (" + nz(sale.getCashierName())
                                + where(shiftRegister.get(sale.getShiftId()), registers) + ") за "
                                + money(sale.getTotalAmount()) + " € - касата не е записала номер на бон и не е отбелязала, че бонът чака. Провери дали бонът е отпечатан.")
                        .placedIn(serving));
            }
            List<Sale> rest = group.subList(named.size(), group.size());
            if (!rest.isEmpty()) {
                java.math.BigDecimal restTotal = rest.stream()
                        .map(s -> s.getTotalAmount() == null ? java.math.BigDecimal.ZERO : s.getTotalAmount())
                        .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                out.add(new ControlSignalResponse("bad", "NO_RECEIPT", rest.get(0).getCompletedAt(),
                        "Още " + rest.size() + " продажби без номер на фискален бон в периода (общо "
                                + money(restTotal) + " €).").placedIn(serving));
            }
        });
    }

    private String when(Instant at) {
        // A null moment prints as an empty string.
        return at == null ? "" : DAY_TIME.format(at.atZone(zone));
    }

    private static String who(AuditEvent e) {
        return nz(e.getPerformedBy());
    }

    private static String where(UUID registerId, Map<UUID, String> registers) {
        String name = registerId == null ? null : registers.get(registerId);
        // An unknown or missing register adds nothing to the text.
        return name == null ? "" : ", каса „" + name + "“";
    }

    private static String nz(String text) {
        return text == null ? "" : text;
    }

    /**
     * Two decimals with a comma: 12.345 gives "12,35", null gives "0,00".
     */
    private static String money(BigDecimal amount) {
        return (amount == null ? BigDecimal.ZERO : amount).setScale(2, RoundingMode.HALF_UP)
                .toPlainString().replace('.', ',');
    }
}
