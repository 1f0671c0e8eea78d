package bg.market.sales.dto;

import bg.market.sales.domain.PaymentMethod;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * Sales report and top articles. Read-only views over completed sales.
 */
public final class SalesReportDtos {

    /**
     * Holder for the sales report shapes. The private constructor blocks instantiation.
     */
    private SalesReportDtos() {}

    /** Summary for a period — revenue, payment methods, cashiers, days, hours and top articles. */
    public record Summary(
            LocalDate from,
            LocalDate to,
            int bills,
            BigDecimal gross,
            BigDecimal discounts,
            BigDecimal revenue,
            BigDecimal averageBill,
            int returns,
            BigDecimal returnsValue,
            BigDecimal cost,
            BigDecimal profit,
            BigDecimal marginPercent,
            int linesWithoutCost,
            List<PaymentTotal> byPayment,
            List<CashierTotal> byCashier,
            List<DayTotal> byDay,
            List<HourTotal> byHour,
            List<ArticleTotal> topByRevenue,
            List<ArticleTotal> topByQuantity,
            /** VAT of the period, revenue without VAT and the number of lines without a VAT rate. */
            BigDecimal outputVat,
            BigDecimal revenueExclVat,
            int linesWithoutVat,
            /** The location the report covers. */
            UUID locationId) {}

    /**
     * One row per payment method with its bill count and amount. label is carried alongside the
     * enum value.
     */
    public record PaymentTotal(PaymentMethod method, String label, int bills, BigDecimal amount) {}

    /**
     * Per-cashier bills and revenue, with averageBill for that cashier alone.
     */
    public record CashierTotal(String cashier, int bills, BigDecimal revenue, BigDecimal averageBill) {}

    /**
     * One row per day of the period.
     */
    public record DayTotal(LocalDate day, int bills, BigDecimal revenue) {}

    /**
     * One row per hour with its bills and revenue.
     */
    public record HourTotal(int hour, int bills, BigDecimal revenue) {}

    /**
     * Totals for one article. costEstimated flags that the cost figure for this article is
     * estimated rather than taken as is. cost, profit and marginPercent sit beside it.
     */
    public record ArticleTotal(
            UUID articleId,
            String articleName,
            /** The group name of the article. */
            String groupName,
            BigDecimal quantity,
            int bills,
            BigDecimal revenue,
            BigDecimal cost,
            BigDecimal profit,
            BigDecimal marginPercent,
            boolean costEstimated) {}

    /** Totals for one article group. */
    public record GroupTotal(
            String groupName,
            int articles,
            BigDecimal quantity,
            BigDecimal revenue,
            BigDecimal cost,
            BigDecimal profit,
            BigDecimal marginPercent) {}

    /** Article sales for a period, by article and by group. */
    public record ArticleSales(
            LocalDate from,
            LocalDate to,
            int articles,
            BigDecimal revenue,
            BigDecimal cost,
            BigDecimal profit,
            BigDecimal marginPercent,
            int linesWithoutCost,
            List<ArticleTotal> byArticle,
            List<GroupTotal> byGroup,
            /** The location the analysis covers. */
            UUID locationId) {}
}
