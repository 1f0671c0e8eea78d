package bg.market.sales.service;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.haccp.HaccpOwnerForms;
import bg.market.sales.pdf.FoodSafetyDocument;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The per-owner journal sheets: one column per fact. Incoming control splits
 * the raw-food from the auxiliary-materials register; the batch and core
 * HACCP forms each get their own table, and so does the trainings journal.
 *
 * {@code of} returns {@code null} when this class has no sheet for the journal.
 */
final class FoodSafetyOwnerSections {

    /** Titles of the two incoming-control registers. */
    static final String FOOD_TITLE =
            "Дневник за входящ контрол на хранителни продукти";
    static final String MATERIALS_TITLE =
            "Дневник за входящ контрол на спомагателни материали";
    /** The "kind" value that routes a delivery to the materials register;
     *  any other value, or none, keeps it in the raw-food register. */
    static final String MATERIALS = "Спомагателни материали";
    static final String BOTH = "Храни и материали";
    /** Non-breaking, so a number is never wrapped away from its unit. */
    static final String NBSP = "\u00A0";

    /** More fields than this and no training sheet is printed. */
    private static final int TRAINING_MAX_FIELDS = 9;

    private record Column(String title, float width, List<String> keys, boolean always,
                          java.util.function.Function<Printed, FoodSafetyDocument.Cell> cell) {}

    private record Printed(FoodSafetyArchiveService.Printed facts,
                           List<FoodSafetyDtos.JournalField> form) {
        JournalEntryResponse entry() { return facts.entry(); }

        FoodSafetyDtos.EntryValue value(String key) {
            return facts.values().get(key);
        }

        /** The trimmed value, or null when it is missing or blank. */
        String text(String key) {
            FoodSafetyDtos.EntryValue v = value(key);
            // Blank values count as missing, so "   " never produces a column, a line or an
            // "Други" entry.
            return v == null || v.value() == null || v.value().isBlank()
                    ? null : v.value().trim();
        }

        boolean deviates(String... keys) {
            for (String key : keys) {
                FoodSafetyDtos.EntryValue v = value(key);
                // A single flagged key among those given is enough to mark the cell.
                if (v != null && v.deviation()) return true;
            }
            return false;
        }

        /** The value, with its unit whenever the form gave one and the value is a
         *  bare number. */
        String measured(String key) {
            String text = text(key);
            String unit = unitOf(form, key);
            return text == null ? null
                    : unit != null && isNumber(text) ? text + NBSP + unit : text;
        }
    }

    private FoodSafetyOwnerSections() {
    }

    /**
     * The sheets for an owner, or {@code null} when this class has no sheet for
     * the journal.
     */
    static List<FoodSafetyDocument.Section> of(JournalService.DayJournal journal,
                                               String emptyText) {
        if (journal.kind() == JournalKind.INCOMING_CONTROL) {
            return incoming(journal, emptyText);
        }
        // The batch sheet is used only for an unscheduled journal.
        if (HaccpOwnerForms.batchForm(journal.journalId(), journal.form())
                && journal.schedule().isEmpty() && journal.occurrences().isEmpty()) {
            return List.of(batches(journal, emptyText));
        }
        if (HaccpOwnerForms.coreForm(journal.journalId(), journal.form())) {
            return List.of(core(journal, emptyText));
        }
        if (journal.kind() == JournalKind.TRAINING) {
            FoodSafetyDocument.Section training = training(journal, emptyText);
            // A training journal with more than TRAINING_MAX_FIELDS columns has no sheet here, and
            // of() returns null for it.
            return training == null ? null : List.of(training);
        }
        return null;
    }

    /**
     * Keeps the columns that are always printed or whose keys the form or any
     * row has, and drops the rest.
     */
    private static List<Column> present(List<Column> plan,
                                        List<FoodSafetyDtos.JournalField> form,
                                        List<Printed> rows) {
        Set<String> keys = new LinkedHashSet<>();
        form.forEach(f -> keys.add(f.key()));
        // A column survives if its key is in the form or in any row's stored values. An entry
        // written under an older form therefore still shows its column.
        rows.forEach(r -> keys.addAll(r.facts().values().keySet()));
        return plan.stream().filter(c -> c.always()
                || c.keys().stream().anyMatch(keys::contains)).toList();
    }

