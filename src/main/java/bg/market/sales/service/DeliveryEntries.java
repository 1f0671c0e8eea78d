package bg.market.sales.service;

import bg.market.sales.dto.FoodSafetyDtos.DeliveryControlRequest;
import bg.market.sales.dto.FoodSafetyDtos.DeliveryGoods;
import bg.market.sales.dto.FoodSafetyDtos.DeliveryLine;
import bg.market.sales.dto.FoodSafetyDtos.FieldType;
import bg.market.sales.dto.FoodSafetyDtos.JournalField;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static bg.market.sales.service.JournalForms.DAY;
import static bg.market.sales.service.JournalForms.formatNumber;
import static bg.market.sales.service.JournalForms.limitsText;

/**
 * Разлага документ на доставка на стойности за полетата на дневника по приемане.
 */
final class DeliveryEntries {

    /**
     * Полетата, които се дължат при приемането на рампата, дори формата да не ги изисква.
     */
    static final Set<String> AT_THE_RAMP = Set.of("temperature", "packaging", "label", "transport");

    /** Стойностите, с които проверките влизат в дневника. */
    static final String PACKAGING_OK = "Здрава";

    static final String PACKAGING_BROKEN = "Нарушена";

    static final String LABEL_OK = "Четлив";

    static final String LABEL_BAD = "Нечетлив / липсва";

    static final String DOCUMENTS_PRESENT = "Налични";

    static final String ACCEPTED = "Приета";

    /**
     * Вид на доставката според групите на артикулите в справочника.
     */
    static final String KIND_FOOD = "Храни";

    static final String KIND_MATERIALS = "Спомагателни материали";

    static final String KIND_BOTH = "Храни и материали";

    /**
     * Ключовете на полетата за хладилна и замразена температура.
     */
    static final String TEMPERATURE = "temperature";

    static final String TEMPERATURE_FROZEN = "temperatureFrozen";

    private DeliveryEntries() {
    }

    /** Стойностите за полетата без данни за артикулите. */
    static Map<String, String> valuesOf(DeliveryControlRequest delivery, List<JournalField> form) {
        // Without facts every class is unknown. Temperatures are then split by the -10 threshold
        // alone, and kind stays null.
        return valuesOf(delivery, form, Map.of());
    }

    /**
     * Показание до тази стойност се смята за замразена стока, когато класът на артикула не е известен.
     */
    static final BigDecimal FROZEN_READING = new BigDecimal("-10");

    /**
     * Прочетена температура на един ред с ключа на полето, в което отива.
     */
    record Reading(DeliveryLine line, String key, BigDecimal value) {
    }

    /**
     * Разпределя показанията по температурните полета на формата; нехладилните артикули се пропускат,
     * а показание без поле във формата не се взема.
     */
    static List<Reading> readings(DeliveryControlRequest delivery, List<JournalField> form,
            Map<UUID, DeliveryArticles.Facts> facts) {
        Set<String> keys = form.stream().map(JournalField::key).collect(Collectors.toSet());
        boolean frozenField = keys.contains(TEMPERATURE_FROZEN);
        List<Reading> readings = new ArrayList<>();
        for (DeliveryLine line : delivery.lines()) {
            BigDecimal value = line.receivedTemperature();
            if (value == null) {
                continue;
            }
            DeliveryArticles.Facts known = line.articleId() != null && facts != null
                    ? facts.get(line.articleId()) : null;
            DeliveryArticles.Storage storage = known == null ? null : known.storage();
            if (storage == DeliveryArticles.Storage.NOT_COLD) {
                continue;
            }
            // Frozen means the article is known to be frozen, or its class is unknown and the
            // reading is at or below -10. For example, -18 with an unknown class is frozen, but -5
            // is not.
            boolean frozen = storage == DeliveryArticles.Storage.FROZEN
                    || (storage == null && value.compareTo(FROZEN_READING) <= 0);
            // A frozen reading goes to the chilled field when the form has no frozen field. A
            // reading whose field is missing from the form is dropped. This keeps every Reading
            // key among the form's keys.
            String key = frozen && frozenField ? TEMPERATURE_FROZEN : TEMPERATURE;
            if (keys.contains(key)) {
                readings.add(new Reading(line, key, value));
            }
        }
        return readings;
    }

