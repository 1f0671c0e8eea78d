package bg.market.sales.service;

import bg.market.sales.dto.SaleActivity;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Активност на продажбите по час от седмицата и брой сметки, които
 * в момента са в процес на работа.
 */
@Service
public class SaleActivityService {

    /** Прозорец по подразбиране в седмици. */
    public static final int DEFAULT_WEEKS = 8;

    /** Най-много седмици назад, които могат да се поискат. */
    static final int MAX_WEEKS = 52;

    /** "В процес сега" = PENDING продажба, променена в този интервал. */
    static final Duration RECENT_PENDING = Duration.ofMinutes(30);

    /**
     * Returned sales count as settled too, so they add to the hourly counts and to the first and
     * last settled moments.
     */
    private static final String SETTLED = "s.status IN ('COMPLETED', 'RETURNED')";

    /* Обектът на продажбата се определя чрез смяната и касата ѝ. */
    private static final String JOIN_LOCATION =
            " LEFT JOIN shifts sh ON sh.id = s.shift_id LEFT JOIN registers r ON r.id = sh.register_id";
    /**
     * The location is bound as a string and cast to uuid in SQL, which is why where() adds
     * location.toString() and not the UUID.
     */
    private static final String SALE_LOCATION =
            " AND " + SaleLocations.saleSql("s", "sh", "r") + " = CAST(? AS uuid)";

    private final Reads reads;
    private final Clock clock;

    @Autowired
    public SaleActivityService(JdbcTemplate jdbc) {
        // The hour-of-week slots and the day boundaries follow the JVM default zone through this
        // clock.
        this(new JdbcReads(jdbc), Clock.systemDefaultZone());
    }

    /** Позволява подаване на собствен източник на данни и часовник. */
    SaleActivityService(Reads reads, Clock clock) {
        this.reads = reads;
        this.clock = clock;
    }

    /**
     * @param weeks    колко седмици назад да се гледа (1..{@value #MAX_WEEKS}).
     *                 Реално се ползва по-малкото от това и наличната история.
     * @param location обект; {@code null} — всички.
     */
    @Transactional(readOnly = true)
    public SaleActivity activity(int weeks, UUID location) {
        // Anything outside 1..52 is rejected before any query runs.
        if (weeks < 1 || weeks > MAX_WEEKS)
            throw new IllegalArgumentException("Седмиците са от 1 до " + MAX_WEEKS + ".");

        ZoneId zone = clock.getZone();
        Instant now = clock.instant();
        LocalDate today = LocalDate.ofInstant(now, zone);
        // The window start is a whole number of weeks back, so every weekday appears the same
        // number of times, e.g. weeks 8 gives 56 days before today.
        LocalDate from = today.minusDays(weeks * 7L);

        // Element 0 is the first settled moment and element 1 the last; both are null when nothing
        // is settled.
        Instant[] bounds = reads.firstAndLastSettled(location);
        LocalDate firstDay = bounds[0] == null ? null : LocalDate.ofInstant(bounds[0], zone);
        // Truncated to the hour so the hour of the first sale counts as a sample, e.g. a first
        // sale at 14:37 gives 14:00.
        LocalDateTime firstHour = bounds[0] == null
                ? null : LocalDateTime.ofInstant(bounds[0], zone).truncatedTo(ChronoUnit.HOURS);
        /* Без нито една приключена продажба почасовите цифри не се четат. */
        Map<LocalDateTime, Integer> perHour = firstDay == null
                ? Map.of()
                : reads.settledPerHour(from.atStartOfDay(zone).toInstant(),
                        today.atStartOfDay(zone).toInstant(), zone, location);
        // Pending sales are counted even when there is no settled history.
        long pending = reads.pendingTouchedSince(now.minus(RECENT_PENDING), location);

        /* Медиани, нулеви седмици и брой проби идват от едни и същи проби. */
        List<List<Integer>> samples = samples(perHour, firstHour, today, weeks, zone);
        // The medians, zero weeks and sample counts all come from the same samples, so each slot's
        // three values agree.
        return new SaleActivity(
                medians(samples), zeroWeeks(samples), historyDays(firstDay, today, weeks),
                bounds[1], pending, zone.getId(), sampleCounts(samples));
    }