    /**
     * The row's values that no plan column prints, one "label: value" per line,
     * so nothing written is lost from the record.
     */
    private static String others(Printed row, Set<String> taken) {
        List<String> lines = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (FoodSafetyDtos.JournalField field : row.form()) seen.add(field.key());
        seen.addAll(row.facts().values().keySet());
        for (String key : seen) {
            // Keys already printed by a plan column are skipped, and so are blank values. Numbers
            // get their form unit through measured().
            if (taken.contains(key)) continue;
            FoodSafetyDtos.EntryValue v = row.value(key);
            if (v == null || v.value() == null || v.value().isBlank()) continue;
            lines.add(v.label() + ": " + row.measured(key));
        }
        return lines.isEmpty() ? null : String.join("\n", lines);
    }

    private static boolean othersDeviate(Printed row, Set<String> taken) {
        // A deviation on any value without its own column marks the "Други" cell, even when that
        // value is blank.
        return row.facts().values().values().stream()
                .anyMatch(v -> !taken.contains(v.key()) && v.deviation());
    }

    /** The keys the plan has a column for — they must not be printed a second time. */
    private static Set<String> taken(List<Column> plan) {
        Set<String> taken = new LinkedHashSet<>();
        plan.forEach(c -> taken.addAll(c.keys()));
        return taken;
    }

    private static FoodSafetyDocument.Section section(String title,
                                                      JournalService.DayJournal journal,
                                                      String limits,
                                                      List<Column> columns,
                                                      List<Printed> rows,
                                                      boolean withChecks,
                                                      String emptyText,
                                                      java.util.function.Function<Printed,
                                                              FoodSafetyDocument.Row> rowOf) {
        List<FoodSafetyArchiveService.Timed> timed = new ArrayList<>();
        if (withChecks) {
            timed.addAll(FoodSafetyArchiveService.statusRows(journal));
        }
        List<String> attachments = new ArrayList<>();
        for (Printed row : rows) {
            timed.add(new FoodSafetyArchiveService.Timed(row.facts().at(), rowOf.apply(row)));
            // Attachments follow the entry order, not the sorted row order.
            attachments.addAll(row.facts().attachments());
        }
        // As in training(), the sort is stable, so status rows added first stay ahead of entries
        // at the same time.
        timed.sort(Comparator.comparing(FoodSafetyArchiveService.Timed::at));
        return new FoodSafetyDocument.Section(title, null,
                FoodSafetyArchiveService.scheduleText(journal), limits,
                columns.stream().map(Column::title).toList(),
                timed.stream().map(FoodSafetyArchiveService.Timed::row).toList(),
                attachments, emptyText,
                columns.stream().map(Column::width).toList(), true);
    }

    private static FoodSafetyDocument.Row ownRow(Printed row, List<Column> columns) {
        List<FoodSafetyDocument.Cell> cells = columns.stream()
                .map(c -> {
                    FoodSafetyDocument.Cell cell = c.cell().apply(row);
                    // A column that has nothing to print still gets an empty cell, so every row
                    // keeps one cell per header.
                    return cell == null ? new FoodSafetyDocument.Cell("", false) : cell;
                }).toList();
        JournalEntryResponse entry = row.entry();
        return new FoodSafetyDocument.Row(row.facts().planned(), null, false, cells,
                entry.correctiveAction(), entry.completedBy(), row.facts().completedAt(),
                entry.deviation(), entry.pending(),
                DeliveryEntries.goodsDetailsTitle(entry.goods()), row.facts().goodsDetails());
    }

    private static FoodSafetyDocument.Cell plain(String text) {
        return new FoodSafetyDocument.Cell(text == null ? "" : text, false);
    }

    private static FoodSafetyDocument.Cell cell(String text, boolean deviation) {
        return new FoodSafetyDocument.Cell(text == null ? "" : text, deviation);
    }

    /** The entry date and, below it, the planned time. */
    private static FoodSafetyDocument.Cell dateAndTime(Printed row) {
        return plain(JournalForms.DAY.format(row.entry().entryDate())
                + "\n" + row.facts().planned());
    }

    /** Joins the notes a cell is owed, dropping any that are blank. */
    private static String lines(String... parts) {
        List<String> present = new ArrayList<>();
        for (String part : parts) {
            if (part != null && !part.isBlank()) present.add(part);
        }
        return present.isEmpty() ? null : String.join("\n", present);
    }

