package bg.market.sales.dto;

import java.time.Instant;

/**
 * Sales activity of a location's registers.
 *
 * <ul>
 *   <li>{@code hours} — sales activity per hour;</li>
 *   <li>{@code zeroWeeks} — per weekday, the weeks in which that weekday sold nothing;</li>
 *   <li>{@code historyDays} — how many days of history the figures cover;</li>
 *   <li>{@code lastSaleAt} — the last sale; may be null;</li>
 *   <li>{@code recentPending} — recent pending items;</li>
 *   <li>{@code zone} — the location's zone; may be null;</li>
 *   <li>{@code samples} — the sale count per weekday.</li>
 * </ul>
 */
public record SaleActivity(double[] hours, int[] zeroWeeks, int historyDays, Instant lastSaleAt,
                           long recentPending, String zone, int[] samples) {}
