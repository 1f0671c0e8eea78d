/*
 * Computes net revenue for a date range, optionally for one location, split by VAT rate. Two
 * grouped queries built by shares() return gross per rate for sales completed in the range and for
 * sales returned in the range. add() collects these into one map keyed by rate, holding a sold
 * slot and a returned slot. Two count queries give the bill and return totals. Unrated gross is
 * then folded into the 20% bucket, and each rate is split into its excl-VAT and VAT parts, which
 * are summed into the totals.
 */
package bg.market.sales.service;

import bg.market.sales.dto.NetRevenueDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Net revenue from settled receipts, split by VAT rate: sold minus returned, with the net excluding VAT and
 * the VAT part per rate. Lines without a VAT rate are treated as 20%.
 */
@Service
public class NetRevenueService {

    /**
     * Day boundaries for the range are computed in this zone, not the server's.
     */
    static final ZoneId SHOP_ZONE = ZoneId.of("Europe/Sofia");
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);
    private static final BigDecimal STANDARD_RATE = new BigDecimal("20");
    /**
     * Stands for lines whose vat_percent is NULL; the SQL writes -1 for them through COALESCE.
     */
    private static final BigDecimal NO_RATE = BigDecimal.ONE.negate();

    private final JdbcTemplate jdbc;

    public NetRevenueService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Transactional(readOnly = true)
    public NetRevenueDtos.NetRevenue netRevenue(LocalDate from, LocalDate to, UUID locationId) {
        // Passes the range to SalesDemandService.check before any query runs.
        SalesDemandService.check(from, to);
        var zone = SHOP_ZONE;
        var start = from.atStartOfDay(zone).toOffsetDateTime();
        // The end is the start of the day after `to`, and the queries use `< end`, so the whole of
        // the last day is included.
        var end = to.plusDays(1).atStartOfDay(zone).toOffsetDateTime();
        String where = locationId == null ? null : locationId.toString();

        // Per-receipt gross by VAT rate: the receipt total is apportioned across its rates by each rate's
        // share of the discounted line totals.
        // Lines without a recorded rate (NULL = -1) are folded into 20% after the sums.
        Map<BigDecimal, BigDecimal[]> rates = new java.util.TreeMap<>(); // rate → { sold, returned }
        // An array, so the row callback lambda can increment it.
        int[] linesWithoutRate = {0};
        // Optional location filter on the location resolved from the receipt's shift/register.
        String soldLoc = where == null ? "" : " AND " + SaleLocations.saleSql("s", "sh", "r") + " = CAST(? AS uuid)";
        java.util.List<Object> soldArgs = new java.util.ArrayList<>(java.util.List.of(start, end));
        if (where != null) {
            soldArgs.add(where);
        }
        // A RETURNED sale whose completion falls in the range still counts as sold here; its
        // return is subtracted by the second query.
        jdbc.query(shares("s.status IN ('COMPLETED', 'RETURNED') AND s.completed_at >= ? AND s.completed_at < ?"
                        + soldLoc,
                        "LEFT JOIN shifts sh ON sh.id = s.shift_id LEFT JOIN registers r ON r.id = sh.register_id"),
            rs -> {
                add(rates, rs.getBigDecimal("rate"), 0, rs.getBigDecimal("gross"));
                // Only the sold query counts unrated lines, so returned unrated lines are not
                // added to this figure.
                if (rs.getBigDecimal("rate").compareTo(NO_RATE) == 0) {
                    linesWithoutRate[0] += rs.getInt("lines");
                }
            }, soldArgs.toArray());

        String returnedLoc = where == null ? "" : " AND " + SaleLocations.returnSql("s", "sh", "r", "rsh", "rr") + " = CAST(? AS uuid)";
        // Reuses soldArgs because its placeholders come in the same order: start, end, then the
        // optional location.
        jdbc.query(shares("s.status = 'RETURNED' AND s.returned_at >= ? AND s.returned_at < ?" + returnedLoc,
                "LEFT JOIN shifts rsh ON rsh.id = s.return_shift_id LEFT JOIN registers rr ON rr.id = rsh.register_id"
                        + " LEFT JOIN shifts sh ON sh.id = s.shift_id LEFT JOIN registers r ON r.id = sh.register_id"),
            (RowCallbackHandler) rs -> add(rates, rs.getBigDecimal("rate"), 1, rs.getBigDecimal("gross")),
            soldArgs.toArray());

        // Counts receipts completed in the range, including ones later returned, with the same
        // location filter as the sold shares.
        Integer bills = jdbc.queryForObject("SELECT COUNT(*) FROM sales s "
                        + "LEFT JOIN shifts sh ON sh.id = s.shift_id LEFT JOIN registers r ON r.id = sh.register_id WHERE "
                        + "s.status IN ('COMPLETED', 'RETURNED') AND s.completed_at >= ? AND s.completed_at < ?"
                        + soldLoc, Integer.class,
                soldArgs.toArray());
        Integer returns = jdbc.queryForObject("SELECT COUNT(*) FROM sales s "
                        + "LEFT JOIN shifts rsh ON rsh.id = s.return_shift_id LEFT JOIN registers rr ON rr.id = rsh.register_id"
                        + " LEFT JOIN shifts sh ON sh.id = s.shift_id LEFT JOIN registers r ON r.id = sh.register_id "
                        + "WHERE s.status = 'RETURNED' AND s.returned_at >= ? AND s.returned_at < ?" + returnedLoc,
                Integer.class, soldArgs.toArray());

        // Receipts without a rate are read as 20%.
        var unrated = rates.remove(NO_RATE.setScale(2));
        // The lookup key matches add(), which stores rates at scale 2, so -1 is stored under
        // -1.00.
        if (unrated != null) {
            // Creates the 20% bucket if no rated line had 20%, so unrated gross is never lost.
            var standard = rates.computeIfAbsent(STANDARD_RATE.setScale(2),
                    k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            standard[0] = standard[0].add(unrated[0]);
            standard[1] = standard[1].add(unrated[1]);
        }

        var byRate = new java.util.ArrayList<NetRevenueDtos.ByRate>();
        BigDecimal sold = BigDecimal.ZERO, returned = BigDecimal.ZERO, netExclVat = BigDecimal.ZERO, vat = BigDecimal.ZERO;
        for (var e : rates.entrySet()) {
            BigDecimal rate = e.getKey();
            // Each rate is rounded to cents before it is added in, so the totals are sums of
            // rounded per-rate values.
            BigDecimal rateSold = money(e.getValue()[0]);
            BigDecimal rateReturned = money(e.getValue()[1]);
            BigDecimal net = rateSold.subtract(rateReturned);
            // Per-rate excl-VAT = net / (1 + r/100); zero-rated (r=0) has no VAT component.
            BigDecimal exclVat = rate.signum() <= 0
                    ? net
                    : money(net.multiply(HUNDRED).divide(HUNDRED.add(rate), 6, RoundingMode.HALF_UP));
            // VAT is net minus excl-VAT, so the two parts always add up exactly to the rounded
            // net. For example, net 120.00 at 20% gives 100.00 excl-VAT and 20.00 VAT.
            byRate.add(new NetRevenueDtos.ByRate(rate, rateSold, rateReturned, exclVat, net.subtract(exclVat)));
            sold = sold.add(rateSold);
            returned = returned.add(rateReturned);
            netExclVat = netExclVat.add(exclVat);
            vat = vat.add(net.subtract(exclVat));
        }
        BigDecimal reducedNet = sold.subtract(returned);
        return new NetRevenueDtos.NetRevenue(locationId, from, to,
                bills == null ? 0 : bills, returns == null ? 0 : returns,
                sold, returned, reducedNet, vat, netExclVat, byRate, linesWithoutRate[0]);
    }

    /** Gross per VAT rate: each receipt's total split by the rates' shares of its discounted line totals,
     *  plus the number of lines per rate. */
    private static String shares(String condition, String routing) {
        // Inner query, per receipt and rate: total_amount × (rate's discounted line sum ÷
        // receipt's discounted line sum). For example, total 45 with 30 at 20% and 20 at 9% gives
        // 27 and 18. NULLIF turns a zero divisor into NULL, so that receipt's share is NULL and
        // add() adds it as zero.
        return "SELECT rate, SUM(share) AS gross, SUM(lines) AS lines FROM ("
                + "SELECT s.id, COALESCE(l.vat_percent, -1) AS rate, COUNT(*) AS lines, "
                + "COALESCE(s.total_amount, 0) * SUM(l.line_total - l.discount_amount) "
                + "/ NULLIF(SUM(SUM(l.line_total - l.discount_amount)) OVER (PARTITION BY s.id), 0) AS share "
                + "FROM sales s JOIN sale_lines l ON l.sale_id = s.id AND l.removed = false " + routing
                + " WHERE " + condition + " GROUP BY s.id, s.total_amount, COALESCE(l.vat_percent, -1)) x "
                + "GROUP BY rate";
    }

    /** rows → grossByRate[slot] (0 sold, 1 returned). */
    private static void add(Map<BigDecimal, BigDecimal[]> rates, BigDecimal rate, int slot, BigDecimal gross) {
        // Normalising the rate to two decimals keeps a rate such as 20 and 20.00 in one bucket.
        var sums = rates.computeIfAbsent(rate.setScale(2, RoundingMode.HALF_UP),
                k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        sums[slot] = sums[slot].add(gross == null ? BigDecimal.ZERO : gross);
    }

    private static BigDecimal money(BigDecimal value) {
        // Half-up rounding to cents, used for every per-rate amount.
        return value.setScale(2, RoundingMode.HALF_UP);
    }
}
