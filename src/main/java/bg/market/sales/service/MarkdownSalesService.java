/*
 * Reports the sale lines sold at a markdown sticker's price, grouped by shop day. saved turns the
 * date range into a span of instants in the shop zone and runs one grouped query over completed
 * sales. It maps each row to a Day with money rounded to cents, then passes the days to total,
 * which sums them into the Saved report.
 */
package bg.market.sales.service;

import bg.market.sales.dto.MarkdownSalesDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lines sold at a markdown sticker's price, per shop day.
 */
@Service
public class MarkdownSalesService {

    /**
     * The shop's day, in the same zone {@link NetRevenueService} counts in.
     */
    static final ZoneId SHOP_ZONE = NetRevenueService.SHOP_ZONE;

    private final JdbcTemplate jdbc;

    public MarkdownSalesService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Transactional(readOnly = true)
    public MarkdownSalesDtos.Saved saved(LocalDate from, LocalDate to, UUID locationId) {
        SalesDemandService.check(from, to);
        // The span is half-open: from the start of from to the start of the day after to, both in
        // the shop zone, so a range where from equals to covers exactly that one shop day.
        OffsetDateTime start = from.atStartOfDay(SHOP_ZONE).toOffsetDateTime();
        OffsetDateTime end = to.plusDays(1).atStartOfDay(SHOP_ZONE).toOffsetDateTime();

        // Placeholder order matters: the zone id feeds AT TIME ZONE in the select list, then start
        // and end feed the WHERE bounds, and the location is appended last.
        List<Object> args = new ArrayList<>(List.of(SHOP_ZONE.getId(), start, end));
        String where = "";
        if (locationId != null) {
            where = " AND " + SaleLocations.saleSql("s", "sh", "r") + " = CAST(? AS uuid)";
            // The location is bound as text and cast to uuid in SQL, compared with the location
            // expression built over the s, sh and r aliases.
            args.add(locationId.toString());
        }

        // Only non-removed lines carrying a markdown id are counted. at_previous falls back to the
        // unit price when the line has no previous price, and without_cost counts lines whose cost
        // is null.
        List<MarkdownSalesDtos.Day> days = jdbc.query(
                "SELECT (s.completed_at AT TIME ZONE ?)::date AS day, "
                        + "COUNT(*) AS lines, "
                        + "COALESCE(SUM(l.quantity), 0) AS quantity, "
                        + "COALESCE(SUM(l.line_total - l.discount_amount), 0) AS revenue, "
                        + "COALESCE(SUM(l.line_total), 0) AS at_new, "
                        + "COALESCE(SUM(COALESCE(l.markdown_previous_price, l.unit_price) * l.quantity), 0) AS at_previous, "
                        + "COALESCE(SUM(l.cost_amount), 0) AS cost, "
                        + "COALESCE(SUM(CASE WHEN l.cost_amount IS NULL THEN 1 ELSE 0 END), 0) AS without_cost "
                        + "FROM sales s "
                        + "JOIN sale_lines l ON l.sale_id = s.id AND l.removed = false AND l.markdown_id IS NOT NULL "
                        + "LEFT JOIN shifts sh ON sh.id = s.shift_id "
                        + "LEFT JOIN registers r ON r.id = sh.register_id "
                        + "WHERE s.status = 'COMPLETED' AND s.completed_at >= ? AND s.completed_at < ?"
                        + where
                        + " GROUP BY day ORDER BY day",
                (RowMapper<MarkdownSalesDtos.Day>) (rs, n) -> {
                    BigDecimal atPrevious = money(rs.getBigDecimal("at_previous"));
                    // The loss is at_previous minus at_new, floored at zero: 12.00 against 9.50
                    // gives 2.50, while 9.00 against 9.50 gives 0.
                    return new MarkdownSalesDtos.Day(
                            rs.getObject("day", LocalDate.class),
                            rs.getInt("lines"),
                            rs.getBigDecimal("quantity"),
                            money(rs.getBigDecimal("revenue")),
                            atPrevious,
                            money(atPrevious.subtract(rs.getBigDecimal("at_new"))).max(BigDecimal.ZERO),
                            money(rs.getBigDecimal("cost")),
                            rs.getInt("without_cost"));
                },
                args.toArray());

        return total(locationId, from, to, days);
    }

    // The total is the sum of the days.
    static MarkdownSalesDtos.Saved total(UUID locationId, LocalDate from, LocalDate to,
                                         List<MarkdownSalesDtos.Day> days) {
        // Each day's loss is already floored, so the total loss is the sum of the floored values.
        // Days with no lines have no row, and an empty list yields all zeros.
        int lines = 0;
        int withoutCost = 0;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal atPrevious = BigDecimal.ZERO;
        BigDecimal loss = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        for (MarkdownSalesDtos.Day d : days) {
            lines += d.lines();
            withoutCost += d.linesWithoutCost();
            quantity = quantity.add(d.quantity());
            revenue = revenue.add(d.revenue());
            atPrevious = atPrevious.add(d.atPrevious());
            loss = loss.add(d.markdownLoss());
            cost = cost.add(d.cost());
        }
        return new MarkdownSalesDtos.Saved(locationId, from, to, lines, quantity,
                money(revenue), money(atPrevious), money(loss), money(cost),
                withoutCost, List.copyOf(days));
    }

    /**
     * A null value counts as zero, and the result is rounded half up to two places.
     */
    private static BigDecimal money(BigDecimal value) {
        return (value == null ? BigDecimal.ZERO : value).setScale(2, RoundingMode.HALF_UP);
    }
}