    /**
     * Храни, материали или и двете според групите на артикулите; {@code null}, когато не може да се реши.
     */
    static String kindOf(DeliveryControlRequest delivery, Map<UUID, DeliveryArticles.Facts> facts) {
        int food = 0;
        int notFood = 0;
        int unknown = 0;
        for (DeliveryLine line : delivery.lines()) {
            DeliveryArticles.Facts known = line.articleId() != null && facts != null
                    ? facts.get(line.articleId()) : null;
            if (known == null || !known.groupsRead()) {
                unknown++;
                continue;
            }
            if (Boolean.FALSE.equals(known.food())) {
                notFood++;
            } else {
                food++;
            }
        }
        if (notFood > 0) {
            // Non-food lines alongside lines of unknown group give null, because unknown lines
            // could be food. Food lines alongside unknown lines still give KIND_FOOD. A null food
            // flag counts as food. Examples: 2 food and 1 unknown give "Храни"; 1 material and 1
            // unknown give null.
            return food > 0 ? KIND_BOTH : unknown > 0 ? null : KIND_MATERIALS;
        }
        return food > 0 ? KIND_FOOD : null;
    }

    /**
     * Показанията между −10 и 0 °C на артикули с неизвестен клас - не е ясно дали са хладилни
     * или замразени.
     */
    static List<String> unclearReadings(DeliveryControlRequest delivery, List<JournalField> form,
            Map<UUID, DeliveryArticles.Facts> facts) {
        // Without a frozen field every reading lands in the chilled field, so there is nothing to
        // ask about.
        if (form.stream().noneMatch(f -> TEMPERATURE_FROZEN.equals(f.key()))) {
            return List.of();
        }
        List<String> unclear = new ArrayList<>();
        for (Reading reading : readings(delivery, form, facts)) {
            DeliveryLine line = reading.line();
            DeliveryArticles.Facts known = line.articleId() != null && facts != null
                    ? facts.get(line.articleId()) : null;
            if (known != null && known.storage() != null) {
                continue;
            }
            // Only readings strictly between -10 and 0 are unclear. -10 already counts as frozen
            // in readings, and 0 or above counts as chilled. A line with -5 and no class is listed
            // as its name, the number and "°C".
            if (reading.value().signum() >= 0 || reading.value().compareTo(FROZEN_READING) <= 0) {
                continue;
            }
            unclear.add((blank(line.articleName()) ? "стока" : line.articleName().trim())
                    + " " + formatNumber(reading.value()) + " °C");
        }
        return unclear;
    }

    /**
     * Редовете, довели до всяко отклонение, по ключа на полето.
     */
    static Map<String, List<DeliveryLine>> linesBehind(DeliveryControlRequest delivery,
            List<JournalField> form, Map<UUID, DeliveryArticles.Facts> facts,
            Set<String> deviatingKeys) {
        Map<String, JournalField> fields = new LinkedHashMap<>();
        form.forEach(f -> fields.put(f.key(), f));
        Map<String, List<DeliveryLine>> behind = new LinkedHashMap<>();
        for (String key : deviatingKeys) {
            List<DeliveryLine> lines = new ArrayList<>();
            switch (key) {
                // Only lines answered with an explicit "no" are listed. Lines with a null answer
                // are not.
                case "packaging" -> delivery.lines().stream()
                        .filter(l -> Boolean.FALSE.equals(l.packagingOk())).forEach(lines::add);
                case "label" -> delivery.lines().stream()
                        .filter(l -> Boolean.FALSE.equals(l.labelOk())).forEach(lines::add);
                case TEMPERATURE, TEMPERATURE_FROZEN -> {
                    JournalField field = fields.get(key);
                    for (Reading reading : readings(delivery, form, facts)) {
                        // The limits are inclusive: a reading equal to min or max is not a
                        // deviation. When the field has no limits, nothing is out.
                        if (reading.key().equals(key) && outOfLimits(reading.value(), field)) {
                            lines.add(reading.line());
                        }
                    }
                }
                default -> {
                    // останалите полета не сочат към отделни редове
                }
            }
            // The same line appears once per key even if several of its readings matched.
            behind.put(key, lines.stream().distinct().toList());
        }
        return behind;
    }