    private static List<Printed> printed(List<JournalEntryResponse> entries,
                                         List<FoodSafetyDtos.JournalField> form) {
        return entries.stream()
                .map(e -> new Printed(FoodSafetyArchiveService.printed(e), form)).toList();
    }

    /**
     * Splits the deliveries into the raw-food and the auxiliary-materials
     * register; every entry lands in one of the two.
     */
    private static List<FoodSafetyDocument.Section> incoming(JournalService.DayJournal journal,
                                                             String emptyText) {
        List<JournalEntryResponse> food = new ArrayList<>();
        List<JournalEntryResponse> materials = new ArrayList<>();
        for (JournalEntryResponse entry : journal.entries()) {
            // Only the materials word sends an entry to the materials register;
            // a missing or any other "kind" keeps it with the raw food.
            String kind = entry.values() == null ? null : entry.values().get("kind");
            (kind != null && MATERIALS.equalsIgnoreCase(kind.trim())
                    ? materials : food).add(entry);
        }
        String limits = FoodSafetyArchiveService.limitsText(journal.form());
        return List.of(
                incomingTable(FOOD_TITLE, journal, limits,
                        printed(food, journal.form()), true, false, emptyText),
                // The limits and status checks are printed with the food register only.
                incomingTable(MATERIALS_TITLE, journal, null,
                        printed(materials, journal.form()), false, true, emptyText));
    }

    private static FoodSafetyDocument.Section incomingTable(String title,
                                                            JournalService.DayJournal journal,
                                                            String limits,
                                                            List<Printed> rows,
                                                            boolean withChecks,
                                                            boolean materials,
                                                            String emptyText) {
        List<Column> plan = new ArrayList<>();
        plan.add(new Column("Дата", 6.5f, List.of(), true, FoodSafetyOwnerSections::dateAndTime));
        plan.add(new Column("Доставчик", 11, List.of("supplier"), false,
                r -> cell(r.text("supplier"), r.deviates("supplier"))));
        plan.add(new Column("Вид стока", 13, List.of("goods", "kind"), true,
                r -> cell(lines(r.text("goods"),
                        BOTH.equalsIgnoreCase(String.valueOf(r.text("kind")))
                                ? "(храни и материали)" : null),
                        r.deviates("goods"))));
        // These checks look only at the rows of this register, so the materials sheet drops a
        // column that only the food deliveries use.
        boolean anyOrigin = rows.stream().anyMatch(r -> r.text("origin") != null);
        boolean anyTemperature = rows.stream().anyMatch(
                r -> r.text("temperature") != null || r.text("temperatureFrozen") != null);
        // The materials register drops the origin column when no row has one.
        if (!materials || anyOrigin) {
            plan.add(new Column("Произход/Клас", 8, List.of("origin"), false,
                    r -> cell(r.text("origin"), r.deviates("origin"))));
        }
        plan.add(new Column("Придружаващ документ", 11,
                List.of("document", "vsd", "documents"), false, r -> cell(lines(r.text("document"),
                        r.text("vsd"), r.text("documents") == null ? null : "Документи: "
                        + r.text("documents")),
                        r.deviates("document", "vsd", "documents"))));
        // Likewise the temperature column when no material row has a reading.
        if (!materials || anyTemperature) {
            plan.add(new Column("Температура на прием", 8,
                    List.of("temperature", "temperatureFrozen"), false, // see temperatures()
                    r -> cell(temperatures(r),
                            r.deviates("temperature", "temperatureFrozen"))));
        }
        plan.add(new Column("Срок на годност", 7, List.of("expiry"), false,
                r -> cell(r.text("expiry"), r.deviates("expiry"))));
        plan.add(new Column("Превозно средство", 9, List.of("vehicle", "transport"), false,
                r -> cell(lines(r.text("vehicle"), r.text("transport") == null ? null
                        : "Хигиена: " + r.text("transport")), r.deviates("vehicle", "transport"))));
        plan.add(new Column("Решение", 13, List.of("decision", "refusalReason"), true,
                FoodSafetyOwnerSections::decision));
        plan.add(new Column("Подпис", 8, List.of("receivedBy"), true,
                r -> plain(lines(r.text("receivedBy") != null
                                ? r.text("receivedBy") : r.entry().completedBy(),
                        r.facts().completedAt()))));
        // The plan's keys are gathered before "Други" is added. "kind" is added by hand because it
        // is shown inside "Вид стока" rather than as its own column, so it must not appear again
        // under "Други".
        Set<String> taken = taken(plan);
        taken.add("kind");
        // "Други" goes in at size-1, just before the signature column. It is printed only when
        // hasOthers found a form field or a stored value outside the plan, or a delivery note.
        plan.add(plan.size() - 1, new Column("Други", 10, List.of(),
                hasOthers(journal.form(), rows, taken),
                r -> cell(lines(others(r, taken), deliveryNote(r)),
                        othersDeviate(r, taken))));
        // present() would already drop a keyless "Други" whose always flag is false. The filter
        // only keeps that rule explicit.
        List<Column> columns = present(plan, journal.form(), rows).stream()
                .filter(c -> !"Други".equals(c.title()) || c.always()).toList();
        return section(title, journal, limits, columns, rows, withChecks, emptyText,
                r -> ownRow(r, columns));
    }

