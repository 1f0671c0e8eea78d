package bg.market.sales.haccp;

import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class HaccpJournalCheck {

    /**
     * Describes what converting the journal to the plan's template will change:
     * added fields, fields that become optional, schedule times that go or come,
     * and the on-demand and task settings.
     */
    private static String conversionText(JournalResponse j, HaccpJournalPlan.Template t, Conversion c) {
        List<String> parts = new ArrayList<>();
        if (!c.added().isEmpty()) {
            parts.add("ще бъдат добавени полетата " + quoted(c.added()));
        }
        if (!c.optional().isEmpty()) {
            parts.add(c.optional().size() == 1
                    ? "полето " + quoted(c.optional())
                    + " остава след тях, но вече не е задължително - записаните досега стойности се пазят с него"
                    : "полетата " + quoted(c.optional())
                    + " остават след тях, но вече не са задължителни - записаните досега стойности се пазят с тях");
        }
        // Schedule times are compared at minute precision.
        List<LocalTime> now = j.schedule() == null ? List.of()
                : j.schedule().stream().map(FoodSafetyDtos.JournalScheduleDto::time)
                .filter(Objects::nonNull).toList();
        List<LocalTime> wanted = t.times();
        // Only the journal's times are cut to the minute; the plan's times are compared as they
        // are. A journal time of 08:00:30 matches a plan time of 08:00, so it is neither dropped
        // nor added.
        List<LocalTime> dropped = now.stream()
                .filter(time -> !wanted.contains(time.withSecond(0).withNano(0))).toList();
        List<LocalTime> added = wanted.stream()
                .filter(time -> now.stream().noneMatch(n -> n.withSecond(0).withNano(0).equals(time)))
                .toList();
        if (!dropped.isEmpty()) {
            parts.add((dropped.size() == 1 ? "часът " : "часовете ")
                    + String.join(", ", dropped.stream().map(HaccpJournalCheck::hhmm).toList())
                    + " отпада" + (dropped.size() == 1 ? "" : "т") + " от задачите на касата");
        }
        if (!added.isEmpty()) {
            parts.add("проверката е всеки ден в "
                    + String.join(", ", added.stream().map(HaccpJournalCheck::hhmm).toList())
                    + " в задачите на касата");
        }
        // This is added for any journal that is not on demand, whatever the template says.
        if (!j.onDemand()) {
            parts.add("дневникът ще може да се попълва и при нужда");
        }
        // Only entering the tasks is reported; a journal already in tasks is never described as
        // leaving them.
        if (t.inTasks() && !j.inTasks()) {
            parts.add("дневникът влиза в задачите на касата");
        }
        // A template with no times means per-batch recording, so that sentence replaces a
        // schedule.
        String last = wanted.isEmpty() ? " Записът се прави при всяка партида." : "";
        return "Дневникът „" + j.name() + "“ ще бъде преработен по плана: "
                + String.join("; ", parts) + "." + last
                + " Нищо не се изтрива.";
    }

    /**
     * fields is the full new list in order; added and optional hold labels for the description
     * only.
     */
    record Conversion(List<FoodSafetyDtos.JournalField> fields, List<String> added,
                      List<String> optional) {}

    /** The journal's fields recast over the template: template fields the journal
     *  already has are kept as they are, the ones it lacks are added in template
     *  order; the journal's other fields follow, with required known-type ones
     *  made optional and the rest kept untouched. */
    static Conversion converted(List<FoodSafetyDtos.JournalField> current, HaccpJournalPlan.Template t) {
        List<FoodSafetyDtos.JournalField> have = current == null ? List.of() : current;
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>();
        List<String> added = new ArrayList<>();
        List<String> optional = new ArrayList<>();
        // Template fields are matched by key only. A journal field with the same key is kept
        // whole, even if its type or required flag differs from the template's.
        for (FoodSafetyDtos.JournalField f : t.fields()) {
            int at = indexOf(have, f.key());
            if (at >= 0) {
                fields.add(have.get(at)); // the journal's own field is kept
            } else {
                fields.add(f);
                added.add(f.label());
            }
        }
        // Journal fields outside the template keep their own relative order after the template
        // block. For example, template [a, b] and journal [b, x (required, known type), y] give [b
        // (journal's), a, x (optional), y], with added [a] and optional [x].
        for (FoodSafetyDtos.JournalField f : have) {
            if (indexOf(t.fields(), f.key()) >= 0) {
                continue; // already placed by the template loop
            }
            // Required fields of unknown type stay required; only known-type ones are relaxed.
            if (f.required() && f.knownType()) {
                fields.add(f.withRequired(false));
                optional.add(f.label());
            } else {
                fields.add(f);
            }
        }
        // A null or empty journal gets every template field, all listed as added.
        return new Conversion(List.copyOf(fields), List.copyOf(added), List.copyOf(optional));
    }

    /** Warns when the fry-oil temperature field's limits are missing or wider
     *  than the plan's range, and offers to set them. */
    private static void oilLimits(Rows out, JournalResponse j, boolean own, PlanValues v) {
        // A journal that has "oilTemp" without field() returning it is left alone, so the label
        // search below does not stand in for it.
        if (has(j, "oilTemp") && field(j, "oilTemp") == null) {
            return;
        }
        FoodSafetyDtos.JournalField oil = field(j, "oilTemp");
        // Matching by label is used only when own is false.
        if (oil == null && !own) {
            oil = fields(j).stream().filter(f -> isTemperature(f) && HaccpJournalPlan.aboutOil(f.label()))
                    .findFirst().orElse(null);
        }
        if (oil == null || oil.type() != FoodSafetyDtos.FieldType.NUMBER) {
            return;
        }
        BigDecimal min = v.fryOilTempMin();
        BigDecimal max = v.fryOilTempMax();
        // Both limits must be set and lie inside the plan's range. For a plan range of 160–180, a
        // field set to 165–175 passes, 150–175 warns, and a missing min warns.
        if (oil.min() != null && oil.min().compareTo(min) >= 0
                && oil.max() != null && oil.max().compareTo(max) <= 0) {
            return; // limits already within the plan's range
        }
        String range = limits(min, max);
        out.add("WARNING", "OIL_LIMITS",
                "„" + oil.label() + "“ в дневника „" + j.name() + "“ "
                        + (oil.min() == null && oil.max() == null
                        ? "няма граници"
                        : "е с граници " + limits(oil.min(), oil.max()))
                        + ", а мазнината се поддържа " + range + ".",
                "Процедурата за фритюрната мазнина (контролна точка): температура между "
                        + JournalForms.formatNumber(min) + " и " + celsius(max)
                        + " (стъпка „Критични граници и срокове“). Извън границите записът се "
                        + "отбелязва като отклонение и мазнината се прецежда или сменя.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix("FIELD_LIMITS:" + j.id() + ":" + oil.key(),
                        "Задай " + range,
                        "Границите на „" + oil.label() + "“ в дневника „" + j.name()
                                + "“ ще станат " + range + ". Записаните досега стойности не се променят."),
                new FixAction("FIELD_LIMITS", j.id(), oil.key(), min, max));
    }

    /** Warns when the waste journal's "kind" choices lack the kinds the facts
     *  call for (ABP category 3, used oil) and offers to add them. */
    private static void wasteKinds(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
                                   HaccpJournalPlan.Facts facts) {
        FoodSafetyDtos.JournalField kind = field(j, "kind");
        if (kind == null || kind.type() != FoodSafetyDtos.FieldType.CHOICE) {
            return;
        }
        List<String> needed = new ArrayList<>();
        if (facts.abp()) needed.add("СЖП кат. 3");
        if (facts.usedOil()) needed.add("Отработени мазнини");
        List<String> missing = needed.stream()
                .filter(n -> kind.choices().stream().noneMatch(c -> c.trim().equalsIgnoreCase(n)))
                .toList();
        if (missing.isEmpty()) {
            return;
        }
        // The new choices and any missing ABP fields (quantity, receipt) go into one fix.
        List<FoodSafetyDtos.JournalField> wanted = new ArrayList<>();
        // The first entry carries only the missing choices, not the full list, so applying the fix
        // adds choices to the existing field.
        wanted.add(new FoodSafetyDtos.JournalField(kind.key(), kind.label(),
                FoodSafetyDtos.FieldType.CHOICE, kind.required(), null, null, null, missing, List.of()));
        if (missing.contains("СЖП кат. 3")) {
            // The quantity and receipt fields go with the ABP kind only, and only when the journal
            // lacks them.
            for (String key : List.of("quantityKg", "receipt")) {
                if (!has(j, key)) {
                    wanted.add(templateField(t, key));
                }
            }
        }
        List<String> why = new ArrayList<>();
        if (missing.contains("СЖП кат. 3")) {
            why.add("Обектът има странични животински продукти (стъпка „Вода и отпадъци“) - "
                    + "всяко предаване се записва с количеството и потвърдителната бележка на фирмата (ПП 05).");
        }
        if (missing.contains("Отработени мазнини")) {
            why.add("Обектът пържи или пече (стъпка „Дейности“) - отработената мазнина се предава и "
                    + "записва като отпадък.");
        }
        // Skips the kind field at index 0, so only newly added fields are named.
        List<String> added = wanted.subList(1, wanted.size()).stream()
                .map(f -> "„" + f.label() + "“").toList();
        out.add("WARNING", "WASTE_KINDS",
                "В „" + kind.label() + "“ на дневника „" + j.name() + "“ "
                        + (missing.size() == 1
                        ? "няма вид " + quoted(missing)
                        : "няма видовете " + quoted(missing)) + ".",
                String.join(" ", why) + " Дневникът е създаден преди това.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(fieldAddId(j, wanted),
                        missing.size() == 1 ? "Добави вида" : "Добави видовете",
                        "В „" + kind.label() + "“ на дневника „" + j.name() + "“ ще "
                                + (missing.size() == 1 ? "бъде добавен изборът " : "бъдат добавени изборите ")
                                + quoted(missing)
                                + (added.isEmpty() ? "" : ", а след сегашните полета - " + String.join(" и ", added))
                                + ". Нищо от сегашното не се маха; записаните досега стойности не се променят."),
                new FixAction("FIELD_ADD", j.id(), keys(wanted), null, null, wanted));
    }

    record FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max,
                     List<FoodSafetyDtos.JournalField> fields) {
        /**
         * A null list becomes empty, and the stored list is an unmodifiable copy.
         */
        FixAction { fields = fields == null ? List.of() : List.copyOf(fields); }

        /**
         * Used for fixes that set limits and carry no fields.
         */
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

}