    /**
     * Показанията извън границите на полетата с отклонение - с артикула, стойността и допустимото.
     */
    static List<String> readingsOutOfLimits(DeliveryControlRequest delivery, List<JournalField> form,
            Map<UUID, DeliveryArticles.Facts> facts, Set<String> deviatingKeys) {
        Map<String, JournalField> fields = new LinkedHashMap<>();
        form.forEach(f -> fields.put(f.key(), f));
        List<String> out = new ArrayList<>();
        for (Reading reading : readings(delivery, form, facts)) {
            // The field is never null here, because readings only produces keys taken from this
            // form.
            JournalField f = fields.get(reading.key());
            if (deviatingKeys.contains(reading.key()) && outOfLimits(reading.value(), f)) {
                String name = reading.line().articleName();
                out.add((blank(name) ? "стока" : name.trim()) + " "
                        + formatNumber(reading.value()) + (blank(f.unit()) ? "" : " " + f.unit().trim())
                        + " (допустимо " + limitsText(f.min(), f.max(), f.unit()) + ")");
            }
        }
        // Identical texts from different lines collapse into one entry.
        return out.stream().distinct().toList();
    }

    private static boolean outOfLimits(BigDecimal value, JournalField field) {
        return field != null && ((field.min() != null && value.compareTo(field.min()) < 0)
                || (field.max() != null && value.compareTo(field.max()) > 0));
    }

    /** Бележката на един ред, с името на артикула пред нея; {@code null}, когато няма бележка. */
    static String noteOf(DeliveryLine line) {
        if (blank(line.controlNote())) {
            return null;
        }
        return blank(line.articleName()) ? line.controlNote().trim()
                : line.articleName().trim() + ": " + line.controlNote().trim();
    }

    static String notesOf(List<DeliveryLine> lines) {
        String notes = lines.stream().map(DeliveryEntries::noteOf).filter(Objects::nonNull).distinct()
                .collect(Collectors.joining("; "));
        return notes.isEmpty() ? null : notes;
    }

