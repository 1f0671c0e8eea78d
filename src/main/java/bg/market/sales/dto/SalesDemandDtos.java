package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Shapes for daily demand figures and the weekly working schedule.
 */
public final class SalesDemandDtos {

    /**
     * Holder for the demand and weekly schedule shapes. The private constructor blocks
     * instantiation. WorkingWeekRequest holds one string per DayOfWeek, and since it is a Map, a
     * day may be absent from it. DailyBills.firstSaleDay may be null.
     */
    private SalesDemandDtos() {}

    /** One day of one article. */
    public record ArticleDay(LocalDate day, UUID articleId, BigDecimal quantity, int bills,
                             BigDecimal maxPerBill, BigDecimal returned) {}

    /** Per-day bill count and number of shifts opened. */
    public record DayBills(LocalDate day, int bills, int shiftsOpened) {}

    /**
     * The bill counts for the window, plus {@code firstSaleDay}; {@code firstSaleDay} may be null.
     */
    public record DailyBills(UUID locationId, LocalDate from, LocalDate to, String zone,
                             LocalDate firstSaleDay, List<DayBills> days) {}

    /** Per-day counts for the articles in the window. */
    public record DailyDemand(UUID locationId, LocalDate from, LocalDate to, String zone,
                              List<ArticleDay> rows) {}

    /** One working day of the weekly schedule; {@code opens}/{@code closes} and {@code text} describe the day. */
    public record WorkingDay(DayOfWeek dayOfWeek, String state, String opens, String closes, String text) {}

    /** The weekly schedule: whether it is filled, its days and whether it is the location's own. */
    public record WorkingWeek(boolean filled, List<WorkingDay> days, boolean own) {}

    /** Request body for the weekly schedule, keyed by day. */
    public record WorkingWeekRequest(
            Map<DayOfWeek, String> days) {}

    /** The location's week with when and by whom it was last updated. */
    public record LocationWeek(UUID locationId, WorkingWeek week, Instant updatedAt, String updatedBy) {}
}
