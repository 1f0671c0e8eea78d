/*
 * Builds a per-operator control report for a date range, optionally narrowed to one location. It
 * loads audit events and settled sales in the range and filters both through ControlByLocation
 * when a location is given. Completed sales give bills and revenue, each audit event type updates
 * its own counters, and till events give hours worked. Every operator's totals are kept in an Acc
 * object. toResponse turns each Acc into a response with alert texts and a level, and the list is
 * sorted by level, then by bills.
 */
package bg.market.sales.service;

import static java.math.BigDecimal.ZERO;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.dto.OperatorSummaryResponse;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.SaleRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Summarises every operator over a period: bills and revenue, removed lines, cancelled bills, returns,
 * discounts, drawer openings and cash differences, with alerts for suspicious patterns.
 */
@Service
public class OperatorSummaryService {

    /** A return this soon after the sale counts as a quick return. */
    private static final int QUICK_RETURN_MINUTES = 5;

    private final AuditEventRepository auditEventRepository;
    private final SaleRepository saleRepository;
    /**
     * The time zone in which the range's days start and end; the Spring constructor uses the
     * system default.
     */
    private final ZoneId zone;
    /** Optional: narrows the summary to one location. Injected by Spring; the package-private constructor leaves it unset. */
    private ControlByLocation byLocation;

    @Autowired
    public OperatorSummaryService(AuditEventRepository auditEventRepository, SaleRepository saleRepository) {
        // Uses the JVM's default zone.
        this(auditEventRepository, saleRepository, ZoneId.systemDefault());
    }

    @Autowired
    public void setByLocation(ControlByLocation byLocation) {
        this.byLocation = byLocation;
    }

    OperatorSummaryService(AuditEventRepository auditEventRepository, SaleRepository saleRepository, ZoneId zone) {
        this.auditEventRepository = auditEventRepository;
        this.saleRepository = saleRepository;
        this.zone = zone;
    }

    @Transactional(readOnly = true)
    public List<OperatorSummaryResponse> summarise(LocalDate from, LocalDate to) {
        return summarise(from, to, null);
    }

    @Transactional(readOnly = true)
    public List<OperatorSummaryResponse> summarise(LocalDate from, LocalDate to, UUID locationId) {
        // A missing `from` falls back to `to`, then to today. A missing `to` makes the range a
        // single day.
        LocalDate first = from != null ? from : to != null ? to : LocalDate.now(zone);
        LocalDate last = to != null ? to : first;
        // A reversed range is swapped rather than rejected.
        if (last.isBefore(first)) {
            LocalDate swap = first;
            first = last;
            last = swap;
        }
        Instant start = first.atStartOfDay(zone).toInstant();
        // The end is exclusive: the start of the day after `last`.
        Instant end = last.plusDays(1).atStartOfDay(zone).toInstant();

        List<AuditEvent> events = auditEventRepository
                .findByOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(start, end);
        List<Sale> settled = saleRepository.findSettledBetween(start, end);

        if (locationId != null) {
            if (byLocation == null) {
                // Only a Spring-built instance has byLocation; an instance from the
                // package-private constructor can't filter by location.
                throw new IllegalStateException("No ControlByLocation - cannot narrow Контрол to one Обект");
            }
            events = byLocation.events(events, locationId);
            settled = byLocation.sales(settled, locationId);
        }

        // Case-insensitive keys merge name spellings that differ only in case into one Acc. The
        // first spelling seen becomes the operator name.
        Map<String, Acc> accs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Sale sale : settled) {
            // Only COMPLETED sales count as bills and revenue. Settled sales that ended RETURNED
            // are left out here.
            if (sale.getStatus() == SaleStatus.COMPLETED && sale.getCashierName() != null) {
                Acc a = accs.computeIfAbsent(sale.getCashierName(), Acc::new);
                a.bills++;
                a.revenue = a.revenue.add(nz(sale.getTotalAmount()));
            }
        }

        // Need each returned sale's completedAt for the quick-return rule. The period's settled sales usually
        // cover it; events referring to older sales get a direct lookup.
        Map<UUID, Sale> salesById = new HashMap<>();
        for (Sale sale : settled) {
            salesById.put(sale.getId(), sale);
        }
        // Collects only returned-sale ids not already loaded, so the extra lookup stays small and
        // runs only when needed.
        Set<UUID> returnedIds = events.stream()
                .filter(e -> e.getType() == AuditEventType.SALE_RETURNED && e.getSaleId() != null
                        && !salesById.containsKey(e.getSaleId()))
                .map(AuditEvent::getSaleId)
                .collect(Collectors.toSet());
        if (!returnedIds.isEmpty()) {
            for (Sale sale : saleRepository.findAllById(returnedIds)) {
                salesById.put(sale.getId(), sale);
            }
        }

