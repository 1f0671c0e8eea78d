/*
 * Builds sales totals per operator for one shift, or for all shifts in a date range, optionally
 * limited to one register. Both public methods reduce their input to a list of shift ids and a
 * count of open shifts, then pass these to report. report runs four aggregate queries and adds
 * each result row to two accumulators: the overall total and that row's operator. Operators are
 * kept in a map sorted by name, and amounts are rounded to two decimals only when the DTOs are
 * built.
 */
package bg.market.sales.service;

import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.OperatorTotalsDtos;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-operator totals for a single shift or for the shifts of a period, grouped by
 * operator and payment method, plus an overall total row.
 */
@Service
public class OperatorTotalsService {

    /** Label of the overall total row (not an operator). */
    static final String TOTAL = "Общо";

    /** Shown for rows recorded with no operator name. */
    private static final String NO_NAME = "-";

    /**
     * Returned by scale for any zero sum, so zero amounts always come out as 0.00 whatever scale
     * the sum had.
     */
    private static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);

    private final SaleRepository sales;
    private final ShiftRepository shifts;
    private final CashReportService cashReport;

    public OperatorTotalsService(SaleRepository sales, ShiftRepository shifts, CashReportService cashReport) {
        this.sales = sales;
        this.shifts = shifts;
        this.cashReport = cashReport;
    }

    @Transactional(readOnly = true)
    public OperatorTotalsDtos.Report forShift(UUID shiftId) {
        Shift shift = shifts.findById(shiftId)
            .orElseThrow(() -> new NoSuchElementException("Смяната не е намерена: " + shiftId));
        // A single-shift report has no period bounds, so from and to are null; the open count is 1
        // if this shift is still open, otherwise 0.
        return report(null, null, List.of(shift.getId()), shift.getStatus() == ShiftStatus.OPEN ? 1 : 0);
    }

    /** Per-operator totals across the shifts of the period, optionally one register. */
    @Transactional(readOnly = true)
    public OperatorTotalsDtos.Report forPeriod(LocalDate from, LocalDate to, UUID registerId) {
        // The period's shifts and its resolved bounds come from the cash report service, and those
        // bounds, not the raw arguments, go into the report.
        CashReportService.Period period = cashReport.shifts(from, to);
        List<UUID> ids = new ArrayList<>();
        int open = 0;
        for (Shift s : period.shifts()) {
            // A null registerId keeps shifts from every register.
            if (registerId != null && !registerId.equals(s.getRegisterId())) {
                continue;
            }
            ids.add(s.getId());
            if (s.getStatus() == ShiftStatus.OPEN) {
                open++;
            }
        }
        return report(period.from(), period.to(), ids, open);
    }

    private OperatorTotalsDtos.Report report(LocalDate from, LocalDate to, List<UUID> ids, int openShifts) {
        Acc total = new Acc();
        Map<String, Acc> byOperator = new TreeMap<>();
        // An empty id list skips every query and yields zero shifts, no operator rows and an
        // all-zero total row.
        if (!ids.isEmpty()) {
            // Each row is [operator, payment method, amount]; the amount is added to both the
            // overall total and that operator's accumulator, which of creates on first sight.
            for (Object[] r : sales.sumSalesByOperatorAndMethod(ids)) {
                BigDecimal amount = money(r[2]);
                for (Acc a : List.of(total, of(byOperator, r[0]))) {
                    a.sale((PaymentMethod) r[1], amount);
                }
            }
            for (Object[] r : sales.countSalesByOperator(ids)) {
                int c = count(r[1]);
                for (Acc a : List.of(total, of(byOperator, r[0]))) {
                    a.bills += c;
                }
            }
            for (Object[] r : sales.sumReturnsByOperatorAndMethod(ids)) {
                BigDecimal amount = money(r[3]);
                // Return rows carry two name columns: the first is used when non-null, otherwise
                // the second, so each return goes to exactly one operator; index 2 is the method
                // and 3 the amount.
                for (Acc a : List.of(total, of(byOperator, r[0] != null ? r[0] : r[1]))) {
                    a.returned((PaymentMethod) r[2], amount);
                }
            }
            // Rows are [operator, count, amount].
            for (Object[] r : sales.nonFiscalByOperator(ids)) {
                int c = count(r[1]);
                BigDecimal amount = money(r[2]);
                for (Acc a : List.of(total, of(byOperator, r[0]))) {
                    a.nonFiscalCount += c;
                    a.nonFiscalTotal = a.nonFiscalTotal.add(amount);
                }
            }
        }
        List<OperatorTotalsDtos.OperatorTotals> operators = new ArrayList<>();
        // TreeMap iteration yields operator rows in name order; the total row is passed separately
        // and is not in this list.
        byOperator.forEach((name, acc) -> operators.add(acc.totals(name)));
        return new OperatorTotalsDtos.Report(from, to, ids.size(), openShifts, operators, total.totals(TOTAL));
    }

    private static Acc of(Map<String, Acc> byOperator, Object name) {
        // Null, empty and whitespace-only names all collapse into one "-" row; for example, null
        // and "  " add to the same accumulator.
        String operator = name == null || name.toString().isBlank() ? NO_NAME : name.toString();
        return byOperator.computeIfAbsent(operator, n -> new Acc());
    }

    private static BigDecimal money(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Other number types are parsed from their string form; for example, a Double 12.5 becomes
        // 12.5.
        return value instanceof BigDecimal b ? b : new BigDecimal(value.toString());
    }

    private static int count(Object value) {
        return value == null ? 0 : ((Number) value).intValue();
    }

    /** Running per-operator accumulator. */
    private static final class Acc {
        int bills;
        BigDecimal cashSales = BigDecimal.ZERO;
        BigDecimal cardSales = BigDecimal.ZERO;
        BigDecimal voucherSales = BigDecimal.ZERO;
        BigDecimal cashReturns = BigDecimal.ZERO;
        BigDecimal cardReturns = BigDecimal.ZERO;
        BigDecimal voucherReturns = BigDecimal.ZERO;
        int nonFiscalCount;
        BigDecimal nonFiscalTotal = BigDecimal.ZERO;

        /**
         * Any other method, or null, is ignored, so its amount counts toward neither the
         * per-method columns nor net.
         */
        void sale(PaymentMethod method, BigDecimal amount) {
            if (method == PaymentMethod.CASH) {
                cashSales = cashSales.add(amount);
            } else if (method == PaymentMethod.CARD) {
                cardSales = cardSales.add(amount);
            } else if (method == PaymentMethod.VOUCHER) {
                voucherSales = voucherSales.add(amount);
            }
        }

        void returned(PaymentMethod method, BigDecimal amount) {
            if (method == PaymentMethod.CASH) {
                cashReturns = cashReturns.add(amount);
            } else if (method == PaymentMethod.CARD) {
                cardReturns = cardReturns.add(amount);
            } else if (method == PaymentMethod.VOUCHER) {
                voucherReturns = voucherReturns.add(amount);
            }
        }

        OperatorTotalsDtos.OperatorTotals totals(String name) {
            // Net is all sales minus all returns; for example, cash 100 plus card 50 minus a cash
            // return of 20 gives 130.00. Non-fiscal sums are not included.
            BigDecimal net = cashSales.add(cardSales).add(voucherSales)
                .subtract(cashReturns).subtract(cardReturns).subtract(voucherReturns);
            return new OperatorTotalsDtos.OperatorTotals(name, bills, scale(cashSales), scale(cardSales),
                scale(voucherSales), scale(cashReturns), scale(cardReturns), scale(voucherReturns),
                scale(net), nonFiscalCount, scale(nonFiscalTotal));
        }

        private static BigDecimal scale(BigDecimal value) {
            // HALF_UP rounding turns 10.005 into 10.01.
            return value.signum() == 0 ? ZERO : value.setScale(2, RoundingMode.HALF_UP);
        }
    }
}