    private static boolean hasOthers(List<FoodSafetyDtos.JournalField> form,
                                     List<Printed> rows, Set<String> taken) {
        return form.stream().anyMatch(f -> !taken.contains(f.key()))
                || rows.stream().anyMatch(r -> deliveryNote(r) != null
                || r.facts().values().keySet().stream().anyMatch(k -> !taken.contains(k)));
    }

    /** The delivery's note, unless it only repeats the vehicle already printed
     *  in its own column. */
    private static String deliveryNote(Printed r) {
        String note = r.entry().note();
        if (note == null || note.isBlank()) return null;
        String vehicle = r.text("vehicle");
        // A note that is exactly "Транспорт: " plus the vehicle is dropped, since the vehicle
        // column already shows it. Any other note is kept.
        if (vehicle != null && note.trim().equals("Транспорт: " + vehicle)) return null;
        return "Бележка: " + note;
    }

    /** Keeps a number and a following "ч" together with a non-breaking space. */
    private static String keepHours(String title) {
        return title == null ? "" : title.replaceAll("(\\d) (ч)(?!\\p{L})", "$1\u00A0$2");
    }

    /** The decision cell; a pending row also lists the fields still to fill. */
    private static FoodSafetyDocument.Cell decision(Printed r) {
        JournalEntryResponse entry = r.entry();
        String corrective = entry.correctiveAction() == null ? null
                : "Коригиращо действие: " + entry.correctiveAction();
        if (entry.pending()) {
            List<String> owed = DeliveryEntries.stillToFill(
                    r.form(), r.facts().values().keySet(), entry.goods());
            // The missing fields are listed after the marker; when none are reported, only the
            // marker is shown.
            String unfinished = "НЕ Е ДОВЪРШЕНО" + (owed.isEmpty() ? "" : ": "
                    + String.join(", ", owed));
            return new FoodSafetyDocument.Cell(lines(r.text("decision"), corrective, unfinished),
                    true, true);
        }
        return cell(lines(r.text("decision"), r.text("refusalReason"), corrective),
                r.deviates("decision", "refusalReason"));
    }

    /** The chilled and the frozen reading in one cell, whichever of them exist. */
    private static String temperatures(Printed r) {
        String chilled = r.text("temperature");
        String frozen = r.text("temperatureFrozen");
        List<String> parts = new ArrayList<>();
        if (chilled != null) parts.add(signed(chilled, unitOf(r.form(), "temperature")));
        if (frozen != null) parts.add("замразени "
                + signed(frozen, unitOf(r.form(), "temperatureFrozen")));
        return parts.isEmpty() ? null : String.join("; ", parts);
    }

    /** A temperature is a signed reading, so "−18" prints with the real minus
     *  sign and the unit set after it. */
    static String signed(String value, String unit) {
        // When the form gives no unit, temperatures default to degrees Celsius.
        String u = unit == null || unit.isBlank() ? "°C" : unit.trim();
        BigDecimal number = number(value);
        // An unparsable reading is printed exactly as typed, without any unit.
        if (number == null) return value;  // an operator's own reading still prints
        // The sign is printed apart from the magnitude. For "-18" with no unit this gives U+2212,
        // the formatted 18, a non-breaking space and "°C". "4,5" gets a leading "+", and zero gets
        // no sign.
        String plain = JournalForms.formatNumber(number.abs());
        String sign = number.signum() > 0 ? "+" : number.signum() < 0 ? "\u2212" : "";
        return sign + plain + NBSP + u;
    }