        for (AuditEvent e : events) {
            // Events with no operator go to a shared "-" entry.
            String who = e.getPerformedBy() == null ? "-" : e.getPerformedBy();
            Acc a = accs.computeIfAbsent(who, Acc::new);
            switch (e.getType()) {
                case LINE_REMOVED -> {
                    a.linesRemoved++;
                    a.linesRemovedValue = a.linesRemovedValue.add(nz(e.getAmount()));
                    if (e.getArticleName() != null) {
                        a.removedArticles.merge(e.getArticleName(), 1, Integer::sum);
                    }
                }
                case LINE_QUANTITY_CHANGED -> a.quantityChanges++;
                case SALE_CANCELLED -> {
                    a.cancelledBills++;
                    a.cancelledValue = a.cancelledValue.add(nz(e.getAmount()));
                }
                case PAYMENT_CANCELLED -> a.paymentsCancelled++;
                case SALE_RETURNED -> {
                    a.returns++;
                    a.returnsValue = a.returnsValue.add(nz(e.getAmount()));
                    Sale sale = e.getSaleId() == null ? null : salesById.get(e.getSaleId());
                    // toMinutes truncates, so a return 5 min 59 s after completion counts as
                    // quick, since 5 ≤ 5. A sale whose completedAt can't be found never counts.
                    if (sale != null && sale.getCompletedAt() != null
                            && java.time.Duration.between(sale.getCompletedAt(), e.getOccurredAt()).toMinutes()
                            <= QUICK_RETURN_MINUTES) {
                        a.quickReturns++;
                    }
                }
                case SALE_VOIDED -> a.voids++;
                case DISCOUNT_APPLIED -> {
                    a.discounts++;
                    a.discountsValue = a.discountsValue.add(nz(e.getAmount()));
                }
                case DRAWER_OPENED -> a.drawerOpenings++;
                case SOLD_BELOW_COST -> a.belowCostSales++;
                case SHIFT_CLOSED -> {
                    a.shiftsClosed++;
                    // Signed sum of closing differences: shortages lower it and overages raise it.
                    a.cashDifferenceTotal = a.cashDifferenceTotal.add(nz(e.getAmount()));
                }
                case CASH_COUNTED -> {
                    a.cashCounts++;
                    if (nz(e.getAmount()).signum() < 0) {
                        a.cashCountsShort++;
                        // Keeps the largest shortage as a positive number. For example, counts of
                        // -3 and -7.50 leave 7.50.
                        a.largestCountShortage = a.largestCountShortage.max(e.getAmount().negate());
                    }
                }
                default -> {
                    // not part of the summary
                }
            }
        }

        // Operators who only have till events still get an entry, with zero counts and their
        // hours.
        hoursWorked(events, start, end)
                .forEach((who, hours) -> accs.computeIfAbsent(who, Acc::new).hours = hours);

