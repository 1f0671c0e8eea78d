/*
 * Builds a cash report for a date range. The range is first resolved into a list of shifts,
 * optionally narrowed to one location, and each shift's report is fetched from the shift service.
 * Each report is summed twice: into a grand total and into a per-register accumulator, both kept
 * in an Acc. The drawer amount comes only from shifts that are still open, so it is null when none
 * are.
 */
package bg.market.sales.service;

import bg.market.sales.domain.Register;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.CashReportDtos;
import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Cash report over a chosen period, summed from the reports of the shifts
 * opened in it, in total and per register.
 */
@Service
public class CashReportService {

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    /** The longest period a report may cover, in days. */
    static final int MAX_DAYS = 93;

    private final ShiftRepository shifts;
    private final RegisterRepository registers;
    private final ShiftService shiftService;
    /**
     * Turns the report's dates into instants. The public constructor uses the system default zone.
     */
    private final ZoneId zone;

    @Autowired
    public CashReportService(ShiftRepository shifts, RegisterRepository registers, ShiftService shiftService) {
        this(shifts, registers, shiftService, ZoneId.systemDefault());
    }

    CashReportService(ShiftRepository shifts, RegisterRepository registers,
                      ShiftService shiftService, ZoneId zone) {
        this.shifts = shifts;
        this.registers = registers;
        this.shiftService = shiftService;
        this.zone = zone;
    }

    /** The shifts a range covers and its bounds. A period reaching today also
     *  carries the shifts still OPEN. */
    public record Period(LocalDate from, LocalDate to, List<Shift> shifts) {}

    @Transactional(readOnly = true)
    public Period shifts(LocalDate from, LocalDate to) {
        LocalDate today = LocalDate.now(zone);
        // A missing bound defaults to today, so with no bounds at all the period is today alone.
        LocalDate start = from == null ? today : from;
        LocalDate end = to == null ? today : to;
        if (end.isBefore(start)) {
            throw new IllegalArgumentException("Краят на периода е преди началото му.");
        }
        // Both ends count. For example, 1 Jan to 3 Apr in a non-leap year gives 92 + 1 = 93 days
        // and is allowed, while 4 Apr gives 94 and is refused.
        if (ChronoUnit.DAYS.between(start, end) + 1 > MAX_DAYS) {
            throw new IllegalArgumentException("Периодът е до 3 месеца (" + MAX_DAYS + " дни).");
        }
        // Shifts opened within the period, plus any shift still open when the period reaches today.
        Map<UUID, Shift> inPeriod = new LinkedHashMap<>();
        // Uses the half-open span from midnight of the start day to midnight after the end day, in
        // the zone. Keying by id in a LinkedHashMap keeps the opened-at order.
        shifts.findByOpenedAtGreaterThanEqualAndOpenedAtLessThanOrderByOpenedAtAsc(
                        start.atStartOfDay(zone).toInstant(), end.plusDays(1).atStartOfDay(zone).toInstant())
                .forEach(s -> inPeriod.put(s.getId(), s));
        // putIfAbsent keeps an open shift that was opened in range at its sorted place. Open
        // shifts opened earlier are appended after the rest.
        if (!end.isBefore(today)) {
            shifts.findByStatus(ShiftStatus.OPEN).forEach(s -> inPeriod.putIfAbsent(s.getId(), s));
        }
        return new Period(start, end, List.copyOf(inPeriod.values()));
    }

    public CashReportDtos.CashReport cash(LocalDate from, LocalDate to) {
        return cash(from, to, null);
    }

