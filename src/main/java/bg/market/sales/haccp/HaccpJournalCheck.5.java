package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class HaccpJournalCheck {

    /**
     * Bulgarian locale for lower-casing, so Cyrillic choice and group names fold the same way on
     * every machine.
     */
    private static final Locale BG = Locale.forLanguageTag("bg");

    record FixAction(String kind, UUID journalId, String key,
                     BigDecimal min, BigDecimal max, List<FoodSafetyDtos.JournalField> fields) {

        FixAction {
            // A null field list becomes empty and any other list is copied unmodifiable, so a
            // FixAction never holds null or a list its caller can still change.
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        /**
         * For fixes that only adjust limits and add no fields.
         */
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

    record Conversion(List<FoodSafetyDtos.JournalField> fields, List<String> added, List<String> optional) {}

    private static void baseForms(Rows out, List<JournalResponse> active, Profile profile) {
        for (JournalResponse j : active) {
            if (j.kind() == JournalKind.TRAINING) {
                // A training journal counts as having a kind field when a key equals "kind" in any
                // case, or a label contains the Bulgarian phrase.
                boolean hasKind = allFields(j).stream().anyMatch(f ->
                        "kind".equalsIgnoreCase(trim(f.key()))
                                || labelHas(f, "вид на обучението"));
                if (!hasKind) {
                    fieldAdd(out, "INFO", "TRAINING_NO_KIND", j,
                            "В дневника „" + j.name() + "“ няма поле за вида на обучението.",
                            "Протоколът за обучение на системата (ПП 07) отбелязва вида: при постъпване на работа, периодичен, извънреден или инструктаж по инструкция.",
                            List.of(HaccpJournalPlan.TRAINING_KIND),
                            "Добави полето", "добави полето от „Дневници“.");
                }
            }
            if (j.kind() == JournalKind.CLEANING) {
                FoodSafetyDtos.JournalField area = field(j, "area");
                // Only areas that still use the older choices are compared with the plan's cleaning groups.
                if (area != null
                        && area.type() == FoodSafetyDtos.FieldType.CHOICE
                        && area.choices().stream().noneMatch(c ->
                                !"всички помещения".equalsIgnoreCase(c.trim())
                                        && HaccpJournalPlan.CLEANING_V31_CHOICES.stream()
                                        .anyMatch(v -> v.equalsIgnoreCase(c.trim())))) {
                    // Holds each current choice and its older group name, lower-cased, so a group
                    // counts as present whether it is named directly or through an old choice. The
                    // group lookup uses the trimmed choice as written, not lower-cased.
                    Set<String> named = new HashSet<>();
                    area.choices().forEach(c -> {
                        named.add(c.trim().toLowerCase(BG));
                        String group = HaccpJournalPlan.CLEANING_V20_GROUPS.get(c.trim());
                        if (group != null) named.add(group.toLowerCase(BG));
                    });
                    List<String> missing = HaccpJournalPlan.cleaningGroups(profile.plan()).stream()
                            .filter(g -> !named.contains(g.toLowerCase(BG))).toList();
                    if (!missing.isEmpty()) {
                        // The proposed field keeps the area's key, label and required flag but
                        // lists only the missing groups.
                        FoodSafetyDtos.JournalField wanted = new FoodSafetyDtos.JournalField(
                                area.key(), area.label(), FoodSafetyDtos.FieldType.CHOICE,
                                area.required(), null, null, null, missing, List.of());
                        fieldAdd(out, "INFO", "CLEANING_CHOICES", j,
                                "В „" + area.label() + "“ на дневника „" + j.name() + "“ липсват групите на инструкциите за почистване.",
                                "Изборите сочат инструкцията, по която е почистено (ПП 02). Липсват "
                                        + quoted(missing)
                                        + ". Сегашните избори остават - старите записи пазят своя етикет.",
                                List.of(wanted),
                                missing.size() == 1 ? "Добави избора" : "Добави изборите",
                                "добави изборите от „Дневници“.");
                    }
                }
            }
        }
    }

    private static void templateForms(Rows out, List<JournalResponse> active,
                                      Profile profile, HaccpJournalPlan.Facts facts,
                                      Set<String> equipment) {
        for (JournalResponse j : active) {
            // Journals created from a plan template are matched by id; others by their owner's form.
            HaccpJournalPlan.Template byId = HaccpJournalPlan.templateOf(j.id());
            // A template id match wins over the owner's form.
            HaccpJournalPlan.Template base = byId != null ? byId
                    : HaccpJournalPlan.ownersTemplate(j);
            if (base == null) {
                continue;
            }
            // The base template is resolved again with the site facts, so its fields and needs
            // follow the current plan.
            HaccpJournalPlan.Template t = HaccpJournalPlan.template(base.key(), facts);
            // Only journals created from a plan template count as the plan's own. The old-form,
            // burnt and waste checks apply to them alone.
            boolean own = byId != null;
            // A journal the plan no longer needs gets at most the not-needed row and skips every
            // form check below.
            if (!t.neededBy(profile.activities(), equipment)) {
                if (notAskedFor(t, own, profile, equipment)) {
                    notNeeded(out, j, t);
                }
                continue;
            }
            // An own journal with none of the template's shape marks is treated as the form from
            // before the plan.
            boolean oldForm = own && !HaccpJournalPlan.anyShapeMark(t, allFields(j));
            if (oldForm) {
                oldForm(out, j, t);
            }
            switch (t.key()) {
                case "HOT_HOLDING" -> {
                    // Skipped for an old form, because the conversion row already covers the
                    // switch to per-batch records. A null or empty schedule adds nothing.
                    if (!oldForm && j.schedule() != null && !j.schedule().isEmpty()) {
                        out.add("INFO", "HOT_HOLD_BY_TIME",
                                "„" + j.name() + "“ се попълва по часове, а планът предвижда запис при всяка партида.",
                                "ККТ № 2Б се следи при всяка партида (Ф3): "
                                        + "записът започва, когато храната е готова, и се "
                                        + "довършва след 1 и 2 часа. "
                                        + "Часовете ("
                                        + scheduleText(j.schedule())
                                        + ") се махат от „Дневници“, а дневникът се попълва при нужда.",
                                j.id(), j.name(), null, false);
                    }
                }
                case "OIL_CHANGE" -> oilLimits(out, j, own, facts.values());
                case "CORE_TEMPERATURE" -> {
                    if (own && allFields(j).stream().noneMatch(f ->
                            "burnt".equalsIgnoreCase(trim(f.key()))
                                    || labelHas(f, "препичане")
                                    || labelHas(f, "прегаряне"))) {
                        fieldAdd(out, "WARNING", "CORE_NO_BURNT", j,
                                "В дневника „" + j.name() + "“ няма поле за препичане/прегаряне.",
                                "Чек лист № 1 на плана (ККТ № 1Б) отбелязва при всяко приготвяне и препичането или прегарянето - „Да“ е отклонение с коригиращо действие.",
                                List.of(templateField(t, "burnt")),
                                "Добави полето", "добави полето от „Дневници“.");
                    }
                }
                case "WASTE" -> {
                    if (own) {
                        wasteKinds(out, j, t, facts);
                    }
                }
                default -> {
                }
            }
        }
    }

    /**
     * Reports only when activities were chosen at all. With an empty list, no own trigger journal
     * is flagged as unneeded.
     */
    private static boolean notAskedFor(HaccpJournalPlan.Template t, boolean own,
                                        Profile profile, Set<String> equipment) {
        return own
                && !profile.activities().isEmpty()
                && t.need() == HaccpJournalPlan.Need.TRIGGER
                && !t.neededBy(profile.activities(), equipment);
    }

    private static void notNeeded(Rows out, JournalResponse j, HaccpJournalPlan.Template t) {
        // Activities and equipment are sorted so the message text stays the same between runs. An
        // equipment code without a display name is shown as the code.
        List<String> by = new ArrayList<>();
        t.activities().stream().sorted()
                .forEach(a -> by.add("дейност „" + HaccpJournalPlan.activity(a) + "“"));
        t.equipment().stream().sorted()
                .forEach(e -> by.add("оборудване „"
                        + HaccpJournalPlan.EQUIPMENT.getOrDefault(e, e) + "“"));
        out.add("INFO", "JOURNAL_NOT_NEEDED",
                "Планът на обекта вече не изисква дневника „" + j.name() + "“.",
                "Дневникът се иска при " + String.join(" или ", by)
                        + ", а нищо такова не е отбелязано. Може да се изключи от „Дневници“"
                        + " - записаните досега стойности остават в архива."
                        + " Ако обектът извършва дейността, отбележи я в стъпка „Дейности“.",
                j.id(), j.name(), "ACTIVITIES", false);
    }

    /**
     * The reason text is for hot holding when the key is HOT_HOLDING and for oil changes
     * otherwise. The fix id is "CONVERT:" plus the journal id, and the action carries the
     * template's full field list.
     */
    private static void oldForm(Rows out, JournalResponse j, HaccpJournalPlan.Template t) {
        Conversion c = converted(allFields(j), t);
        boolean hot = "HOT_HOLDING".equals(t.key());
        String why = (hot
                ? "Планът предвижда запис при всяка партида (ККТ № 2Б), а дневникът е по часове с една температура. "
                : "Планът предвижда ежедневна проверка на мазнината, а дневникът записва само смените \u045d. ")
                + t.why()
                + " „Приложи плана“ не сменя дневник, който вече съществува - поправката го преработва на място.";
        out.add("INFO", "JOURNAL_OLD_FORM",
                "Дневникът „" + j.name() + "“ е във вида отпреди плана.",
                why, j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix("CONVERT:" + j.id(), "Преработи по плана",
                        conversionText(j, t, c)),
                new FixAction("CONVERT", j.id(), t.key(), null, null, t.fields()));
    }

}