    /**
     * Стойностите от документа за полетата, които формата има.
     */
    static Map<String, String> valuesOf(DeliveryControlRequest delivery, List<JournalField> form,
            Map<UUID, DeliveryArticles.Facts> facts) {
        Map<String, String> all = new LinkedHashMap<>();
        put(all, "supplier", join(" · ", delivery.supplierName(),
                blank(delivery.supplierEik()) ? null : "ЕИК " + delivery.supplierEik().trim()));
        put(all, "document", join(" от ",
                blank(delivery.documentNumber()) ? null : "№ " + delivery.documentNumber().trim(),
                delivery.documentDate() == null ? null : DAY.format(delivery.documentDate())));
        put(all, "goods", goodsSummary(goodsOf(delivery.lines())));
        // Най-ранният срок на годност от всички редове.
        LocalDate expiry = delivery.lines().stream().map(DeliveryLine::expiryDate).filter(Objects::nonNull)
                .min(LocalDate::compareTo).orElse(null);
        put(all, "expiry", expiry == null ? null : DAY.format(expiry));
        // Repeated document references are listed once, in line order.
        put(all, "vsd", delivery.lines().stream().map(DeliveryLine::accompanyingDocument)
                .filter(d -> !blank(d)).map(String::trim).distinct().collect(Collectors.joining("; ")));
        put(all, "documents", DOCUMENTS_PRESENT);
        put(all, "decision", ACCEPTED);
        put(all, "receivedBy", receivedBy(delivery));
        List<Reading> readings = readings(delivery, form, facts);
        // Each temperature field gets the highest reading routed to it. For example, readings 2
        // and 4.5 write 4.5.
        for (String key : List.of(TEMPERATURE, TEMPERATURE_FROZEN)) {
            BigDecimal highest = readings.stream().filter(r -> r.key().equals(key)).map(Reading::value)
                    .max(BigDecimal::compareTo).orElse(null);
            put(all, key, highest == null ? null : formatNumber(highest));
        }
        // A single line without an answer leaves the field unfilled. It is reported as broken only
        // when every line has answered and at least one answered "no".
        Boolean packaging = allKnown(delivery.lines().stream().map(DeliveryLine::packagingOk).toList());
        put(all, "packaging", packaging == null ? null : (packaging ? PACKAGING_OK : PACKAGING_BROKEN));
        Boolean label = allKnown(delivery.lines().stream().map(DeliveryLine::labelOk).toList());
        put(all, "label", label == null ? null : (label ? LABEL_OK : LABEL_BAD));
        put(all, "kind", kindOf(delivery, facts));
        put(all, "vehicle", delivery.transport());
        Map<String, JournalField> fields = new LinkedHashMap<>();
        form.forEach(f -> fields.put(f.key(), f));
        Map<String, String> values = new LinkedHashMap<>();
        // Values are gathered for every known key first, then kept only for keys the form has, in
        // gathering order.
        all.forEach((key, value) -> {
            JournalField field = fields.get(key);
            if (field == null) {
                return;
            }
            // A choice field is filled only when the value matches one of its choices, ignoring
            // case. The stored value takes the choice's own spelling. With no match, the field is
            // left out rather than filled with free text.
            if (field.type() == FieldType.CHOICE) {
                // Полето за избор приема само стойност от своите варианти.
                (field.choices() == null ? List.<String>of() : field.choices()).stream()
                        .filter(c -> c != null && c.trim().equalsIgnoreCase(value)).findFirst()
                        .ifPresent(choice -> values.put(key, choice.trim()));
            } else {
                values.put(key, value);
            }
        });
        return values;
    }

    /** Дали всички редове имат отговор за опаковка и етикет. */
    static boolean controlKnown(DeliveryControlRequest delivery) {
        // A delivery with no lines counts as not known.
        return !delivery.lines().isEmpty()
                && allKnown(delivery.lines().stream().map(DeliveryLine::packagingOk).toList()) != null
                && allKnown(delivery.lines().stream().map(DeliveryLine::labelOk).toList()) != null;
    }

    /** Бележките от проверката на редовете, обединени в един текст; {@code null}, когато няма. */
    static String controlNotes(DeliveryControlRequest delivery) {
        String notes = delivery.lines().stream().filter(l -> !blank(l.controlNote()))
                .map(l -> blank(l.articleName()) ? l.controlNote().trim()
                        : l.articleName().trim() + ": " + l.controlNote().trim())
                .distinct().collect(Collectors.joining("; "));
        return notes.isEmpty() ? null : notes;
    }

    /**
     * Бележка за транспорта; {@code null}, когато не е посочен.
     */
    static String transportNote(DeliveryControlRequest delivery) {
        return blank(delivery.transport()) ? null : "Транспорт: " + delivery.transport().trim();
    }

    /** Заглавие от доставчика и номера на документа, без ЕИК и дата. */
    static String title(Map<String, String> values) {
        String supplier = values.get("supplier");
        // The title cuts at the first separator that valuesOf places before the EIK and before the
        // date. A supplier name containing that same text is cut there too.
        if (supplier != null && supplier.contains(" · ЕИК ")) {
            supplier = supplier.substring(0, supplier.indexOf(" · ЕИК "));
        }
        String document = values.get("document");
        if (document != null && document.contains(" от ")) {
            document = document.substring(0, document.indexOf(" от "));
        }
        return join(" · ", "Доставка", supplier, document);
    }

