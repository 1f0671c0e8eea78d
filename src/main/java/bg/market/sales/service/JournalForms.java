package bg.market.sales.service;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.domain.JournalUnit;
import bg.market.sales.dto.FoodSafetyDtos;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Полетата на дневниците: четене и запис на JSON-а им, нормализиране преди запис и проверка на
 * попълнените стойности.
 */
public final class JournalForms {
    private static final Logger log = LoggerFactory.getLogger(JournalForms.class);

    /**
     * Unknown properties are ignored, so stored JSON with extra keys still reads.
     */
    static final ObjectMapper JSON =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /** Типът на списъка с полета при четене от JSON. */
    private static final TypeReference<List<FoodSafetyDtos.JournalField>> FIELD_LIST = new TypeReference<>() {};
    /** Форматът, в който се пазят датите. */
    static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /** Най-дългият свободен текст, който се пази. */
    private static final int MAX_TEXT = 1_000;

    private JournalForms() {
    }

    /**
     * Едно проверено поле.
     *
     * @param value         нормализираната стойност
     * @param deviation     стойността е извън границите или е от отклоняващите
     * @param deviationText текстът, с който се показва отклонението
     */
    public record CheckedValue(String key, String label, String value,
                               boolean deviation, String deviationText) {
    }

    /** Проверените стойности на един запис и дали някоя от тях е отклонение. */
    public record Checked(List<CheckedValue> values, boolean deviation) {
        /** Текстовете на стойностите, които са отклонение. */
        public List<String> deviationTexts() {
            return values.stream().filter(CheckedValue::deviation).map(CheckedValue::deviationText).toList();
        }
    }

    /**
     * Полетата на дневника: първо по едно задължително числово поле за всяка единица, после полетата
     * от познат тип, записани в JSON-а на дневника.
     */
    public static List<FoodSafetyDtos.JournalField> form(Journal journal) {
        var form = new ArrayList<FoodSafetyDtos.JournalField>();
        // Температурните дневници мерят в °C.
        var unit = journal.getKind() == JournalKind.TEMPERATURE ? "°C" : null;
        for (JournalUnit unitRow : journal.getUnits()) {
            // Each unit becomes a required NUMBER field keyed by the unit name, with that unit's
            // bounds.
            form.add(new FoodSafetyDtos.JournalField(
                    unitRow.getName(), unitLabel(unitRow.getName()), FoodSafetyDtos.FieldType.NUMBER,
                    true, unitRow.getMinValue(), unitRow.getMaxValue(), unit, List.of(), List.of()));
        }
        // Fields of unknown type are left out here, although normalize keeps them in the stored
        // JSON.
        parseFields(journal.getFieldsJson()).stream()
                .filter(FoodSafetyDtos.JournalField::knownType)
                .forEach(form::add);
        return form;
    }

    /** Име без букви (например само номер) се показва като хладилник с този номер. */
    public static String unitLabel(String unitName) {
        var name = unitName == null ? "" : unitName.trim();
        var hasWords = name.chars().anyMatch(Character::isLetter);
        return hasWords ? name : "Хладилник " + name;
    }

