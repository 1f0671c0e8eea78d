package bg.market.sales.haccp;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The working hours the store declared in its plan answers, one state per day
 * of the week: open, rest or not declared.
 */
public final class WorkingHours {

    public enum State { OPEN, REST, NOT_DECLARED }

    /**
     * @param state   open, declared rest or not declared at all
     * @param opens   the opening time when state is OPEN and the hours parse, else null
     * @param closes  the closing time when state is OPEN and the hours parse, else null
     * @param text    the declaration as typed, null when not declared
     */
    public record Day(State state, LocalTime opens, LocalTime closes, String text) {
    }

    // leading and trailing slack around HH:MM - HH:MM, the dash any kind
    private static final Pattern HOURS = Pattern.compile(
            "\\s*(\\d{1,2})[:.](\\d{2})\\s*[-–—]\\s*(\\d{1,2})[:.](\\d{2})\\s*");
    // any written hours mean open; checked before the rest words
    private static final Pattern HAS_HOURS = Pattern.compile(
            "\\d{1,2}[:.]\\d{2}|\\d{1,2}\\s*[-–—]\\s*\\d{1,2}");

    // lower-casing by Bulgarian rules
    private static final Locale BULGARIAN =
            Locale.forLanguageTag("bg");

    /** Whole-field rest vocabulary; longer phrases match by the stems below. */
    private static final Set<String> REST_MARKS =
            Set.of("-", "–", "—", "x", "\u0445", "няма", "0", "не");

    private WorkingHours() {
    }

    /** The answer key per day; the weekdays share one. */
    public static String key(DayOfWeek day) {
        // Monday to Friday read one answer, so the market week never differs between weekdays.
        return switch (day) {
            case SATURDAY -> "hoursSaturday";
            case SUNDAY -> "hoursSunday";
            default -> "hoursWeekdays";
        };
    }

    /** The whole week, Monday first, reading it off the hours answers. */
    public static Map<DayOfWeek, Day> week(JsonNode answers) {
        Map<DayOfWeek, Day> week = new EnumMap<>(DayOfWeek.class);
        for (DayOfWeek d : DayOfWeek.values()) {
            // A missing key, a JSON null and an empty or blank text all come out as NOT_DECLARED.
            JsonNode field = answers == null ? null : answers.get(key(d));
            week.put(d, read(field == null || field.isNull() ? null : field.asText(null)));
        }
        return week;
    }

    public static Day read(String text) {
        String typed = text == null ? "" : text.trim();
        if (typed.isEmpty()) {
            return new Day(State.NOT_DECLARED, null, null, null);
        }
        // rest only when no hours are written
        if (!HAS_HOURS.matcher(typed).find() && rest(typed)) {
            return new Day(State.REST, null, null, typed);
        }
        LocalTime[] hours = parseHours(typed);
        // A text with hours that HOURS rejects, such as "8-17" or "9:00-18:00 без почивка", is
        // still open, but with null times.
        return new Day(State.OPEN, hours == null ? null : hours[0],
                hours == null ? null : hours[1], typed);
    }

    /** Whether the text is a rest mark or contains a rest word. */
    static boolean rest(String typed) {
        // Trailing dots and exclamation marks are dropped, so "Почивен ден." and "не!" still
        // match.
        String word = typed.toLowerCase(BULGARIAN).replaceAll("[.!]+$", "").trim();
        return REST_MARKS.contains(word)
                || word.contains("почив") || word.contains("затвор")
                || word.contains("не работ") || word.contains("неработ");
    }

    /** The opening and closing time of an HH:MM-HH:MM text, else null; a closing hour of 24 wraps to midnight. */
    public static LocalTime[] parseHours(String text) {
        Matcher m = text == null ? null : HOURS.matcher(text);
        if (m == null || !m.matches()) {
            return null;
        }
        try {
            return new LocalTime[]{
                    LocalTime.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))),
                    LocalTime.of(Integer.parseInt(m.group(3)) % 24,
                            Integer.parseInt(m.group(4)))};
        } catch (DateTimeException bad) {
            // hours or minutes out of range
            return null;
        }
    }
}
