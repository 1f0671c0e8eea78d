/*
 * Groups the records of the cash report. CashReport carries period-wide fiscal (cash, card and
 * voucher), non-fiscal, deposit, withdrawal and drawer totals, and its registers list holds one
 * RegisterCash per register with that register's own figures. The records carry no logic: counts
 * such as nonFiscalBills and openShifts are plain ints next to BigDecimal amounts.
 */
package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The cash report: global totals and a per-register breakdown.
 */
public final class CashReportDtos {

    /**
     * The private constructor blocks instantiation, so the class only serves as a namespace for
     * the nested records.
     */
    private CashReportDtos() {}

    /**
     * {@code locationId} echoes the shop filter.
     */
    public record CashReport(
            LocalDate from,
            LocalDate to,
            BigDecimal fiscal,
            BigDecimal fiscalCash,
            BigDecimal fiscalCard,
            BigDecimal fiscalVoucher,
            BigDecimal nonFiscal,
            int nonFiscalBills,
            BigDecimal total,
            BigDecimal deposits,
            BigDecimal withdrawals,
            BigDecimal startingCash,
            BigDecimal inDrawers,
            int openShifts,
            List<RegisterCash> registers,
            UUID locationId
    ) {}

    /** One register's rows. */
    public record RegisterCash(
            UUID registerId,
            String name,
            boolean open,
            String openedBy,
            Instant openedAt,
            BigDecimal fiscal,
            BigDecimal nonFiscal,
            int nonFiscalBills,
            BigDecimal deposits,
            BigDecimal withdrawals,
            BigDecimal inDrawer
    ) {}
}