    /**
     * Етикетите на незапълнените полета, които са задължителни или се дължат на рампата.
     *
     * @param form   полетата на формата
     * @param filled ключовете на вече попълнените полета
     * @return етикетите на оставащите полета; празен списък, когато няма такива
     */
    static List<String> stillToFill(List<JournalField> form, Set<String> filled) {
        // With no goods, the chilled field is owed and the frozen field is not, unless a field is
        // marked required.
        return stillToFill(form, filled, List.of());
    }

    /**
     * Като горното, но температурните полета се дължат според класа на стоките: хладилната -
     * когато има хладилна стока или класът не е известен за всички, замразената - когато има
     * замразена стока.
     */
    static List<String> stillToFill(List<JournalField> form, Set<String> filled,
            List<DeliveryGoods> goods) {
        // When goods is null, known is false, so the stream in the next statement is not reached
        // on null.
        boolean known = goods != null && !goods.isEmpty()
                && goods.stream().allMatch(g -> g.storage() != null);
        // Chilled is owed unless every item has a known class and none is CHILLED. An empty or
        // null list therefore owes it. Frozen is owed only when some item is FROZEN. Classes are
        // compared by enum name, as written by goodsOf.
        boolean chilled =
                !known || goods.stream().anyMatch(g -> DeliveryArticles.Storage.CHILLED.name().equals(g.storage()));
        boolean frozen = goods != null && goods.stream()
                .anyMatch(g -> DeliveryArticles.Storage.FROZEN.name().equals(g.storage()));
        List<String> labels = new ArrayList<>();
        for (JournalField field : form) {
            if (filled.contains(field.key())) {
                continue;
            }
            // A required field is always owed. Only the two temperature keys depend on the goods.
            // Any other key is owed only if it is in AT_THE_RAMP.
            boolean owed = field.required()
                    || ("temperature".equals(field.key()) ? chilled
                    : "temperatureFrozen".equals(field.key()) ? frozen
                    : AT_THE_RAMP.contains(field.key()));
            if (owed) {
                labels.add(field.label());
            }
        }
        return labels;
    }

    /** Стоките от редовете на документа, без данни за артикулите. */
    static List<DeliveryGoods> goodsOf(List<DeliveryLine> lines) {
        return goodsOf(lines, Map.of());
    }

    /**
     * Стоките от редовете на документа, с класа на съхранение, когато е известен.
     */
    static List<DeliveryGoods> goodsOf(List<DeliveryLine> lines, Map<UUID, DeliveryArticles.Facts> facts) {
        List<DeliveryGoods> goods = new ArrayList<>();
        for (DeliveryLine line : lines) {
            // Партидата на доставчика, иначе номерът на партидата от реда.
            String lot = blank(line.supplierLot()) ? line.batchNumber() : line.supplierLot();
            DeliveryArticles.Facts known = line.articleId() != null && facts != null
                    ? facts.get(line.articleId()) : null;
            goods.add(new DeliveryGoods(blank(line.articleName()) ? "стока" : line.articleName().trim(),
                    line.quantity(),
                    blank(lot) ? null : lot.trim(), line.expiryDate(),
                    known == null || known.storage() == null ? null : known.storage().name()));
        }
        return goods;
    }

    /** Един ред за стока: артикул × количество · партида · срок. */
    static String goodsLine(DeliveryGoods goods) {
        return join(" · ", join(" × ", goods.article(),
                goods.quantity() == null ? null : formatNumber(goods.quantity())),
                blank(goods.lot()) ? null : "партида " + goods.lot().trim(),
                goods.expiry() == null ? null : "срок " + DAY.format(goods.expiry()));
    }

    /**
     * Най-голямата дължина на обобщението на стоките, до която се добавят имена.
     */
    static final int SUMMARY_LENGTH = 240;