    /** The cash report of a period, limited to the shifts of one location when
     *  one is given ({@link SaleLocations}). */
    @Transactional(readOnly = true)
    public CashReportDtos.CashReport cash(LocalDate from, LocalDate to, UUID locationId) {
        // Date validation and its exceptions come from shifts(), so both entry points refuse the
        // same ranges.
        Period period = shifts(from, to);
        LocalDate start = period.from();
        LocalDate end = period.to();

        Map<UUID, Acc> byRegister = new LinkedHashMap<>();
        Acc all = new Acc();
        for (Shift shift : period.shifts()) {
            // The register is looked up only when the shift names one. A shift whose effective
            // location differs from the one asked for is skipped.
            if (locationId != null && !locationId.equals(SaleLocations.effective(shift,
                    shift.getRegisterId() == null ? null
                            : registers.findById(shift.getRegisterId()).orElse(null)))) continue;
            ShiftReportResponse report = shiftService.getReport(shift.getId());
            // Shifts without a register share a single null key. Rows come out in the order each
            // register was first met.
            Acc reg = byRegister.computeIfAbsent(shift.getRegisterId(), id -> new Acc());
            // The same report feeds both the grand total and its register's total.
            for (Acc a : List.of(all, reg)) a.add(report);
            if (report.status() == ShiftStatus.OPEN) {
                // When a register has several open shifts, the last one iterated sets the opener
                // shown.
                reg.open = true;
                reg.openedBy = report.openedBy();
                reg.openedAt = report.openedAt();
            }
        }

        List<CashReportDtos.RegisterCash> rows = new ArrayList<>();
        // The name falls back to "Каса" when there is no id or the register is not found.
        // Registers with no open shift get a null drawer amount.
        byRegister.forEach((registerId, a) -> rows.add(new CashReportDtos.RegisterCash(registerId,
                registerId == null ? "Каса" : registers.findById(registerId).map(Register::getName).orElse("Каса"),
                a.open, a.openedBy, a.openedAt, a.fiscal(), a.nonFiscal,
                a.nonFiscalBills, a.deposits, a.withdrawals, a.open ? a.inDrawer : null)));

        // The grand total adds non-fiscal sales to the net fiscal sum.
        return new CashReportDtos.CashReport(start, end,
                all.fiscal(), all.cash, all.card, all.voucher,
                all.nonFiscal, all.nonFiscalBills,
                all.fiscal().add(all.nonFiscal),
                all.deposits, all.withdrawals, all.starting,
                // The drawer figure is only known for open shifts.
                all.openShifts > 0 ? all.inDrawer : null,
                all.openShifts, rows, locationId);
    }

    /** Per-method totals net of returns and the drawer movements of a set of shifts. */
    private static final class Acc {
        BigDecimal cash = ZERO;
        BigDecimal card = ZERO;
        BigDecimal voucher = ZERO;
        BigDecimal nonFiscal = ZERO;
        int nonFiscalBills;
        BigDecimal deposits = ZERO;
        BigDecimal withdrawals = ZERO;
        BigDecimal starting = ZERO;
        BigDecimal inDrawer = ZERO;
        int openShifts;
        boolean open;
        String openedBy;
        Instant openedAt;

        /**
         * Returns reduce only their own payment method; for example, cash sales of 100 with cash
         * returns of 20 add 80. Non-fiscal sales carry no returns, and expected cash is summed
         * only for open shifts.
         */
        void add(ShiftReportResponse r) {
            cash = cash.add(n(r.cashSalesTotal())).subtract(n(r.cashReturnsTotal()));
            card = card.add(n(r.cardSalesTotal())).subtract(n(r.cardReturnsTotal()));
            voucher = voucher.add(n(r.voucherSalesTotal())).subtract(n(r.voucherReturnsTotal()));
            nonFiscal = nonFiscal.add(n(r.nonFiscalSalesTotal()));
            nonFiscalBills += r.nonFiscalSalesCount();
            deposits = deposits.add(n(r.cashDepositsTotal()));
            withdrawals = withdrawals.add(n(r.cashWithdrawalsTotal()));
            starting = starting.add(n(r.startingCashAmount()));
            if (r.status() == ShiftStatus.OPEN) {
                inDrawer = inDrawer.add(n(r.expectedCashAmount()));
                openShifts++;
            }
        }

        /**
         * Net fiscal turnover is cash plus card plus voucher, each already net of returns.
         */
        BigDecimal fiscal() { return cash.add(card).add(voucher); }

        /**
         * A missing sum in a report counts as zero, so partial reports still add up.
         */
        private static BigDecimal n(BigDecimal v) { return v == null ? ZERO : v; }
    }
}