    /**
     * Чете полетата от JSON-а. Полета без ключ се пропускат; ако JSON-ът не може да се прочете,
     * се пише предупреждение и се връща празен списък.
     */
    public static List<FoodSafetyDtos.JournalField> parseFields(String json) {
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            List<FoodSafetyDtos.JournalField> fields = JSON.readValue(json, FIELD_LIST);
            // The JSON literal null deserializes to null rather than to an empty list.
            return fields == null ? List.of()
                    : fields.stream().filter(f -> f != null && f.key() != null).toList();
        } catch (Exception e) {
            // The whole JSON is logged so the stored value can be inspected.
            log.warn("Полетата на дневник не могат да се прочетат ({}): {}", e.getMessage(), json);
            return List.of();
        }
    }

    /** Дали JSON-ът с полета може да се прочете; празният се смята за четим. */
    public static boolean fieldsReadable(String json) {
        if (json == null || json.isBlank()) {
            return true;
        }
        try {
            // The result is discarded. Only whether the parse throws matters, which is the same
            // condition that makes parseFields return an empty list.
            JSON.readValue(json, FIELD_LIST);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String writeFields(List<FoodSafetyDtos.JournalField> fields) {
        // An empty list is stored as null, and parseFields reads null back as an empty list.
        if (fields == null || fields.isEmpty()) {
            return null;
        }
        try {
            return JSON.writeValueAsString(fields);
        } catch (Exception e) {
            throw new IllegalStateException("Полетата на дневника не могат да се запишат: " + e.getMessage(), e);
        }
    }

    /**
     * Проверява и подрежда полетата преди запис.
     *
     * <p>Ключовете трябва да са уникални без значение от регистъра и да не съвпадат с имената на
     * единиците; липсващ ключ се генерира. Полета от непознат тип минават непроменени.</p>
     */
    public static List<FoodSafetyDtos.JournalField> normalize(List<FoodSafetyDtos.JournalField> fields,
                                                              Set<String> unitNames) {
        var result = new ArrayList<FoodSafetyDtos.JournalField>();
        if (fields == null) {
            return result;
        }
        // Имената на единиците заемат ключовете си.
        var used = new HashSet<String>();
        // unitNames must not be null. Names are lowercased but not trimmed, so a unit name with
        // surrounding spaces does not block the trimmed key.
        for (var unit : unitNames) {
            used.add(unit.toLowerCase(Locale.ROOT));
        }
        int position = 0;
        for (var f : fields) {
            position++;
            if (f == null) {
                continue;
            }
            if (!f.knownType()) {
                // Непознат тип се пази както е; проверява се само ключът му.
                var key = f.key() == null ? "" : f.key().trim();
                // An unknown-type field with a blank key skips the uniqueness check, so several of
                // them can be kept. The field is stored untouched, so its key is not trimmed.
                if (!key.isEmpty() && !used.add(key.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("Две полета (или поле и точка за отчитане) имат един и същ ключ „"
                            + key + "“.");
                }
                result.add(f);
                continue;
            }
            var label = f.label() == null ? "" : f.label().trim();
            if (label.isEmpty()) {
                throw new IllegalArgumentException("Поле " + position + " няма име.");
            }
            var type = f.type() == null ? FoodSafetyDtos.FieldType.TEXT : f.type();
            // Празен ключ се генерира случайно, докато не стане свободен.
            var key = f.key() == null ? "" : f.key().trim();
            if (key.isEmpty()) {
                do {
                    // The key is "f" plus 10 lowercase hex characters, so it already matches its
                    // lowercased form in the used set. The loop repeats only if it collides.
                    key = "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                } while (used.contains(key.toLowerCase(Locale.ROOT)));
            }
            // Uniqueness ignores case, so "Temp" and "temp" collide, and so does a field key that
            // equals a unit name.
            if (!used.add(key.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Две полета (или поле и точка за отчитане) имат един и същ ключ „"
                        + key + "“.");
            }
            var choices = cleanList(f.choices());
            if (type == FoodSafetyDtos.FieldType.CHOICE && choices.isEmpty()) {
                throw new IllegalArgumentException("Полето „" + label + "“ е избор, но няма възможности за избор.");
            }
            // This runs for every type, so a non-number field with inverted bounds is rejected
            // even though its bounds are dropped below.
            if (f.min() != null && f.max() != null && f.min().compareTo(f.max()) > 0) {
                throw new IllegalArgumentException("Полето „" + label + "“: долната граница е над горната.");
            }
            // Числата пазят границите; останалите — само поведението си.
            var numeric = type == FoodSafetyDtos.FieldType.NUMBER;
            var deviationValues = cleanList(f.deviationValues());
            // The BOOL deviation values are normalized so that they compare equal to what yesNo
            // returns at check time. Values it does not recognize are discarded.
            if (type == FoodSafetyDtos.FieldType.BOOL) {
                // Отклоняващите стойности на да/не се свеждат до „Да“ и „Не“.
                deviationValues = deviationValues.stream().map(JournalForms::yesNo)
                        .filter(v -> v != null).distinct().toList();
            }
            // The type is stored by its enum name. Bounds survive only for NUMBER, and choices
            // only for CHOICE and TEXT. Deviation values are kept for every type, and a blank unit
            // becomes null.
            result.add(new FoodSafetyDtos.JournalField(key, label, type.name(), f.required(),
                    numeric ? f.min() : null, numeric ? f.max() : null,
                    blankToNull(f.unit()),
                    type == FoodSafetyDtos.FieldType.CHOICE || type == FoodSafetyDtos.FieldType.TEXT
                            ? choices : List.of(),
                    deviationValues,
                    f.other()));
        }
        return result;
    }

    /** Проверява стойностите спрямо формата; празно задължително поле е грешка. */
    public static Checked check(List<FoodSafetyDtos.JournalField> form, Map<String, String> values) {
        return check(form, values, false);
    }

    /**
     * @param partial при {@code true} празните задължителни полета се пропускат без грешка
     */
    public static Checked check(List<FoodSafetyDtos.JournalField> form, Map<String, String> values,
                                boolean partial) {
        return check(form, values, partial, Set.of());
    }

    /**
     * @param partial  при {@code true} празните задължителни полета се пропускат без грешка
     * @param uncapped ключовете, чийто свободен текст не се съкращава
     */
    public static Checked check(List<FoodSafetyDtos.JournalField> form, Map<String, String> values,
                                boolean partial, Set<String> uncapped) {
        var given = values == null ? Map.<String, String>of() : values;
        var uncappedKeys = uncapped == null ? Set.<String>of() : uncapped;
        var out = new ArrayList<CheckedValue>();
        boolean deviation = false;
        // form must not be null, whereas values may be.
        for (var f : form) {
            // The lookup uses the exact key and is case-sensitive, although normalize compares
            // keys without regard to case.
            String raw = given.get(f.key());
            var value = raw == null ? "" : raw.trim();
            // Empty values never reach the output, even in partial mode. Partial mode only
            // suppresses the error for required fields.
            if (value.isEmpty()) {
                if (f.required() && !partial) {
                    throw new IllegalArgumentException("Попълни „" + f.label() + "“.");
                }
                continue;
            }
            var one = checkOne(f, value, uncappedKeys.contains(f.key()));
            // One deviating field marks the whole record.
            deviation |= one.deviation();
            out.add(one);
        }
        return new Checked(out, deviation);
    }

    /** {@code uncapped} — свободният текст на полето не се съкращава. */
    private static CheckedValue checkOne(FoodSafetyDtos.JournalField field, String value, boolean uncapped) {
        // A field with no type is checked as free text.
        var type = field.type() == null ? FoodSafetyDtos.FieldType.TEXT : field.type();
        return switch (type) {
            case NUMBER -> {
                var number = parseNumber(value);
                if (number == null) {
                    throw new IllegalArgumentException("„" + field.label() + "“: „" + value + "“ не е число.");
                }
                // The bounds are inclusive. With min 2 and max 8, a value of 8 is fine and 8,5 is
                // high, and the text reads "label: 8,5 °C (допустимо 2 … 8 °C)".
                boolean low = field.min() != null && number.compareTo(field.min()) < 0;
                boolean high = field.max() != null && number.compareTo(field.max()) > 0;
                var text = formatNumber(number);
                var unit = field.unit() == null ? "" : " " + field.unit();
                yield new CheckedValue(field.key(), field.label(), text,
                        low || high,
                        field.label() + ": " + text + unit
                        + " (допустимо " + limitsText(field.min(), field.max(), field.unit()) + ")");
            }
            case DATE -> {
                var text = parseDate(value);
                if (text == null) {
                    throw new IllegalArgumentException("„" + field.label() + "“: „" + value + "“ не е дата.");
                }
                // A date typed in ISO form or as d.M.yyyy is compared against deviation values
                // only after it is rewritten as dd.MM.yyyy, so deviation dates must be written in
                // that form.
                var kept = DAY.format(text);
                yield new CheckedValue(field.key(), field.label(), kept,
                        isDeviationValue(field, kept), field.label() + ": " + kept);
            }
            case BOOL -> {
                var yn = yesNo(value);
                if (yn == null) {
                    throw new IllegalArgumentException("„" + field.label() + "“: отговорът е Да или Не.");
                }
                yield new CheckedValue(field.key(), field.label(), yn, isDeviationValue(field, yn),
                        field.label() + ": " + yn);
            }
            case CHOICE -> {
                String picked = null;
                for (String choice : cleanList(field.choices())) {
                    // Matching ignores case, but the stored value is the spelling from the choice
                    // list.
                    if (choice.equalsIgnoreCase(value)) {
                        picked = choice;
                        break;
                    }
                }
                if (picked == null) {
                    throw new IllegalArgumentException("„" + field.label() + "“: избери от списъка.");
                }
                yield new CheckedValue(field.key(), field.label(), picked,
                        isDeviationValue(field, picked), field.label() + ": " + picked);
            }
            // This covers TEXT and any other type without its own case.
            default -> {
                // Свободният текст се реже до MAX_TEXT знака, освен ако полето е изключено.
                var text = !uncapped && value.length() > MAX_TEXT ? value.substring(0, MAX_TEXT) : value;
                yield new CheckedValue(field.key(), field.label(), text,
                        isDeviationValue(field, text), field.label() + ": " + text);
            }
        };
    }

    private static boolean isDeviationValue(FoodSafetyDtos.JournalField field, String value) {
        // The comparison ignores case, and the list is trimmed first.
        return cleanList(field.deviationValues()).stream()
                   .anyMatch(bad -> bad.equalsIgnoreCase(value));
    }

    /**
     * Чете число със запетая или точка, с интервали, със знак „+“ или с минус (U+2212);
     * невалидното дава {@code null}.
     */
    static BigDecimal parseNumber(String value) {
        // Unicode minus becomes "-", comma becomes the decimal point and plain spaces are dropped,
        // so "−1 234,5" reads as -1234.5. Only the ordinary space is removed, and a thousands dot
        // such as "1.234,5" yields "1.234.5", which fails and gives null.
        var text = value.trim().replace('−', '-').replace(',', '.').replace(" ", "");
        if (text.startsWith("+")) {
            text = text.substring(1);
        }
        // Записът с експонент не се приема.
        if (text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
            return null;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Чете ISO дата или дата във вид d.M.yyyy; иначе {@code null}. */
    static LocalDate parseDate(String text) {
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException iso) {
            // После се опитва българският запис.
            try {
                // "d.M.yyyy" accepts both single-digit and zero-padded day and month.
                return LocalDate.parse(text, DateTimeFormatter.ofPattern("d.M.yyyy"));
            } catch (DateTimeParseException none) {
                return null;
            }
        }
    }

    /** Свежда отговорите да/не до „Да“ или „Не“; непознатото дава {@code null}. */
    static String yesNo(String value) {
        // "1" and "0" are accepted as well as words, in any case.
        var v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return switch (v) {
            case "да", "yes", "true", "1" -> "Да";
            case "не", "no", "false", "0" -> "Не";
            default -> null;
        };
    }

    /** Числото без излишни нули и с десетична запетая. */
    public static String formatNumber(BigDecimal number) {
        // Отрицателният мащаб се връща към 0, за да няма експонент.
        var stripped = number.stripTrailingZeros();
        // stripTrailingZeros turns 100.0 into 1E+2 (scale -2), and setting the scale back to 0
        // makes it print as "100" rather than "1E+2". 12.50 becomes "12,5".
        if (stripped.scale() < 0) {
            stripped = stripped.setScale(0);
        }
        return stripped.toPlainString().replace('.', ',');
    }

    public static String limitsText(BigDecimal min, BigDecimal max, String unit) {
        var u = unit == null || unit.isBlank() ? "" : " " + unit;
        if (min != null && max != null) {
            return formatNumber(min) + " … " + formatNumber(max) + u;
        }
        if (max != null) {
            return "до " + formatNumber(max) + u;
        }
        if (min != null) {
            return "от " + formatNumber(min) + u;
        }
        return "без граници";
    }

    /** Подрязаните непразни стойности, без повторения. */
    private static List<String> cleanList(List<String> values) {
        if (values == null) {
            return List.of();
        }
        // Order is kept, and duplicates are removed after trimming but with case respected.
        return values.stream()
                .filter(v -> v != null && !v.isBlank())
                .map(String::trim)
                .distinct()
                .toList();
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }
}