    /** Брой проби, от които е изчислена медианата за всеки час от седмицата. */
    static int[] sampleCounts(List<List<Integer>> samples) {
        // There are 168 slots, one per hour of the week, with slot 0 at Monday 00:00.
        int[] counts = new int[24 * 7];
        for (int slot = 0; slot < counts.length; slot++) counts[slot] = samples.get(slot).size();
        return counts;
    }

    /** Дни история преди днес, ограничени до поискания прозорец. */
    static int historyDays(LocalDate firstDay, LocalDate today, int weeks) {
        // Without history, or when the first sale was today, there are no complete days.
        if (firstDay == null || !firstDay.isBefore(today)) return 0;
        // Capped at the window, e.g. a first sale 100 days back with weeks 8 gives 56.
        return (int) Math.min(ChronoUnit.DAYS.between(firstDay, today), weeks * 7L);
    }

    /**
     * Медиана за всеки час от седмицата; вж.
     * {@link #samples(Map, LocalDate, LocalDate, int, ZoneId)}.
     */
    static double[] medians(Map<LocalDateTime, Integer> perHour,
                            LocalDate firstDay, LocalDate today, int weeks, ZoneId zone) {
        // The first day is taken from its midnight, so all of its hours are samples.
        return medians(samples(perHour, firstDay, today, weeks, zone));
    }

    static double[] medians(List<List<Integer>> samples) {
        double[] hours = new double[24 * 7];
        for (int slot = 0; slot < hours.length; slot++) {
            // A slot with no samples gets 0.
            hours[slot] = median(samples.get(slot));
        }
        return hours;
    }

    /* В колко от пробите за всеки час от седмицата няма нито една продажба. */
    static int[] zeroWeeks(List<List<Integer>> samples) {
        int[] zeros = new int[24 * 7];
        for (int slot = 0; slot < zeros.length; slot++) {
            // Hours with no sales row become explicit 0 samples, and those are what is counted
            // here.
            zeros[slot] = (int) samples.get(slot).stream().filter(n -> n == 0).count();
        }
        return zeros;
    }

    /**
     * Пробите за всеки час от седмицата: по една за всяка дата от {@code firstDay}
     * до {@code today} (без днешната — не е приключила).
     */
    static List<List<Integer>> samples(Map<LocalDateTime, Integer> perHour,
                                       LocalDate firstDay, LocalDate today, int weeks, ZoneId zone) {
        return samples(perHour, firstDay == null ? null : firstDay.atStartOfDay(),
                today, weeks, zone);
    }

    /**
     * Пробите за всеки час от седмицата, като се започва от {@code firstHour}
     * и се пропускат часовете, които не съществуват в зоната.
     */
    static List<List<Integer>> samples(Map<LocalDateTime, Integer> perHour,
                                       LocalDateTime firstHour, LocalDate today, int weeks, ZoneId zone) {
        List<List<Integer>> samples = new ArrayList<>(24 * 7);
        // Each slot gets at most one sample per day of that weekday in the window, which is at
        // most weeks.
        for (int slot = 0; slot < 24 * 7; slot++) samples.add(new ArrayList<>(weeks));

        // Without any settled sale, every slot stays empty, so medians are 0 and counts are 0.
        if (firstHour == null) return samples;
        LocalDate firstDay = firstHour.toLocalDate();
        LocalDate from = today.minusDays(weeks * 7L);
        // Days before the first sale would otherwise be counted as empty weeks.
        if (firstDay.isAfter(from)) from = firstDay;

        // The loop stops before today because the current day is still incomplete.
        for (LocalDate day = from; day.isBefore(today); day = day.plusDays(1)) {
            // Monday has value 1, so it maps to base 0; e.g. Wednesday 15:00 is (3-1)*24+15 = 63.
            int base = (day.getDayOfWeek().getValue() - 1) * 24;
            for (int hour = 0; hour < 24; hour++) {
                LocalDateTime slot = day.atTime(hour, 0);
                // Hours before the first settled sale are skipped, not counted as zero.
                if (slot.isBefore(firstHour)) continue;
                /* Час, прескочен при смяна на часовото време, не е проба. */
                if (zone.getRules().getValidOffsets(slot).isEmpty()) continue;
                // Keys are local hours, so after a clock moves back both occurrences of the
                // repeated hour fall into one key and are summed.
                samples.get(base + hour).add(perHour.getOrDefault(slot, 0));
            }
        }
        return samples;
    }