    // The batch protocol: one row per batch, one column per step.
    private static FoodSafetyDocument.Section batches(JournalService.DayJournal journal,
                                                      String emptyText) {
        List<Printed> rows = printed(journal.entries(), journal.form());
        // A label that differs from the default batch label is used as the header;
        // otherwise the fixed title is printed.
        Map<String, String> plans = HaccpOwnerForms.batchLabels();
        Map<String, String> labels = new java.util.LinkedHashMap<>();
        journal.form().forEach(f -> labels.put(f.key(), f.label()));
        java.util.function.Function<String[], String> title = pair -> {
            String label = labels.get(pair[0]);
            // A trimmed form label that differs from the default batch label becomes the header,
            // passed through header(). Otherwise pair[1], the fixed title, is used. pair[0] is
            // always the field key.
            return label != null && !label.trim().equals(plans.get(pair[0]))
                    ? header(label) : pair[1];
        };
        String batchLabel = labels.get("batch");
        String first = batchLabel != null && !batchLabel.trim().equals(plans.get("batch"))
                ? "Дата/" + header(batchLabel) : "Дата/вътрешен партиден номер";
        List<Column> plan = new ArrayList<>();
        // Entry date, the planned time when no preparation time was given, and the batch.
        plan.add(new Column(first, 9, List.of("batch"), true,
                r -> cell(lines(JournalForms.DAY.format(r.entry().entryDate()),
                        r.text("preparedAt") == null ? r.facts().planned() : null, r.text("batch")),
                        r.deviates("batch"))));
        plan.add(new Column(title.apply(new String[]{"item",
                "Продукт/партиден номер суровина"}), 15, List.of("item"), false,
                r -> cell(r.text("item"), r.deviates("item"))));
        // The quantity carries the unit the form gives it.
        plan.add(new Column(title.apply(new String[]{"quantity",
                "Количество"}), 6.5f, List.of("quantity"),
                false, r -> cell(r.measured("quantity"), r.deviates("quantity"))));
        plan.add(new Column(title.apply(new String[]{"preparedAt",
                "Час на приготвяне"}), 7, List.of("preparedAt"),
                false, r -> cell(r.text("preparedAt"), r.deviates("preparedAt"))));
        // One column per measured step, each with its unit.
        for (String[] step : new String[][]{
                {"coreTemp",            "Температура център"},
                {"temp1h",  "1 час след приготвяне температура"},
                {"temp2h",  "2 часа след приготвяне температура"},
                {"left3h",   "Налично количество 3 часа след приготвяне"}}) {
            plan.add(new Column(title.apply(step), 8, List.of(step[0]),
                    false, r -> cell(r.measured(step[0]), r.deviates(step[0]))));
        }
        Set<String> taken = taken(plan);
        // "person" has its own column below, but taken was built before that column was added.
        // Without this line the responsible person would also be listed under "Корективни мерки"
        // through others().
        taken.add("person");
        // Corrective action, unmeasured steps, other values and what is still owed.
        plan.add(new Column("Корективни мерки", 14, List.of(), true,
                r -> batchMeasures(r, taken)));
        plan.add(new Column("Отговорно лице", 16, List.of("person"), true,
                r -> plain(lines(r.text("person") != null
                        ? r.text("person") : r.entry().completedBy(), r.entry().note()))));
        List<Column> columns = present(plan, journal.form(), rows);
        return section(journal.name(), journal,
                FoodSafetyArchiveService.limitsText(journal.form()),
                columns, rows, true, emptyText, r -> ownRow(r, columns));
    }

    private static FoodSafetyDocument.Cell batchMeasures(Printed r, Set<String> taken) {
        JournalEntryResponse entry = r.entry();
        List<String> owed = BatchEntries.owedTitles(entry).stream()
                .map(FoodSafetyOwnerSections::keepHours).toList();
        List<String> without = BatchEntries.unmeasuredSteps(entry);
        String text = lines(entry.correctiveAction(),
                without.isEmpty() ? null : "Без измерване: "
                        + String.join(", ", without),
                others(r, taken),
                entry.pending() ? "НЕ Е ДОВЪРШЕНО"
                        + (owed.isEmpty() ? "" : ": " + String.join(", ", owed)) : null);
        return new FoodSafetyDocument.Cell(text == null ? "" : text,
                entry.deviation() || entry.pending(), entry.pending());
    }

