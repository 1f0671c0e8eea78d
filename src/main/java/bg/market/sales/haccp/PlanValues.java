package bg.market.sales.haccp;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The plan values carried by the HACCP profile answers, each falling back to
 * its default when missing or outside its range. An inverted fry oil range
 * falls back to the default pair.
 */
record PlanValues(
        int coldChecksPerDay,
        BigDecimal receptionTempChilledMax,
        BigDecimal receptionTempFrozenMax,
        BigDecimal coreTempMin,
        BigDecimal hotHoldMinTemp,
        BigDecimal fryOilTempMin,
        BigDecimal fryOilTempMax,
        int calibrationMonths,
        BigDecimal grillTempMin,
        String grillMinutes,
        BigDecimal fryTempMax,
        String fryMinutes,
        String fryDegreeAllowed,
        int hotHoldMaxHours,
        BigDecimal reheatTemp) {

    /** Default cold checks per day when the activities call for a plan. */
    static final int COLD_CHECKS_PLAN = 3;

    /** Default cold checks per day otherwise. */
    static final int COLD_CHECKS = 2;

    /** The fry degrees, in order. */
    static final List<String> FRY_DEGREES = List.of("\u0410", "\u0411", "\u0412", "\u0413", "\u0414");

    /**
     * Returned whole when the answers are missing or not an object, so cold checks then stay at 2
     * even where the activities would call for 3.
     */
    static final PlanValues DEFAULTS = new PlanValues(
            COLD_CHECKS, new BigDecimal("4"), new BigDecimal("-18"),
            new BigDecimal("75"), new BigDecimal("63"),
            new BigDecimal("160"), new BigDecimal("175"),
            12,
            new BigDecimal("200"), "5-45",
            new BigDecimal("175"), "3-10",
            "\u0410, \u0411 \u043f\u0440\u0435\u0434\u0438 \u0412",
            3,
            new BigDecimal("75"));

    /**
     * Whole minutes as low-high, for example "5-45". At most four digits per side, so parseInt
     * cannot overflow.
     */
    private static final Pattern MINUTES = Pattern.compile("(\\d{1,4})-(\\d{1,4})");

    /** The stored plan, each value defaulted when missing or out of range. */
    static PlanValues of(JsonNode answers) {
        if (answers == null || !answers.isObject()) {
            return DEFAULTS;
        }
        PlanValues d = DEFAULTS;
        // Both oil bounds are range-checked first, so the inversion check below compares values
        // already inside 100..250.
        BigDecimal oilMin = number(answers.get("fryOilTempMin"), 100, 250, d.fryOilTempMin());
        BigDecimal oilMax = number(answers.get("fryOilTempMax"), 100, 250, d.fryOilTempMax());
        if (oilMin.compareTo(oilMax) > 0) {
            // an inverted pair falls back to the defaults together
            oilMin = d.fryOilTempMin();
            oilMax = d.fryOilTempMax();
        }
        // The default depends on the activities: 3 when they call for a plan, else 2. An answered
        // value in 1..24 still wins.
        int checks = HaccpJournalPlan.plan(activities(answers.get("activities"))) ? COLD_CHECKS_PLAN : COLD_CHECKS;
        return new PlanValues(
                count(answers.get("coldChecksPerDay"), 1, 24, checks),
                number(answers.get("receptionTempChilledMax"), -2, 10, d.receptionTempChilledMax()),
                number(answers.get("receptionTempFrozenMax"), -30, -10, d.receptionTempFrozenMax()),
                number(answers.get("coreTempMin"), 40, 100, d.coreTempMin()),
                number(answers.get("hotHoldMinTemp"), 40, 100, d.hotHoldMinTemp()),
                oilMin,
                oilMax,
                count(answers.get("calibrationMonths"), 1, 120, d.calibrationMonths()),
                number(answers.get("grillTempMin"), 100, 300, d.grillTempMin()),
                minutes(answers.get("grillMinutes"), d.grillMinutes()),
                number(answers.get("fryTempMax"), 100, 300, d.fryTempMax()),
                minutes(answers.get("fryMinutes"), d.fryMinutes()),
                degrees(answers.get("fryDegreeAllowed"), d.fryDegreeAllowed()),
                count(answers.get("hotHoldMaxHours"), 1, 72, d.hotHoldMaxHours()),
                number(answers.get("reheatTemp"), 40, 100, d.reheatTemp()));
    }

    /** A copy with the cold checks per day replaced. */
    PlanValues withColdChecksPerDay(int checks) {
        // Every other value is carried over unchanged.
        return new PlanValues(checks, receptionTempChilledMax, receptionTempFrozenMax,
                coreTempMin, hotHoldMinTemp, fryOilTempMin, fryOilTempMax, calibrationMonths,
                grillTempMin, grillMinutes, fryTempMax, fryMinutes, fryDegreeAllowed,
                hotHoldMaxHours, reheatTemp);
    }

    /**
     * The fry degrees that are not allowed.
     *
     * @return every degree outside {@link #fryDegreesAllowed()}, in order
     */
    List<String> fryDegreesOver() {
        List<String> allowed = fryDegreesAllowed();
        // Keeps the order of FRY_DEGREES. With the fallback А and Б this yields В, Г and Д.
        return FRY_DEGREES.stream().filter(d -> !allowed.contains(d)).toList();
    }

    /**
     * The allowed fry degrees parsed from the stored text ({@link #fryDegrees}).
     *
     * @return the parsed degrees, or А and Б when the text cannot be read
     */
    List<String> fryDegreesAllowed() {
        List<String> allowed = fryDegrees(fryDegreeAllowed);
        return allowed == null ? List.of("\u0410", "\u0411") : allowed;
    }

    /**
     * Parses allowed fry degrees from a text: single degrees joined by "и" or
     * separators ("А, Б и В"), dash ranges ("А - В"), "от А до В", "до В", and
     * a closing "преди X" which, when nothing was listed before it, allows
     * every degree before X.
     *
     * @return the allowed degrees in order, or null when the text cannot be read
     */
    static List<String> fryDegrees(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        // Upper-casing first means a lower-case Latin a is replaced too. En and em dashes become
        // plain dashes, so every range tokenizes alike.
        String t = text.trim().toUpperCase(Locale.forLanguageTag("bg"))
                .replace('A', '\u0410')        // a Latin A mis-typed for the Bulgarian one
                .replaceAll("[–—]", "-");
        // Latin letters or digits make the text unreadable
        if (t.matches("(?s).*[A-Z0-9].*")) {
            return null;
        }
        List<String> tokens = new ArrayList<>();
        // TOKEN skips everything but letters and dashes, so commas, slashes and spaces only
        // separate tokens.
        Matcher m = TOKEN.matcher(t);
        while (m.find()) {
            tokens.add(m.group());
        }
        // A TreeSet of indexes merges duplicates and returns degrees in scale order whatever order
        // they were typed in. For example, "В и А" gives А, Б order as А, В.
        Set<Integer> allowed = new TreeSet<>();
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            int degree = FRY_DEGREES.indexOf(token);
            if (degree >= 0) {
                // a dash range between two degrees
                if (i + 2 < tokens.size() && tokens.get(i + 1).equals("-")
                        && FRY_DEGREES.contains(tokens.get(i + 2))) {
                    // "А - В" fills А, Б and В. "В - А" is upside down and makes the whole text
                    // unreadable.
                    if (!range(allowed, degree, FRY_DEGREES.indexOf(tokens.get(i + 2)))) {
                        return null;
                    }
                    i += 3;
                } else {
                    allowed.add(degree);
                    i++;
                }
                continue;
            }
            // A bare ОТ, or one not followed by a full degree ДО degree, falls to the last branch
            // and rejects the text.
            if (token.equals("ОТ") && i + 3 < tokens.size()
                    && FRY_DEGREES.contains(tokens.get(i + 1))
                    && tokens.get(i + 2).equals("ДО")
                    && FRY_DEGREES.contains(tokens.get(i + 3))) {
                if (!range(allowed, FRY_DEGREES.indexOf(tokens.get(i + 1)),
                        FRY_DEGREES.indexOf(tokens.get(i + 3)))) {
                    return null;
                }
                i += 4;
            } else if (token.equals("ДО") && i + 1 < tokens.size()
                    && FRY_DEGREES.contains(tokens.get(i + 1))) {
                // Starting at А the range can never be upside down, so the result goes unchecked.
                // "до В" gives А, Б and В.
                range(allowed, 0, FRY_DEGREES.indexOf(tokens.get(i + 1)));  // from А
                i += 2;
            } else if (token.equals("ПРЕДИ") && i + 2 == tokens.size()
                    && FRY_DEGREES.contains(tokens.get(i + 1))) {
                // only counts when nothing was listed before it; nothing comes before А
                if (allowed.isEmpty()) {
                    int limit = FRY_DEGREES.indexOf(tokens.get(i + 1));
                    if (limit == 0) {
                        return null;
                    }
                    // "преди В" alone gives А and Б. In "А, преди В" it is skipped and only А
                    // remains.
                    range(allowed, 0, limit - 1);
                }
                i += 2;
            } else if (token.equals("И")) {
                i++;
            } else {
                // any other word makes the text unreadable
                return null;
            }
        }
        // A text of only separators or И, such as "и", counts as unreadable rather than as no
        // degrees.
        return allowed.isEmpty() ? null : allowed.stream().map(FRY_DEGREES::get).toList();
    }

    /** Words and dashes. */
    private static final Pattern TOKEN = Pattern.compile("\\p{L}+|-");

    /** Fill the from..to degrees into the result; false for an upside-down range. */
    private static boolean range(Set<Integer> into, int from, int to) {
        // Equal ends are allowed and add a single degree.
        if (from > to) {
            return false;
        }
        for (int d = from; d <= to; d++) {
            into.add(d);
        }
        return true;
    }

    /** Whether the answers hold a valid cold checks per day value. */
    static boolean coldChecksAnswered(JsonNode answers) {
        // -1 can never fall inside 1..24, so it marks a missing or out-of-range value.
        return answers != null && answers.isObject()
                && count(answers.get("coldChecksPerDay"), 1, 24, -1) > 0;
    }

    /** The textual activities, trimmed. */
    private static List<String> activities(JsonNode node) {
        List<String> out = new ArrayList<>();
        if (node != null && node.isArray()) {
            node.forEach(item -> {
                if (item.isTextual()) {
                    out.add(item.asText().trim());
                }
            });
        }
        return out;
    }

    private static int count(JsonNode node, int min, int max, int otherwise) {
        // Only whole JSON integers count, so 3.0 or "3" fall back. canConvertToInt keeps values
        // beyond int range from wrapping into the range.
        return node != null && node.isIntegralNumber() && node.canConvertToInt()
                && node.asInt() >= min && node.asInt() <= max ? node.asInt() : otherwise;
    }

    private static BigDecimal number(JsonNode node, int min, int max, BigDecimal otherwise) {
        if (node == null || !node.isNumber()) {
            return otherwise;
        }
        BigDecimal value = node.decimalValue();
        // Both bounds are inclusive and compared as decimals. So 4.5 passes a limit of 10, and
        // exactly -2 is accepted for chilled reception.
        return value.compareTo(BigDecimal.valueOf(min)) >= 0 && value.compareTo(BigDecimal.valueOf(max)) <= 0
                ? value : otherwise;
    }

    private static String minutes(JsonNode node, String otherwise) {
        if (node == null || !node.isTextual()) {
            return otherwise;
        }
        Matcher m = MINUTES.matcher(node.asText().trim());
        // The low end must be strictly below the high one, so "5-5" and "45-5" fall back. The
        // trimmed text is stored as matched.
        return m.matches() && Integer.parseInt(m.group(1)) < Integer.parseInt(m.group(2))
                ? m.group() : otherwise;
    }

    private static String degrees(JsonNode node, String otherwise) {
        if (node == null || !node.isTextual()) {
            return otherwise;
        }
        String text = node.asText().trim();
        // The text is kept as typed, not normalised, and is capped at 100 characters. Readers must
        // parse it again with fryDegrees.
        return text.length() <= 100 && fryDegrees(text) != null ? text : otherwise;
    }
}
