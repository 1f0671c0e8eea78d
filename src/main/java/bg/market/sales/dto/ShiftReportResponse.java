package bg.market.sales.dto;

import bg.market.sales.domain.ShiftStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Report of one shift. Cash, card and voucher are kept apart for both sales and returns. Example:
 * counted 480.00 against expected 500.00 gives cashDifference −20.00, a shortage.
 */
public record ShiftReportResponse(
        UUID shiftId,
        /** Касата на смяната. */
        UUID registerId,
        ShiftStatus status,
        String openedBy,
        Instant openedAt,
        BigDecimal startingCashAmount,
        /** Cash taken on paid sales during the shift. */
        BigDecimal cashSalesTotal,
        /** Card taken on paid sales during the shift. */
        BigDecimal cardSalesTotal,
        /** Vouchers taken on paid sales during the shift. */
        BigDecimal voucherSalesTotal,
        /**
         * Cash, card and voucher returns separately: a card or voucher return
         * leaves the drawer untouched.
         */
        BigDecimal cashReturnsTotal,
        BigDecimal cardReturnsTotal,
        BigDecimal voucherReturnsTotal,
        BigDecimal expectedCashAmount,
        /** The last counted cash total, or null when the shift was never counted. */
        BigDecimal countedCashAmount,
        /** counted − expected; null when never counted. */
        BigDecimal cashDifference,
        String closedBy,
        Instant closedAt,
        int drawerOpenings,
        /** The cash counts of the shift. */
        List<CashCountResponse> cashCounts,
        /** Cash taken out during the shift. */
        BigDecimal cashWithdrawalsTotal,
        /** Cash put in during the shift. */
        BigDecimal cashDepositsTotal,
        /** The shift's non-fiscal sales: count and total. */
        int nonFiscalSalesCount,
        BigDecimal nonFiscalSalesTotal) {

    /**
     * One count within the shift, measured against what was expected at that moment. Example:
     * counted 210.50 against expected 200.00 gives a difference of 10.50.
     */
    public record CashCountResponse(
            Instant countedAt,
            String countedBy,
            /** What was expected at the moment of the count. */
            BigDecimal expectedCashAmount,
            BigDecimal countedCashAmount,
            /** counted − expected at the count. */
            BigDecimal difference,
            String note) {}
}