    /**
     * A form label made fit for a column header: drops "(чч:мм)" and turns a
     * trailing " - температура" into " температура".
     */
    static String header(String label) {
        // For example, "Час на приготвяне (чч:мм)" becomes "Час на приготвяне", and "Температура
        // център - температура" becomes "Температура център температура". The dash is dropped only
        // when "температура" ends the label.
        return label.replace("(чч:мм)", "").replaceAll("\\s+-\\s+(температура)\\s*$", " $1").trim();
    }

    // The core-temperature sheet.
    private static FoodSafetyDocument.Section core(JournalService.DayJournal journal,
                                                   String emptyText) {
        List<Printed> rows = printed(journal.entries(), journal.form());
        List<Column> plan = new ArrayList<>();
        plan.add(new Column("Дата", 8, List.of(), true, FoodSafetyOwnerSections::dateAndTime));
        plan.add(new Column("Продукт", 20, List.of("item"), true,
                r -> cell(r.text("item"), r.deviates("item"))));
        plan.add(new Column("Начин на измерване – темп. сонда", 12, List.of("method"), true,
                r -> cell(r.text("method"), r.deviates("method"))));
        plan.add(new Column("Наличие на препичане/прегаряне ДА/НЕ", 11, List.of("burnt"), true,
                r -> cell(r.text("burnt") == null ? null
                        : r.text("burnt").toUpperCase(BULGARIAN), r.deviates("burnt"))));
        plan.add(new Column("Отклонение от критична граница ДА/НЕ - Температура", 14,
                List.of("temperature"), true, r -> r.text("temperature") == null
                ? plain(null)
                : cell((r.deviates("temperature") ? "ДА" : "НЕ") + " - " + r.measured("temperature"),
                r.deviates("temperature"))));
        Set<String> taken = taken(plan);
        // The same applies here: without it, "person" would be printed twice, once in the actions
        // cell and once in the signature cell.
        taken.add("person");
        plan.add(new Column("Коригиращи действия – ИМА/НЯМА", 20, List.of(), true,
                r -> plain(lines(r.entry().correctiveAction() == null ? "НЯМА"
                                : "ИМА: " + r.entry().correctiveAction(), others(r, taken),
                        r.entry().note() == null ? null : "Бележка: " + r.entry().note()))));
        plan.add(new Column("Подпис на отговорно лице", 15, List.of("person"), true,
                r -> plain(lines(r.text("person") != null
                        ? r.text("person") : r.entry().completedBy(),
                        // the completion time only when it was not the same day
                        r.facts().sameDay() ? null : r.facts().completedAt()))));
        return section(journal.name(), journal,
                FoodSafetyArchiveService.limitsText(journal.form()),
                plan, rows, true, emptyText, r -> ownRow(r, plan));
    }

    private static final Locale BULGARIAN = Locale.forLanguageTag("bg-BG");

