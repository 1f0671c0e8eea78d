/*
 * Builds a per-day sales history for one location from the sales, shifts, registers and sale_lines
 * tables through a JdbcTemplate. Both public methods first validate the window with check and fall
 * back to DEFAULT_LOCATION when no location is given. They then turn the inclusive date range into
 * a half-open timestamp window in the server zone. sqlZone gives that zone's SQL name, so the
 * database groups rows by the same calendar days. dailyBills merges per-day bill and opened-shift
 * counts into a dense list. dailyDemand merges sold and returned quantities per day and article
 * into a TreeMap keyed by Key, so its output is sorted.
 */
package bg.market.sales.service;

import bg.market.sales.dto.SalesDemandDtos;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Дневни продажби — история по дни за търсенето:
 *
 * - {@link #dailyBills}: сметки (бонове) и отворени смени на ден;
 * - {@link #dailyDemand}: търсене по артикул на ден — продадено количество,
 *   бонове, максимално количество в един бон и върнато количество.
 *
 * Всички дни са в часовата зона на сървъра.
 */
@Service
public class SalesDemandService {

    /** Локацията по подразбиране, когато не е подадена. */
    public static final UUID DEFAULT_LOCATION =
            UUID.fromString("10000000-0000-4000-8000-000000000001");
    /** Най-дълъг допустим период в дни. */
    static final int MAX_DAYS = 1100;

    /** Условие за местоположението на продажба/смяна. */
    private static final String SALE_LOCATION =
            SaleLocations.saleSql("s", "sh", "r") + " = CAST(? AS uuid)";
    /**
     * Same placeholder comparison as SALE_LOCATION, but built only from shift and register
     * aliases, for queries that start from shifts rather than sales.
     */
    private static final String SHIFT_LOCATION =
            SaleLocations.shiftSql("sh", "r") + " = CAST(? AS uuid)";

    private final JdbcTemplate jdbc;

    public SalesDemandService(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Сметки (бонове) и отворени смени на ден за прозореца [from;to]. */
    @Transactional(readOnly = true)
    public SalesDemandDtos.DailyBills dailyBills(UUID locationId, LocalDate from, LocalDate to) {
        check(from, to);
        // A null location falls back to DEFAULT_LOCATION; the resolved id is echoed in the result
        // and bound as text for CAST(? AS uuid).
        UUID where = locationId == null ? DEFAULT_LOCATION : locationId;

        // The zone is read on each call, and the same zone drives both the Java window bounds and
        // the SQL day grouping, so result days line up with the window edges.
        ZoneId zone = ZoneId.systemDefault();
        String sqlZone     = sqlZone(zone);
        OffsetDateTime start = from.atStartOfDay(zone).toOffsetDateTime();
        // The end bound is midnight after to, and the queries use >= start and < end, so the whole
        // last day is included and no instant falls into two windows.
        OffsetDateTime end   = to.plusDays(1).atStartOfDay(zone).toOffsetDateTime();

        // Сметки = продажби със статус COMPLETED или RETURNED.
        Map<LocalDate, Integer> bills = new HashMap<>();
        // Placeholders bind by position in the order zone, start, end, location, because the AT
        // TIME ZONE in the SELECT list comes before the WHERE bounds; the \s keeps a space between
        // AND and the appended location expression.
        jdbc.query("""
                SELECT (s.completed_at AT TIME ZONE ?)::date AS day,
                       COUNT(*) AS bills
                FROM sales s
                LEFT JOIN shifts sh ON sh.id = s.shift_id
                LEFT JOIN registers r ON r.id = sh.register_id
                WHERE s.status IN ('COMPLETED', 'RETURNED')
                  AND s.completed_at >= ? AND s.completed_at < ?
                  AND\s""" + SALE_LOCATION + """
                GROUP BY day
                """,
                rs -> { bills.put(rs.getObject("day", LocalDate.class), rs.getInt("bills")); },
                sqlZone, start, end, where.toString());

        Map<LocalDate, Integer> shifts = new HashMap<>();
        // Shifts are counted by their opened_at day, whether or not any sale happened on them.
        jdbc.query("""
                SELECT (sh.opened_at AT TIME ZONE ?)::date AS day,
                       COUNT(*) AS opened
                FROM shifts sh
                LEFT JOIN registers r ON r.id = sh.register_id
                WHERE sh.opened_at >= ? AND sh.opened_at < ?
                  AND\s""" + SHIFT_LOCATION + """
                GROUP BY day
                """,
                rs -> { shifts.put(rs.getObject("day", LocalDate.class), rs.getInt("opened")); },
                sqlZone, start, end, where.toString());

        // Първата продажба в локацията.
        List<Timestamp> first = jdbc.query("""
                SELECT MIN(s.completed_at) AS first_at FROM sales s
                LEFT JOIN shifts sh ON sh.id = s.shift_id
                LEFT JOIN registers r ON r.id = sh.register_id
                WHERE s.status IN ('COMPLETED', 'RETURNED')
                  AND s.completed_at IS NOT NULL
                  AND\s""" + SALE_LOCATION,
                (rs, n) -> rs.getTimestamp("first_at"), where.toString());
        // MIN over no matching rows still returns one row holding null, so both an empty list and
        // a null value give a null firstSale; this query has no date window and looks at all sales
        // of the location.
        LocalDate firstSale = (!first.isEmpty() && first.get(0) != null)
                ? first.get(0).toInstant().atZone(zone).toLocalDate() : null;

        List<SalesDemandDtos.DayBills> days = new ArrayList<>();
        // Walks every day from from to to inclusive, so days without rows appear with zero counts;
        // check caps the loop at MAX_DAYS iterations.
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) {
            days.add(new SalesDemandDtos.DayBills(d,
                    bills.getOrDefault(d, 0), shifts.getOrDefault(d, 0)));
        }
        return new SalesDemandDtos.DailyBills(where, from, to, zone.getId(), firstSale, days);
    }

    /**
     * Orders by day first, then by article id, which fixes the output order of the TreeMap in
     * dailyDemand.
     */
    private record Key(LocalDate day, UUID articleId) implements Comparable<Key> {
        @Override public int compareTo(Key o) {
            int c = day.compareTo(o.day);
            return c != 0 ? c : articleId.compareTo(o.articleId);
        }
    }

    /**
     * Fields start at zero, so an entry created only by the returns query reports zero sold, zero
     * bills and zero maximum, and one created only by the sales query reports zero returned.
     */
    private static final class Accumulator {
        BigDecimal quantity = BigDecimal.ZERO;
        int bills;
        BigDecimal maxPerBill = BigDecimal.ZERO;
        BigDecimal returned = BigDecimal.ZERO;
    }

    /**
     * Дневно търсене по артикул за прозореца [from;to]. Количествата са
     * десетични; връщанията се броят по деня и мястото на връщането.
     */
    @Transactional(readOnly = true)
    public SalesDemandDtos.DailyDemand dailyDemand(UUID locationId, LocalDate from, LocalDate to) {
        check(from, to);
        UUID where = locationId == null ? DEFAULT_LOCATION : locationId;

        ZoneId zone = ZoneId.systemDefault();
        String sqlZone     = sqlZone(zone);
        OffsetDateTime start = from.atStartOfDay(zone).toOffsetDateTime();
        OffsetDateTime end   = to.plusDays(1).atStartOfDay(zone).toOffsetDateTime();

        // The sales query sums lines per bill first, then per day and article: an article with 2
        // in one bill and lines of 1 and 2 in another gives quantity 5, bills 2 and max_per_bill
        // 3.
        Map<Key, Accumulator> rows = new TreeMap<>();

        // Продадено количество, брой бонове и най-голямо количество в един
        // бон (включително боновете, върнати по-късно).
        jdbc.query("""
                WITH per_bill AS (
                    SELECT (s.completed_at AT TIME ZONE ?)::date AS day,
                           l.article_id, s.id AS sale_id,
                           SUM(l.quantity) AS qty
                    FROM sale_lines l
                    JOIN sales s ON s.id = l.sale_id
                    LEFT JOIN shifts sh ON sh.id = s.shift_id
                    LEFT JOIN registers r ON r.id = sh.register_id
                    WHERE l.removed = false
                      AND s.status IN ('COMPLETED', 'RETURNED')
                      AND s.completed_at >= ? AND s.completed_at < ?
                      AND\s""" + SALE_LOCATION + """
                    GROUP BY day, l.article_id, s.id)
                SELECT day, article_id, SUM(qty) AS quantity,
                       COUNT(*) AS bills, MAX(qty) AS max_per_bill
                FROM per_bill GROUP BY day, article_id
                """,
                rs -> {
                    Accumulator a = rows.computeIfAbsent(new Key(
                            rs.getObject("day", LocalDate.class),
                            rs.getObject("article_id", UUID.class)), k -> new Accumulator());
                    // Plain assignment is enough because GROUP BY day, article_id yields at most
                    // one row per key in this query.
                    a.quantity = rs.getBigDecimal("quantity");
                    a.bills = rs.getInt("bills");
                    a.maxPerBill = rs.getBigDecimal("max_per_bill");
                },
                sqlZone, start, end, where.toString());

        // Върнато количество по ден на връщане и локация на връщането.
        jdbc.query("""
                SELECT (s.returned_at AT TIME ZONE ?)::date AS day,
                       l.article_id, SUM(l.quantity) AS returned
                FROM sale_lines l
                JOIN sales s ON s.id = l.sale_id
                LEFT JOIN shifts rsh ON rsh.id = s.return_shift_id
                LEFT JOIN registers rr ON rr.id = rsh.register_id
                LEFT JOIN shifts sh ON sh.id = s.shift_id
                LEFT JOIN registers r ON r.id = sh.register_id
                WHERE l.removed = false
                  AND s.status = 'RETURNED'
                  AND s.returned_at >= ? AND s.returned_at < ?
                  AND\s""" + SaleLocations.returnSql("s", "sh", "r", "rsh", "rr") + """
                   = CAST(? AS uuid)
                GROUP BY day, l.article_id
                """,
                rs -> {
                    // Returns are keyed by their returned_at day and can land on a day with no
                    // sales of that article, creating a new entry there; the location test uses
                    // the return-shift and sale-shift aliases together.
                    Accumulator a = rows.computeIfAbsent(new Key(
                            rs.getObject("day", LocalDate.class),
                            rs.getObject("article_id", UUID.class)), k -> new Accumulator());
                    a.returned = rs.getBigDecimal("returned");
                },
                sqlZone, start, end, where.toString());

        List<SalesDemandDtos.ArticleDay> result = new ArrayList<>();
        // TreeMap iteration emits entries in Key order, day then article.
        rows.forEach((k, a) -> result.add(new SalesDemandDtos.ArticleDay(
                k.day(), k.articleId(), a.quantity, a.bills, a.maxPerBill, a.returned)));
        return new SalesDemandDtos.DailyDemand(where, from, to, zone.getId(), result);
    }

    static void check(LocalDate from, LocalDate to) {
        // A missing bound or a start after the end is rejected before any query runs.
        if (from == null || to == null || to.isBefore(from)) {
            throw new IllegalArgumentException(
                    "Периодът трябва да има начало и край, началото не след края.");
        }
        // DAYS.between excludes the end day, hence the +1: equal from and to count as 1 day, and a
        // span of 1100 days passes while 1101 throws.
        if (ChronoUnit.DAYS.between(from, to) + 1 > MAX_DAYS) {
            throw new IllegalArgumentException("Периодът е най-много " + MAX_DAYS + " дни.");
        }
    }

    /**
     * Име на зона за AT TIME ZONE. Фиксирано отместване в цели часове се
     * подава като Etc/GMT с обърнат знак; нулево или нецяло отместване
     * става UTC. Именуваните зони се подават както са, а GMT/UTC/UT
     * идентификаторите се свеждат до текущото им отместване.
     */
    static String sqlZone(ZoneId zone) {
        // A fixed offset is mapped to an Etc/GMT name only when it is a whole number of hours.
        if (zone instanceof ZoneOffset offset) {
            int secs = offset.getTotalSeconds();
            if (secs == 0 || secs % 3600 != 0) {
                // Нулево или нецяло отместване → UTC.
                return "UTC";
            }
            // В IANA Etc/GMT-2 е UTC+2 — знакът е обърнат.
            int hours = secs / 3600;
            // For -05:00, secs is -18000 and hours is -5, giving Etc/GMT+5.
            return hours > 0 ? "Etc/GMT-" + hours : "Etc/GMT+" + (-hours);
        }
        String id = zone.getId();
        if (id.startsWith("GMT") || id.startsWith("UTC") || id.startsWith("UT")) {
            // Ids such as GMT+03:00 wrap a fixed offset; their offset at the current instant is
            // fed back through the offset branch above.
            return sqlZone(zone.getRules().getOffset(Instant.now()));
        }
        // Other region ids are passed unchanged for the database to resolve.
        return id;
    }
}
