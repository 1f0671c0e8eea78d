package bg.market.sales.haccp;

import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.UUID;

final class HaccpJournalCheck {

    /**
     * Describes a change the check can apply. The six-argument form always holds an unmodifiable
     * copy of the fields list.
     */
    record FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max,
                     List<FoodSafetyDtos.JournalField> fields) {
        FixAction {
            // null is read as no fields
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        /**
         * For actions that add no fields, such as limit changes. The fields list is then empty
         * rather than null.
         */
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

    /**
     * Expects at least one wanted field, since the first one is always read.
     */
    private static void fieldAdd(Rows out, String level, String code, JournalResponse j, String title,
                                      String why, List<FoodSafetyDtos.JournalField> wanted,
                                      String label, String otherwise) {
        // A stale journal gets an explanation row with no fix and no FixAction, so nothing can be
        // applied to it.
        if (out.staleRisk(j)) {
            // an outdated form is not fixed from here; the row only explains what to do
            out.add(level, code, title,
                    why + " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ "
                            + "(поправка оттук би изпратила старата форма на всички каси); ако всички са обновени - " + otherwise,
                    j.id(), j.name(), null, false);
            return;
        }
        // True only when a single field is wanted and the journal already has that key. The text
        // then speaks of adding choices to the existing field instead of adding a new field.
        boolean choices = wanted.size() == 1 && has(j, wanted.get(0).key());
        String what = choices
                ? "В „" + wanted.get(0).label() + "“ на дневника „" + j.name() + "“ ще "
                        + (wanted.get(0).choices().size() == 1 ? "бъде добавен изборът " : "бъдат добавени изборите ")
                        + quoted(wanted.get(0).choices()) + ". Нищо не се маха"
                : "В дневника „" + j.name() + "“ ще бъде добавено полето "
                        + describe(wanted.get(0)) + " след сегашните полета. Сегашните полета не се променят";
        out.add(level, code, title, why, j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(fieldAddId(j, wanted), label,
                        what + "; записаните досега стойности остават."),
                new FixAction("FIELD_ADD", j.id(), keys(wanted), null, null, wanted));
    }

    private static String describe(FoodSafetyDtos.JournalField f) {
        // A field with no type is described as text.
        String kind = switch (f.type() == null ? FoodSafetyDtos.FieldType.TEXT : f.type()) {
            case CHOICE -> "избор: " + quoted(f.choices());
            // A number field with neither bound gets no range part, so it reads "число" alone.
            case NUMBER -> "число" + (f.min() == null && f.max() == null ? ""
                    : ", " + limits(f.min(), f.max()));
            case BOOL -> "да / не";
            default -> "текст";
        };
        return "„" + f.label() + "“ (" + kind + (f.required() ? "; задължително" : "") + ")";
    }

    private static void missingLimitField(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
            String key, BigDecimal min) {
        FoodSafetyDtos.JournalField wanted = templateField(t, key);
        // A missing critical-limit field is SERIOUS. Its fix id is "FIELD_ADD:" + journal id + ":"
        // + key. The limit appears only in the message, not in the FixAction.
        out.add("SERIOUS", "FIELD_MISSING",
                "В дневника „" + j.name() + "“ няма поле „" + wanted.label() + "“.",
                t.why() + " Полето е критичната граница на плана - число от "
                        + celsius(min) + "; без него измерването не се записва и отклонението не личи.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(
                        "FIELD_ADD:" + j.id() + ":" + key,
                        "Добави полето",
                        "В дневника „" + j.name() + "“ ще бъде добавено полето "
                                + describe(wanted) + " след сегашните полета. Сегашните полета и "
                                + "записаните досега стойности не се променят."),
                new FixAction("FIELD_ADD", j.id(), key, null, null, List.of(wanted)));
    }

    private static void equipmentWithoutActivity(Rows out, Profile profile, Set<String> equipment) {
        // without declared activities there is nothing to compare the equipment against
        if (profile.activities().isEmpty()) return;
        Set<String> acts = profile.activities();
        // cooking, grilling or frying already bring CCP 1Б into the plan
        boolean ccp1bOtherwise = acts.contains("COOKING") || acts.contains("GRILL")
                || acts.contains("FRYER");
        String advice = " Ако обектът я извършва, отбележи я в стъпка „Дейности“; ако не, махни оборудването от стъпка „Друго оборудване“.";
        // The grill warning is skipped whenever CCP 1Б already comes from cooking or frying.
        if (equipment.contains("GRILL") && !acts.contains("GRILL") && !ccp1bOtherwise) {
            out.add("WARNING", "EQUIPMENT_NO_ACTIVITY",
                    "Оборудване „" + HaccpJournalPlan.EQUIPMENT.get("GRILL") + "“ е в списъка, а дейността „"
                            + HaccpJournalPlan.activity("GRILL") + "“ не е отбелязана.",
                    "Без дейността планът на обекта няма ККТ № 1Б за печенето и дневникът за температурата "
                            + "в центъра не се иска." + advice, null, null, "ACTIVITIES", false);
        }
        // The fryer is warned about even when CCP 1Б exists. At this point ccp1bOtherwise can only
        // come from COOKING or GRILL, and only the explanation changes.
        if (equipment.contains("FRYER") && !acts.contains("FRYER")) {
            out.add("WARNING", "EQUIPMENT_NO_ACTIVITY",
                    "Оборудване „" + HaccpJournalPlan.EQUIPMENT.get("FRYER") + "“ е в списъка, а дейността „"
                            + HaccpJournalPlan.activity("FRYER") + "“ не е отбелязана.",
                    (ccp1bOtherwise
                            ? "Без дейността пърженето не влиза в HACCP плана на обекта - неговите етапи и критични граници; дневникът за фритюрната машина се иска по оборудването."
                            : "Без дейността планът на обекта няма ККТ № 1Б за пърженето и дневникът за температурата "
                                        + "в центъра не се иска (дневникът за фритюрната машина се иска по оборудването).")
                            + advice, null, null, "ACTIVITIES", false);
        }
        // warm-holding equipment without the hot display activity is only reported as information
        List<String> warm = List.of("HOT_HOLD", "BAIN_MARIE").stream()
                .filter(equipment::contains).toList();
        if (!warm.isEmpty() && !acts.contains("HOT_DISPLAY")) {
            String names = String.join(" и ", warm.stream()
                    .map(k -> "„" + HaccpJournalPlan.EQUIPMENT.get(k) + "“").toList());
            // Picks the singular or plural verb and pronoun. For example, one item gives "е" and
            // "нея", while two give "са" and "тях".
            boolean one = warm.size() == 1;
            out.add("INFO", "EQUIPMENT_NO_ACTIVITY",
                    names + (one ? " е" : " са") + " в списъка на оборудването, а „Топло съхранение на готова храна“ не е отбелязано.",
                    "Ако в " + (one ? "нея" : "тях") + " се държи топла готова храна - отбележи дейността (стъпка „Дейности“); "
                            + "ако не - не е нужно нищо.", null, null, "ACTIVITIES", false);
        }
    }

    private static void unreadableForms(Rows out, List<JournalResponse> journals, Set<UUID> unreadable) {
        for (JournalResponse j : journals) {
            // One row is produced per unreadable journal, in journal order. Ids in the set that
            // match no journal produce nothing.
            if (unreadable.contains(j.id())) {
                out.add("WARNING", "FORM_UNREADABLE",
                        "Полетата на дневника „" + j.name() + "“ не могат да се прочетат.",
                        "Формата е записана от по-нова версия на програмата или е повредена - касата не може "
                                + "да я покаже, а проверката не проверява полетата ѝ. Полетата се пазят, както са. "
                                + "От „Дневници“ тук може да се сменят името, превключвателите, точките и часовете на "
                                + "дневника; полетата се сменят на каса с версията, която ги е записала (или след "
                                + "обновяване на тази каса). Повредена форма не се поправя - направи нов дневник и "
                                + "изключи този.", j.id(), j.name(), null, true);
            }
        }
    }
}