    // Trainings — one row per training, one column per form field.
    private static FoodSafetyDocument.Section training(JournalService.DayJournal journal,
                                                       String emptyText) {
        // The form's fields, plus any key an entry holds that the form lacks.
        java.util.Map<String, String> columns = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> units = new java.util.LinkedHashMap<>();
        for (FoodSafetyDtos.JournalField field : journal.form()) {
            columns.put(field.key(), field.label());
            units.put(field.key(), field.unit());
        }
        for (JournalEntryResponse entry : journal.entries()) {
            for (FoodSafetyDtos.EntryValue value : entry.items()) {
                if (!columns.containsKey(value.key())) {
                    // The result must be reassigned, because insertAfter may return a new map. An
                    // unknown "hours" key is placed right after "minutes" when that column exists;
                    // any other unknown key goes at the end.
                    columns = insertAfter(columns,
                            "hours".equals(value.key()) ? "minutes" : null,
                            value.key(), value.label());
                }
            }
        }
        // Only form and entry fields count toward this limit; the fixed leading and trailing
        // widths do not.
        if (columns.size() > TRAINING_MAX_FIELDS) return null;

        List<String> headers = new ArrayList<>();
        List<Float> widths = new ArrayList<>();
        // widths has one entry before the header widths and three after them (line 519), so it is
        // four longer than headers. A header added in the loop needs its width added in the same
        // pass.
        widths.add(5f);
        for (java.util.Map.Entry<String, String> column : columns.entrySet()) {
            String label = column.getValue();
            if ("hours".equals(column.getKey())) {
                // The hours header names its unit.
                String unit = units.get("hours") == null || units.get("hours").isBlank()
                        ? "ч" : units.get("hours").trim();
                // For example, "Продължителност" becomes "Продължителност, ч", while a label
                // already ending in the unit is left unchanged.
                label = label.endsWith(unit) ? label : label + ", " + unit;
            }
            headers.add(label);
            widths.add(switch (column.getKey()) {
                case "participants" -> 22f;
                case "topic" -> 16f;
                case "trainer", "kind", "date" -> 9f;
                case "hours", "minutes" -> 6.5f;
                default -> 8f;
            });
        }
        widths.addAll(List.of(11f, 9f, 7f));

        List<FoodSafetyArchiveService.Timed> rows = new ArrayList<>(
                FoodSafetyArchiveService.statusRows(journal));
        List<String> attachments = new ArrayList<>();
        for (JournalEntryResponse entry : journal.entries()) {
            FoodSafetyArchiveService.Printed facts = FoodSafetyArchiveService.printed(entry);
            List<FoodSafetyDocument.Cell> cells = new ArrayList<>();
            for (String key : columns.keySet()) {
                FoodSafetyDtos.EntryValue value = facts.values().get(key);
                // A value object may hold a null text, which the next lines also handle.
                String text = value == null ? "" : value.value();
                // One participant per line.
                if ("participants".equals(key) && text != null) {
                    // Commas, semicolons and line breaks all separate names, with the surrounding
                    // spaces removed. "A, B; C" prints as three lines.
                    text = String.join("\n", text.split("\\s*[,;\\n]\\s*"));
                }
                cells.add(new FoodSafetyDocument.Cell(
                        text == null ? "" : text, value != null && value.deviation()));
            }
            // The note follows the corrective action in the same cell.
            String corrective = entry.correctiveAction();
            if (entry.note() != null) {
                corrective = (corrective == null ? "" : corrective + "\n")
                        + "Бележка: " + entry.note();
            }
            rows.add(new FoodSafetyArchiveService.Timed(facts.at(),
                    new FoodSafetyDocument.Row(facts.planned(), null, false, cells,
                            corrective, entry.completedBy(), facts.completedAt(),
                            entry.deviation(), entry.pending())));
            attachments.addAll(facts.attachments());
        }
        // Status rows and entries are sorted together by time. The sort is stable, so on equal
        // times status rows keep their place ahead of entries.
        rows.sort(Comparator.comparing(FoodSafetyArchiveService.Timed::at));
        return new FoodSafetyDocument.Section(journal.name(), null,
                FoodSafetyArchiveService.scheduleText(journal),
                FoodSafetyArchiveService.limitsText(journal.form()),
                headers, rows.stream().map(FoodSafetyArchiveService.Timed::row).toList(),
                attachments, emptyText, widths, false);
    }

    /** Inserts a column after `after`, or at the end when that anchor is null
     * or absent. */
    private static java.util.Map<String, String> insertAfter(java.util.Map<String, String> map,
                                                             String after, String key,
                                                             String value) {
        // Appending changes the given map and returns it. Inserting builds a new LinkedHashMap, so
        // callers must always use the returned map.
        if (after == null || !map.containsKey(after)) {
            map.put(key, value);
            return map;
        }
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        map.forEach((k, v) -> {
            out.put(k, v);
            if (k.equals(after)) out.put(key, value);
        });
        return out;
    }

    private static String unitOf(List<FoodSafetyDtos.JournalField> form, String key) {
        return form.stream().filter(f -> f.key().equals(key))
                .map(FoodSafetyDtos.JournalField::unit).filter(u -> u != null
                        && !u.isBlank()).findFirst().orElse(null);
    }

    private static boolean isNumber(String text) {
        return number(text) != null;
    }

    // Operator input (a decimal comma, a real minus sign), so a reading that
    // does not parse degrades to "not a number" rather than throwing.
    private static BigDecimal number(String text) {
        try {
            // This accepts a decimal comma and U+2212, so "−18,5" parses as -18.5. Catching
            // RuntimeException also turns a null text into "not a number" instead of throwing.
            return new BigDecimal(text.trim().replace(',', '.').replace('\u2212', '-'));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