    /** Обобщение на стоките: при една - целият ред, при повече - броят и имената, докато се събират. */
    static String goodsSummary(List<DeliveryGoods> goods) {
        if (goods.isEmpty()) {
            return null;
        }
        if (goods.size() == 1) {
            return goodsLine(goods.get(0));
        }
        // The word "артикула" is used for any count. This line is only reached with two or more
        // items.
        String head = goods.size() + " артикула: ";
        StringBuilder names = new StringBuilder();
        int shown = 0;
        for (DeliveryGoods line : goods) {
            String name = line.article();
            // The first name is always shown, even if it alone exceeds SUMMARY_LENGTH. The 2
            // accounts for the ", " separator, and the " и още N" tail is not counted. With three
            // 100-character names, the head is 12 characters. The second name fits
            // (12+100+2+100=214). The third would reach 316, so the result ends in " и още 1".
            if (shown > 0 && head.length() + names.length() + 2 + name.length() > SUMMARY_LENGTH) {
                break;
            }
            names.append(shown == 0 ? "" : ", ").append(name);
            shown++;
        }
        int rest = goods.size() - shown;
        return head + names + (rest > 0 ? " и още " + rest : "");
    }

    /** Номерираният списък на стоките, когато са поне две. */
    static List<String> goodsDetails(List<DeliveryGoods> goods) {
        if (goods == null || goods.size() < 2) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < goods.size(); i++) {
            lines.add((i + 1) + ". " + goodsLine(goods.get(i)));
        }
        return lines;
    }

    /**
     * Броят на стоките с препратка към списъка под реда.
     */
    static String goodsCount(List<DeliveryGoods> goods) {
        return goods.size() + " артикула - списъкът е под реда";
    }

    /** Заглавието на списъка със стоки; {@code null} при по-малко от две. */
    static String goodsDetailsTitle(List<DeliveryGoods> goods) {
        return goods == null || goods.size() < 2 ? null
                : "Стоки по документа (" + goods.size() + "):";
    }

    /** Записва и чете стоките като JSON. */
    private static final ObjectMapper GOODS_JSON = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * The type reference keeps the element type, so the list reads back as DeliveryGoods rather
     * than as maps.
     */
    private static final TypeReference<List<DeliveryGoods>> GOODS_LIST = new TypeReference<>() {
    };

    static String writeGoods(List<DeliveryGoods> goods) {
        // Nothing is written for an empty list, so the caller stores null instead of "[]".
        // Serialization failures are rethrown unchecked.
        if (goods == null || goods.isEmpty()) {
            return null;
        }
        try {
            return GOODS_JSON.writeValueAsString(goods);
        } catch (Exception e) {
            throw new IllegalStateException("Стоките на доставката не могат да се запишат: " + e.getMessage(), e);
        }
    }

    /** Чете записаните стоки; при липса или грешка връща празен списък. */
    static List<DeliveryGoods> readGoods(String json) {
        // Unreadable JSON is treated as no goods, and null elements are dropped.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            List<DeliveryGoods> goods = GOODS_JSON.readValue(json, GOODS_LIST);
            return goods == null ? List.of() : goods.stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * The name on the document comes first. Otherwise the first non-blank acceptedBy on the lines
     * is used.
     */
    private static String receivedBy(DeliveryControlRequest delivery) {
        if (!blank(delivery.receivedBy())) {
            return delivery.receivedBy().trim();
        }
        return delivery.lines().stream().map(DeliveryLine::acceptedBy).filter(a -> !blank(a))
                .map(String::trim).findFirst().orElse(null);
    }

    /** Дали всички отговори са „да“; {@code null}, когато няма отговори или някой липсва. */
    private static Boolean allKnown(List<Boolean> answers) {
        // An empty list gives null, and so does a single null answer. Otherwise the result is true
        // only when every answer is true.
        if (answers.isEmpty() || answers.stream().anyMatch(Objects::isNull)) {
            return null;
        }
        return answers.stream().allMatch(Boolean::booleanValue);
    }

    /**
     * Blank values are never stored, so a key absent from the map means there was no data for it.
     */
    private static void put(Map<String, String> values, String key, String value) {
        if (!blank(value)) {
            values.put(key, value.trim());
        }
    }

    /**
     * Null and blank parts are skipped, so a missing part leaves no dangling separator. If every
     * part is missing, the result is empty and put then ignores it.
     */
    private static String join(String separator, String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (!blank(part)) {
                present.add(part.trim());
            }
        }
        return String.join(separator, present);
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }
}