    /** Медиана на стойностите; 0 при празен списък. */
    static double median(List<Integer> values) {
        if (values.isEmpty()) return 0;
        int[] sorted = values.stream().mapToInt(Integer::intValue).toArray();
        Arrays.sort(sorted);
        int mid = sorted.length / 2;
        // For an even count this averages the two middle values, e.g. [1,2,4,7] gives 3.0.
        return sorted.length % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2.0;
    }

    /** Достъп до данните. */
    interface Reads {

        /** Брой приключени сметки по час в {@code zone}. */
        Map<LocalDateTime, Integer> settledPerHour(Instant from, Instant toExcl, ZoneId zone,
                                                   UUID location);

        /** Момент на първата и на последната приключена продажба. */
        Instant[] firstAndLastSettled(UUID location);

        /** Брой PENDING сметки, променяни от {@code since} насам. */
        long pendingTouchedSince(Instant since, UUID location);
    }

    static final class JdbcReads implements Reads {

        private final JdbcTemplate jdbc;

        JdbcReads(JdbcTemplate jdbc) {
            this.jdbc = jdbc;
        }

        @Override
        public Map<LocalDateTime, Integer> settledPerHour(Instant from, Instant toExcl,
                                                          ZoneId zone, UUID location) {
            // The parameter order must match the placeholders: zone, from and the exclusive end
            // first, then the location that where() appends last.
            List<Object> prm = new ArrayList<>(List.of(
                    SalesDemandService.sqlZone(zone),
                    OffsetDateTime.ofInstant(from, zone),
                    OffsetDateTime.ofInstant(toExcl, zone)));
            Map<LocalDateTime, Integer> perHour = new HashMap<>();
            // Slots are local times in the zone, so they match the LocalDateTime keys that
            // samples() looks up.
            jdbc.query("SELECT date_trunc('hour', s.completed_at AT TIME ZONE ?) AS slot, "
                            + "COUNT(*) AS bills FROM sales s" + joins(location)
                            + " WHERE " + SETTLED + " AND s.completed_at >= ? AND s.completed_at < ?"
                            + where(location, prm)
                            + " GROUP BY slot",
                    (RowCallbackHandler) rs -> perHour.put(
                            rs.getObject("slot", LocalDateTime.class),
                            rs.getInt("bills")),
                    prm.toArray());
            return perHour;
        }

        @Override
        public Instant[] firstAndLastSettled(UUID location) {
            List<Object> prm = new ArrayList<>();
            // MIN and MAX always return one row, with nulls when no sale matches, so
            // queryForObject gets exactly one row.
            return jdbc.queryForObject(
                    "SELECT MIN(s.completed_at) AS first_at, MAX(s.completed_at) AS last_at "
                            + "FROM sales s" + joins(location)
                            + " WHERE " + SETTLED + " AND s.completed_at IS NOT NULL"
                            + where(location, prm),
                    (rs, i) -> new Instant[] {
                            toInstant(rs.getObject("first_at", OffsetDateTime.class)),
                            toInstant(rs.getObject("last_at", OffsetDateTime.class))
                    },
                    prm.toArray());
        }

        @Override
        public long pendingTouchedSince(Instant since, UUID location) {
            List<Object> prm = new ArrayList<>(
                    List.of(OffsetDateTime.ofInstant(since, ZoneOffset.UTC)));
            Long pending = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM sales s" + joins(location)
                            + " WHERE s.status = 'PENDING' AND s.last_activity_at >= ?"
                            + where(location, prm),
                    Long.class, prm.toArray());
            // COUNT always yields a row; the null check only guards the unboxing.
            return pending == null ? 0 : pending;
        }

        /**
         * The shift and register joins are added only when filtering by location, which needs
         * them.
         */
        private static String joins(UUID location) {
            return location == null ? "" : JOIN_LOCATION;
        }

        /**
         * This adds the location to prm as a side effect, so it must run after the other
         * parameters are in the list.
         */
        private static String where(UUID location, List<Object> prm) {
            if (location == null) return "";
            prm.add(location.toString());
            return SALE_LOCATION;
        }

        private static Instant toInstant(OffsetDateTime at) {
            return at == null ? null : at.toInstant();
        }
    }
}
