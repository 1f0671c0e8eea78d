/*
 * Shapes for the operator journal-totals report: Report carries the period, shift counts, one
 * OperatorTotals row per operator and a combined total row of the same shape.
 */
package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public final class OperatorTotalsDtos {

    /**
     * Private so that nothing outside can create this holder; its nested records are its only
     * content.
     */
    private OperatorTotalsDtos() {}

    /**
     * Journal totals for one operator within the selected period.
     */
    public record OperatorTotals(
            String operator,
            int bills,
            BigDecimal cashSales,
            BigDecimal cardSales,
            BigDecimal voucherSales,
            BigDecimal cashReturns,
            BigDecimal cardReturns,
            BigDecimal voucherReturns,
            BigDecimal net,
            int nonFiscalCount,
            BigDecimal nonFiscalTotal) {}

    /**
     * The from and to dates bound the period; total reuses the per-operator shape for the combined
     * figures.
     */
    public record Report(
            LocalDate from,
            LocalDate to,
            int shifts,
            /** Shifts still open in the period. */
            int openShifts,
            List<OperatorTotals> operators,
            OperatorTotals total) {}
}