        // Sorts "bad" first, then "warn", then the rest. Within a level, operators with more bills
        // come first.
        return accs.values().stream()
                .map(acc -> acc.toResponse(locationId))
                .sorted(Comparator
                        .comparing((OperatorSummaryResponse r) -> levelRank(r.alertLevel()))
                        .thenComparing(OperatorSummaryResponse::bills, Comparator.reverseOrder()))
                .collect(Collectors.toList());
    }

    /**
     * Hours from the till events, per register. An operator's span runs from TILL_STARTED or OPERATOR_CHANGED
     * to the next such event or TILL_CLOSED - or, while the till stays open, until the end of the period or
     * now, whichever comes first.
     */
    private Map<String, BigDecimal> hoursWorked(List<AuditEvent> events, Instant start, Instant end) {
        // Spans are tracked per register, so operators on different tills don't cut each other's
        // time.
        Map<UUID, List<AuditEvent>> byRegister = new HashMap<>();
        for (AuditEvent e : events) {
            if (e.getRegisterId() != null && (e.getType() == AuditEventType.TILL_STARTED
                    || e.getType() == AuditEventType.OPERATOR_CHANGED || e.getType() == AuditEventType.TILL_CLOSED)) {
                byRegister.computeIfAbsent(e.getRegisterId(), k -> new ArrayList<>()).add(e);
            }
        }
        Instant now = Instant.now();
        // A span still open at the end is closed at the period end, or at now if the period hasn't
        // ended yet.
        Instant periodEnd = end.isBefore(now) ? end : now;

        Map<String, java.time.Duration> worked = new HashMap<>();
        for (List<AuditEvent> list : byRegister.values()) {
            // The repository returns events newest first, so each register's list is re-sorted
            // oldest first.
            list.sort(Comparator.comparing(AuditEvent::getOccurredAt));
            String current = null;
            Instant since = null;
            for (AuditEvent e : list) {
                if (current != null && since != null) {
                    // Each event ends the span that was running. For example, A starts the till at
                    // 08:00, changes to B at 12:00, and the till closes at 16:00: A gets 4 h and B
                    // gets 4 h.
                    worked.merge(current, java.time.Duration.between(since, e.getOccurredAt()),
                            java.time.Duration::plus);
                }
                if (e.getType() == AuditEventType.TILL_CLOSED) {
                    current = null;
                    since = null;
                } else {
                    // A null performedBy leaves current null, so that span is not counted.
                    current = e.getPerformedBy();
                    since = e.getOccurredAt();
                }
            }
            // A till opened before the period only counts from its first in-range event, because
            // earlier events are not loaded.
            if (current != null && since != null && since.isBefore(periodEnd)) {
                worked.merge(current, java.time.Duration.between(since, periodEnd), java.time.Duration::plus);
            }
        }
        Map<String, BigDecimal> hours = new HashMap<>();
        worked.forEach((who, d) -> hours.put(who,
                BigDecimal.valueOf(d.toMinutes()).divide(BigDecimal.valueOf(60), 1, RoundingMode.HALF_UP)));
        return hours;
    }

    private static int levelRank(String level) {
        // Any value other than "bad" or "warn", including "ok", sorts last.
        return switch (level) {
            case "bad" -> 0;
            case "warn" -> 1;
            default -> 2;
        };
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /** 2-decimal number, BG decimal comma - the alerts are text, written for a person to read. */
    private static String money(BigDecimal v) {
        // For example, 12.5 → "12,50".
        return nz(v).setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    private static final class Acc {
        final String operator;
        int bills;
        BigDecimal revenue = ZERO;
        int linesRemoved;
        BigDecimal linesRemovedValue = ZERO;
        int quantityChanges;
        int cancelledBills;
        BigDecimal cancelledValue = ZERO;
        int paymentsCancelled;
        int returns;
        BigDecimal returnsValue = ZERO;
        int quickReturns;
        int voids;
        int discounts;
        BigDecimal discountsValue = ZERO;
        int drawerOpenings;
        int belowCostSales;
        int shiftsClosed;
        BigDecimal cashDifferenceTotal = ZERO;
        int cashCounts;
        int cashCountsShort;
        BigDecimal largestCountShortage = ZERO;
        BigDecimal hours = ZERO;
        /** line removals per article */
        final Map<String, Integer> removedArticles = new HashMap<>();

        Acc(String operator) {
            this.operator = operator;
        }

        OperatorSummaryResponse toResponse(UUID locationId) {
            List<String> alerts = new ArrayList<>();
            String level = "ok";

            // Needs at least 10 bills and more than one removed line per 7 bills. For example, 14
            // bills and 3 removals: 21 > 14.
            if (bills >= 10 && linesRemoved * 7 > bills) {
                alerts.add("Изтрити редове в " + linesRemoved + " от " + bills + " сметки (над 1 на 7).");
                level = "warn";
            }
            // max(bills, 1) keeps the rule working when there are no bills: 3 cancellations alone
            // are enough.
            if (cancelledBills >= 3 && cancelledBills * 20 > Math.max(bills, 1)) {
                alerts.add(cancelledBills + " изтрити сметки за " + money(cancelledValue) + " € (над 1 на 20).");
                level = "warn";
            }
            if (drawerOpenings >= 5) {
                alerts.add("Чекмеджето е отваряно без продажба " + drawerOpenings + " пъти.");
                level = "warn";
            }
            // A combined closing shortage of more than 5 (a total below -5) makes the level bad.
            if (cashDifferenceTotal.compareTo(new BigDecimal("-5")) < 0) {
                alerts.add("Липса в касата при затваряне: " + money(cashDifferenceTotal.abs()) + " € общо.");
                level = "bad";
            }
            // An interim count shortage only raises the level to warn; it never lowers a bad.
            if (largestCountShortage.compareTo(new BigDecimal("5")) > 0) {
                alerts.add("Липса при междинно пребояване: до " + money(largestCountShortage) + " € ("
                        + cashCountsShort + " от " + cashCounts + " пребоявания с липса).");
                if (level.equals("ok")) {
                    level = "warn";
                }
            }
            if (quickReturns >= 2) {
                alerts.add(quickReturns + " сторна до " + QUICK_RETURN_MINUTES + " минути след приключване.");
                level = "bad";
            }
            if (belowCostSales >= 1) {
                alerts.add(belowCostSales + " продажби под себестойност.");
                if (level.equals("ok")) {
                    level = "warn";
                }
            }
            if (discounts >= 5 && discounts * 10 > Math.max(bills, 1)) {
                alerts.add(discounts + " отстъпки за " + money(discountsValue) + " € (над 1 на 10 сметки).");
                if (level.equals("ok")) {
                    level = "warn";
                }
            }
            // Names up to three articles removed at least 3 times, most removed first.
            removedArticles.entrySet().stream()
                    .filter(e -> e.getValue() >= 3)
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(3)
                    .forEach(e -> alerts.add("„" + e.getKey() + "“ е изтриван " + e.getValue() + " пъти."));

            // Article-only alerts still leave the level at "ok" until this line raises it to
            // "warn".
            if (!alerts.isEmpty() && level.equals("ok")) {
                level = "warn";
            }
            return new OperatorSummaryResponse(operator, bills, revenue, linesRemoved, linesRemovedValue,
                    quantityChanges, cancelledBills, cancelledValue, paymentsCancelled, returns, returnsValue,
                    quickReturns, voids, discounts, discountsValue, drawerOpenings, belowCostSales, shiftsClosed,
                    cashDifferenceTotal, cashCounts, cashCountsShort, largestCountShortage, hours, alerts,
                    level, locationId);
        }
    }
}
