/*
 * Builds the standard food-safety journal plan for a shop from its declared activities, equipment
 * and plan values, and matches existing journals back to that plan. `Facts` gathers the object's
 * data. Builder methods turn it into `Template` records carrying fields, limits, check times,
 * trigger activities and a reason text. `required` combines fixed base journal kinds with the
 * templates a given set of activities or equipment needs, and `entryOf` resolves one existing
 * journal to its `Requirement` by template id, by kind, or by name and field shape. Static fields
 * depend on declaration order: `PURPOSES` reads `PURPOSE_LABELS`, and `TEMPLATES` uses the
 * template constants declared above it.
 */
package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds only static lookup tables, builders and matchers, so the private constructor blocks
 * instances.
 */
public final class HaccpJournalPlan {

    private HaccpJournalPlan() {}

    /** Цел на съхранение с температурните ѝ граници. */
    record Purpose(String code, String label, BigDecimal maxAllowed, BigDecimal minRequired,
                   BigDecimal fixMin, BigDecimal fixMax, String why) {
        /** Дали диапазонът {@code [min, max]} попада в границите на целта. */
        boolean accepts(BigDecimal min, BigDecimal max) {
            // A purpose with an upper limit rejects a missing max. With FROZEN (limit -18), the
            // range [-22, -18] passes this check, but [-22, -15] fails because -15 > -18.
            if (maxAllowed != null && (max == null || max.compareTo(maxAllowed) > 0)) {
                return false;
            }
            // Parsed as `minRequired == null || (min != null && min >= minRequired)`. For HOT_HOLD
            // (63), a min of 60 or a null min is rejected. A purpose with neither bound accepts
            // any range.
            return minRequired == null || min != null && min.compareTo(minRequired) >= 0;
        }
    }

    /**
     * `ordered` keeps insertion order, so any display built from this map lists the purposes in
     * this sequence. PRODUCE, DRINKS, AMBIENT and OTHER have labels but no entry in `PURPOSES`.
     */
    static final Map<String, String> PURPOSE_LABELS = ordered(
        "CHILLED_0_4", "охладени храни, 0 до 4 °C",
        "DAIRY_2_8", "млечни продукти (2-6 °C; до 8 °C според етикета)",
        "MEAT", "месо и месни продукти",
        "FISH", "риба",
        "FROZEN", "замразени храни",
        "HOT_HOLD", "горещо задържане",
        "PRODUCE", "плодове и зеленчуци",
        "DRINKS", "напитки",
        "AMBIENT", "стайна температура",
        "ABP", "фризер за СЖП (не храна)",
        "OTHER", "друго");

    /**
     * Must be declared after `PURPOSE_LABELS`, since each label is read while this map is built.
     * Constructor order is max allowed, min required, then the suggested fix range. FROZEN and ABP
     * have only an upper bound, and HOT_HOLD has only a lower bound.
     */
    private static final Map<String, Purpose> PURPOSES = Map.of(
        "CHILLED_0_4", new Purpose("CHILLED_0_4", PURPOSE_LABELS.get("CHILLED_0_4"),
            n("4"), null, n("0"), n("4"),
            "Охладените храни се съхраняват от 0 до 4 °C."),
        "DAIRY_2_8", new Purpose("DAIRY_2_8", PURPOSE_LABELS.get("DAIRY_2_8"),
            n("8"), null, n("2"), n("6"),
            "Млечните продукти се съхраняват от 2 до 6 °C, а до 8 °C - само ако етикетът го позволява."),
        "MEAT", new Purpose("MEAT", PURPOSE_LABELS.get("MEAT"),
            n("7"), null, n("0"), n("4"),
            "Прясното месо се съхранява до 7 °C, птичето до 4 °C, каймата до 2 °C"
                + " (Регламент (ЕО) № 853/2004); препоръчително от 0 до 4 °C."),
        "FISH", new Purpose("FISH", PURPOSE_LABELS.get("FISH"),
            n("2"), null, n("0"), n("2"),
            "Прясната риба се съхранява при температурата на топящ се лед - до 2 °C."),
        "FROZEN", new Purpose("FROZEN", PURPOSE_LABELS.get("FROZEN"),
            n("-18"), null, null, n("-18"),
            "Замразените храни се съхраняват при -18 °C и по-ниско."),
        "HOT_HOLD", new Purpose("HOT_HOLD", PURPOSE_LABELS.get("HOT_HOLD"),
            null, n("63"), n("63"), null,
            "Обичайната граница за горещо задържане е 63 °C и повече - под нея"
                + " бактериите се размножават."),
        "ABP", new Purpose("ABP", PURPOSE_LABELS.get("ABP"),
            n("-18"), null, null, n("-18"),
            "Страничните животински продукти (СЖП) се пазят до предаването им замразени,"
                + " при -18 °C и по-ниско, отделно от храните."));

    /**
     * Returns null for a null code, and also for any code without limits here, such as PRODUCE or
     * OTHER. Callers must treat null as "no temperature rule".
     */
    static Purpose purpose(String code) {
        return code == null ? null : PURPOSES.get(code);
    }

    /**
     * Code-to-label table for activities. The code sets below refer to these same keys.
     */
    static final Map<String, String> ACTIVITIES = ordered(
        "PACKED", "Продажба на пакетирани храни",
        "BULK", "Продажба на насипни храни (ядки, бобови, захарни изделия)",
        "SLICING", "Нарязване и разфасоване на колбаси и сирена",
        "MEAT_CUTTING", "Разфасоване на месо",
        "SANDWICHES", "Приготвяне на сандвичи (студено сглобяване)",
        "SALADS", "Салати и гарнитури от сурови зеленчуци",
        "GRILL", "Печене на скара, туч, грил (топлинна обработка)",
        "COOKING", "Готвене - варене, печене във фурна, супи, ястия",
        "BAKE_OFF", "Доизпичане на замразени тестени изделия",
        "HOT_DISPLAY", "Топло съхранение на готова храна (бен мари, топла витрина)",
        "FRYER", "Пържене във фритюрник",
        "THAWING", "Размразяване",
        "DONATION", "Даряване на храни");

    /**
     * Code-to-label table for object types, read through `objectType`, which falls back to the
     * code itself.
     */
    static final Map<String, String> OBJECT_TYPES = ordered(
        "GROCERY", "Магазин за хранителни стоки",
        "GROCERY_DELI", "Магазин за хранителни стоки с деликатесен щанд",
        "GROCERY_GRILL", "Магазин за хранителни стоки с щанд за готови храни (скара, салати)",
        "CATERING", "Заведение за хранене",
        "FAST_FOOD", "Заведение за бързо хранене",
        "WHOLESALE", "Склад за търговия на едро с храни",
        "MIXED", "Смесен магазин (храни и нехранителни стоки)");

    /**
     * Equipment codes are matched against `Template.equipment` in `neededBy`. GRILL and HOT_HOLD
     * reuse names that also appear as activity or purpose codes, but they live in a separate set.
     */
    static final Map<String, String> EQUIPMENT = ordered(
        "SLICER", "Слайсер",
        "GRILL", "Грил / скара",
        "HOT_HOLD", "Топла витрина",
        "FRYER", "Фритюрник",
        "BAIN_MARIE", "Бен мари");

    /** Дейностите, при които обектът има план за самоконтрол. */
    static final Set<String> PLAN_ACTIVITIES = Set.of(
        "SLICING", "MEAT_CUTTING", "GRILL", "FRYER",
        "COOKING", "SANDWICHES", "SALADS", "HOT_DISPLAY",
        "BAKE_OFF", "THAWING");

    /**
     * True when at least one activity is a plan activity. A null or empty collection gives false,
     * so PACKED or BULK alone never creates a plan.
     */
    static boolean plan(Collection<String> activities) {
        return activities != null && activities.stream().anyMatch(PLAN_ACTIVITIES::contains);
    }

    /** Топлинна обработка. */
    static final Set<String> THERMAL_ACTIVITIES = Set.of("GRILL", "FRYER", "COOKING", "BAKE_OFF");

    /**
     * True when any activity is in `THERMAL_ACTIVITIES`. Null or empty input gives false.
     */
    static boolean thermal(Collection<String> activities) {
        return activities != null && activities.stream().anyMatch(THERMAL_ACTIVITIES::contains);
    }

    /**
     * A fixed code set that is declared here but not read by any method in this class.
     */
    static final Set<String> COLD_ACTIVITIES = Set.of(
        "SLICING", "MEAT_CUTTING", "COOKING", "HOT_DISPLAY",
        "THAWING", "GRILL", "SANDWICHES", "SALADS");

    /**
     * A fixed code set, like `COLD_ACTIVITIES`, that no method here reads.
     */
    static final Set<String> REGISTRATION_ACTIVITIES = Set.of(
        "COOKING", "MEAT_CUTTING", "HOT_DISPLAY", "FRYER",
        "BAKE_OFF", "GRILL", "SANDWICHES", "SALADS");

    /**
     * Severity labels are stored as plain strings in `Template.level` and `Requirement.level`.
     * SERIOUS, WARNING and INFO are the only three values used here.
     */
    static final String SERIOUS = "SERIOUS";
    static final String WARNING = "WARNING";
    static final String INFO = "INFO";

    /**
     * An unknown code is returned unchanged as its own label, so callers always get a displayable
     * string. A null code is passed to `getOrDefault` as is.
     */
    static String activity(String code) {
        return ACTIVITIES.getOrDefault(code, code);
    }

    /**
     * Same fallback as `activity`: an unlisted object type code is shown as it stands.
     */
    static String objectType(String code) {
        return OBJECT_TYPES.getOrDefault(code, code);
    }

    /** Данните за обекта, от които зависят шаблоните и задълженията. */
    record Facts(PlanValues values, Set<String> activities, boolean abp,
                 String abpPickup,
                 String abpStorage,
                 String hours,
                 LocalTime opening, LocalTime closing,
                 boolean coldChecksAnswered) {

        /**
         * The fallback facts when callers pass null. They have empty activities and the unadjusted
         * `PlanValues.DEFAULTS`, so the cold-check count is not tuned to a plan the way it is in
         * `of`.
         */
        static final Facts DEFAULT = new Facts(PlanValues.DEFAULTS, Set.of(), false, null, null, null, null, null, false);

        /**
         * Normalises nulls so the helper methods can call `activities.contains` without checks.
         * `Set.copyOf` makes the set immutable, and it throws NullPointerException if the incoming
         * set holds a null element.
         */
        Facts {
            values = values == null ? PlanValues.DEFAULTS : values;
            activities = activities == null ? Set.of() : Set.copyOf(activities);
        }

        /** Обект само с дейностите и стандартните стойности. */
        static Facts of(Set<String> activities) {
            // Picks `COLD_CHECKS_PLAN` when any activity is a plan activity, and `COLD_CHECKS`
            // otherwise. For example, {SLICING} gets the plan count and {PACKED} gets the plain
            // one.
            return new Facts(PlanValues.DEFAULTS.withColdChecksPerDay(HaccpJournalPlan.plan(activities)
                    ? PlanValues.COLD_CHECKS_PLAN : PlanValues.COLD_CHECKS),
                activities, false, null, null, null, null, null, false);
        }

        /**
         * True for GRILL, COOKING or FRYER. It decides whether hot holding starts with a cooking
         * step (the core-temperature limit) or only with placement.
         */
        boolean ccp1b() {
            return baking() || frying();
        }

        /**
         * Delegates to the static `plan` so the activity rule stays defined in one place.
         */
        boolean plan() {
            return HaccpJournalPlan.plan(activities);
        }

        /**
         * GRILL and COOKING count as baking. This drives which stages and limits `coreTemperature`
         * lists.
         */
        boolean baking() {
            return activities.contains("GRILL") || activities.contains("COOKING");
        }

        /**
         * Only FRYER counts as frying.
         */
        boolean frying() {
            return activities.contains("FRYER");
        }

        /**
         * Selects the same three activities as `ccp1b`. In `waste` it adds the used-oil waste
         * kind.
         */
        boolean usedOil() {
            return activities.contains("GRILL") || activities.contains("FRYER") || activities.contains("COOKING");
        }
    }

    /** Кога шаблонът се дължи. */
    enum Need {
        /** Дължи се на всеки обект. */
        ALWAYS,
        /** Само при обект с план. */
        PLAN,
        /** При избрани дейности или оборудване. */
        TRIGGER
    }

    /** Шаблон за стандартен дневник. */
    record Template(
        String key,
        String name,
        String instructions,
        boolean inTasks,
        List<LocalTime> times,
        List<FoodSafetyDtos.JournalField> fields,
        Map<String, BigDecimal> limitFields,
        BigDecimal oneFieldMin,
        boolean allowPartial,
        List<String> nameWords,
        Need need,
        Set<String> activities,
        Set<String> equipment,
        String level,
        String why) {

        /**
         * The id depends only on `key`, so a template built from any `Facts` has the same id as
         * its default copy in `TEMPLATES`.
         */
        UUID id() {
            return HaccpIds.templateJournal(key);
        }

        /** Дали името на дневника съдържа някоя от ключовите думи на шаблона. */
        boolean namedFor(String journalName) {
            // A null name becomes "", which matches none of the non-empty keywords. The name is
            // lowercased with the Bulgarian locale because every keyword is stored in lowercase.
            String name = journalName == null ? "" : journalName.toLowerCase(Locale.forLanguageTag("bg"));
            // A plain substring match, so the stem "рекламац" matches both "рекламация" and
            // "рекламации".
            return nameWords.stream().anyMatch(name::contains);
        }

        /**
         * Both arguments must be non-null for TRIGGER templates, because `contains` is called on
         * them. `required` replaces nulls with empty sets before calling this.
         */
        boolean neededBy(Set<String> activities, Set<String> equipment) {
            return switch (need) {
                case ALWAYS -> true;
                // Here `activities` is the method argument, which shadows the record component.
                // PLAN templates therefore depend on the object's activities, not on the
                // template's own trigger set.
                case PLAN -> plan(activities);
                // TRIGGER templates are needed if they share at least one activity or one
                // equipment code with the object. For example, OIL_CHANGE is needed for the FRYER
                // activity or for FRYER equipment alone.
                case TRIGGER -> this.activities.stream().anyMatch(activities::contains)
                    || this.equipment.stream().anyMatch(equipment::contains);
            };
        }
    }

    /**
     * Builds the hot-holding journal, whose wording and first limit depend on whether the object
     * cooks. With GRILL, COOKING or FRYER, the first reading is the core temperature after
     * cooking, checked against `coreTempMin`. Without them, it is the temperature on placement,
     * checked against `hotHoldMinTemp`.
     */
    private static Template hotHolding(Facts f) {
        PlanValues v = f.values();
        boolean cooked = f.ccp1b();
        String hot = celsius(v.hotHoldMinTemp());
        BigDecimal firstMin = cooked ? v.coreTempMin() : v.hotHoldMinTemp();
        String first = celsius(firstMin);
        String hours = hours(v.hotHoldMaxHours());
        String after = cooked ? "приготвяне" : "поставяне";
        // A LinkedHashMap keeps the order coreTemp, temp1h, temp2h. It is wrapped unmodifiable
        // before it goes into the record.
        Map<String, BigDecimal> limits = new LinkedHashMap<>();
        limits.put("coreTemp", firstMin);
        limits.put("temp1h", v.hotHoldMinTemp());
        limits.put("temp2h", v.hotHoldMinTemp());
        // The CCP 1B block is prepended only for cooking objects. Otherwise it is empty and the
        // text starts directly at CCP 2B.
        String ccp1b = cooked ? """
            ККТ № 1Б
            ОПИСАНИЕ: Б - Възможност да оцелеят микроорганизми, ако температурата във вътрешността на продукта не достигне необходимата температура.
            ТЕХНОЛОГИЧЕН ЕТАП: Термична обработка.
            КРИТИЧНА ГРАНИЦА: Температура във вътрешността на готовия продукт %s.
            """.formatted(first) : "";
        // Placeholders, in order: holding minimum, hours, holding minimum, hours, reheat
        // temperature. For example, a value of 3 for `hotHoldMaxHours` renders as "3 часа" through
        // `hours`.
        String base = ccp1b + """
            ККТ № 2Б
            ОПИСАНИЕ: Б - Възможност да се размножат микроорганизми, ако температурата във вътрешността на продукта не се поддържа до необходимата температура.
            ТЕХНОЛОГИЧЕН ЕТАП: Съхранение на готов продукт.
            КРИТИЧНА ГРАНИЦА: Съхранение при температура мин. %s във вътрешността на продукта до %s от приготвяне.
            Не се предлага продукт, който се съхранява при по-ниска температура от %s за повече от %s. Допълнително затопляне до минимум %s и продуктът се реализира незабавно. При невъзможност продуктът се бракува.""".formatted(
            hot, hours, hot, hours, celsius(v.reheatTemp()));
        // `allowPartial` is true, so an entry can be saved before the 1-hour, 2-hour and left-over
        // readings exist (see `laterSteps`). `times` is empty, so `of(Template)` turns this into
        // an event log with no daily minimum. The field key `left3h` stays fixed while its label
        // uses the configured hours.
        return new Template(
            "HOT_HOLDING",
            "Дневник за ККТ № 1Б и ККТ № 2Б - термична обработка и съхранение на готов продукт",
            base,
            true,
            List.of(),
            List.of(
                field("batch", "Вътрешен партиден номер", FoodSafetyDtos.FieldType.TEXT, true,
                    null, null, null, List.of(), List.of()),
                field("item", "Продукт / партиден номер суровина", FoodSafetyDtos.FieldType.TEXT, true,
                    null, null, null, List.of(), List.of()),
                field("quantity", "Количество", FoodSafetyDtos.FieldType.NUMBER, true,
                    null, null, null, List.of(), List.of()),
                field("preparedAt", cooked ? "Час на приготвяне (чч:мм)" : "Час на поставяне (чч:мм)",
                    FoodSafetyDtos.FieldType.TEXT, true, null, null, null, List.of(), List.of()),
                field("coreTemp", cooked ? "Температура център" : "Температура при поставяне",
                    FoodSafetyDtos.FieldType.NUMBER, true, firstMin, null, "°C", List.of(), List.of()),
                field("temp1h", "1 час след " + after + " - температура",
                    FoodSafetyDtos.FieldType.NUMBER, false, v.hotHoldMinTemp(), null, "°C", List.of(), List.of()),
                field("temp2h", "2 часа след " + after + " - температура",
                    FoodSafetyDtos.FieldType.NUMBER, false, v.hotHoldMinTemp(), null, "°C", List.of(), List.of()),
                field("left3h", "Налично количество " + hours + " след " + after,
                    FoodSafetyDtos.FieldType.NUMBER, false, null, null, null, List.of(), List.of()),
                field("person", "Отговорно лице", FoodSafetyDtos.FieldType.PERSON, true,
                    null, null, null, List.of(), List.of())),
            Collections.unmodifiableMap(limits),
            v.hotHoldMinTemp(), true,
            List.of("горещо задържане", "топла витрина", "ккт № 2б", "ккт 2б", "готов продукт"),
            Need.TRIGGER, Set.of("HOT_DISPLAY"), Set.of(), SERIOUS,
            "Готовата храна, съхранявана топла, се записва при всяка партида "
                + "(ККТ № 2Б): температура " + (cooked ? "в центъра след приготвяне"
                    : "при поставяне") + " - поне " + first + ", след 1 и 2 часа - поне "
                + hot + ", до " + hours + " от " + after + ".");
    }

    /**
     * `both` is true when the object neither bakes nor fries, including under the empty
     * `Facts.DEFAULT`. In that case both stages and both limits are listed. {FRYER} lists only
     * frying. {COOKING} lists baking plus boiling. {GRILL, FRYER} lists baking and frying.
     */
    private static Template coreTemperature(Facts f) {
        PlanValues v = f.values();
        boolean both = !f.baking() && !f.frying();
        List<String> stages = new ArrayList<>();
        List<String> limits = new ArrayList<>();
        String core = celsius(v.coreTempMin());
        if (both || f.baking()) {
            stages.add("печене");
            limits.add("Температура на печене над " + celsius(v.grillTempMin())
                + " за " + v.grillMinutes() + " мин, " + core + " във вътрешността на готовия продукт.");
        }
        if (both || f.frying()) {
            stages.add("пържене");
            limits.add("Температура на пържене до " + celsius(v.fryTempMax())
                + " за " + v.fryMinutes() + " мин, " + core + " във вътрешността на готовия продукт.");
        }
        // Boiling adds a stage name but no limit sentence of its own. The core limit already sits
        // inside the baking limit that COOKING triggers through `baking()`.
        if (f.activities().contains("COOKING")) stages.add("варене");
        // Stages are joined with ", " and limit sentences with a space into the critical-limit
        // line. Only `temperature` carries a limit, set to `coreTempMin`, and "Да" on `burnt`
        // marks a deviation.
        return new Template(
            "CORE_TEMPERATURE",
            "Дневник термична обработка - Чек лист № 1 (ККТ № 1Б)",
            """
                ККТ № 1Б
                ОПИСАНИЕ: Б - Възможност да оцелеят микроорганизми, ако температурата във вътрешността на продукта не достигне необходимата температура.
                ТЕХНОЛОГИЧЕН ЕТАП: Термична обработка - %s.
                КРИТИЧНА ГРАНИЦА: %s""".formatted(String.join(", ", stages), String.join(" ", limits)),
            false,
            List.of(),
            List.of(
                field("item", "Продукт / партида", FoodSafetyDtos.FieldType.TEXT,
                    true, null, null, null, List.of(), List.of()),
                field("method", "Начин на измерване", FoodSafetyDtos.FieldType.CHOICE,
                    true, null, null, null, List.of("Температурна сонда"), List.of()),
                field("temperature", "Температура в центъра", FoodSafetyDtos.FieldType.NUMBER,
                    true, v.coreTempMin(), null, "°C", List.of(), List.of()),
                field("burnt", "Наличие на препичане/прегаряне", FoodSafetyDtos.FieldType.BOOL,
                    true, null, null, null, List.of(), List.of("Да")),
                field("person", "Отговорно лице", FoodSafetyDtos.FieldType.PERSON,
                    true, null, null, null, List.of(), List.of())),
            Map.of("temperature", v.coreTempMin()),
            v.coreTempMin(), false,
            List.of("термична обработка", "температура в центъра", "ккт № 1б", "ккт 1б"),
            Need.TRIGGER, Set.of("COOKING", "GRILL", "FRYER"), Set.of(),
            SERIOUS,
            "Температурата в центъра на приготвяния продукт се измерва със сонда "
                + "при всяко приготвяне (ККТ № 1Б) - поне " + core + ".");
    }

    /**
     * The frying-oil journal has one daily check time: the opening hour, or 10:00 when none is
     * known. That time makes `of(Template)` require one entry per day. This template is also why
     * OIL_CHANGE is in `BY_WORKING_HOURS`.
     */
    private static Template oilChange(Facts f) {
        PlanValues v = f.values();
        String allowed = v.fryDegreeAllowed();
        // The minimum oil temperature is formatted without a unit because the sentence reads
        // "between X and Y °C". The unit is appended only to the maximum.
        return new Template(
            "OIL_CHANGE",
            "Дневник за състояние и годност на фритюрна мазнина",
            """
                - Да поддържат температура на мазнината между %s и %s;
                - Да не допускат прегаряне в готвенето на различните храни. Картофите да се готвят до придобиване на златисто-жълт цвят;
                - Да не се препълва кошницата за пържене, да се пълни до обозначението за половина, за да се избегне поемането на прекалено количество масло при удълженото време за пържене;
                - Да прецеждат маслото винаги при поява на „трохи“, финни частици и други видими физически замърсители от готвените продукти;
                - Да следят за поява на пяна, пушек при загряване на маслото и/или потъмняване на течността. При наличие на тези признаци пържилната мазнина се подменя незабавно;
                - Да се съблюдава степента на изпържване на продуктите да бъде според приложената схема по варианти %s.""".formatted(
                JournalForms.formatNumber(v.fryOilTempMin()), celsius(v.fryOilTempMax()), allowed),
            true,
            List.of(f.opening() == null ? LocalTime.of(10, 0) : f.opening()),
            List.of(
                field("oilTemp", "Температура на мазнината", FoodSafetyDtos.FieldType.NUMBER,
                    false, v.fryOilTempMin(), v.fryOilTempMax(), "°C",
                    List.of(), List.of()),
                field("signs", "Признаци", FoodSafetyDtos.FieldType.CHOICE,
                    true, null, null, null, List.of(
                        "Няма", "Трохи - прецедено", "Пяна", "Пушек",
                        "Потъмняване"),
                    List.of("Пяна", "Пушек", "Потъмняване")),
                field("degree", "Степен на изпържване (скала)", FoodSafetyDtos.FieldType.CHOICE,
                    false, null, null, null, PlanValues.FRY_DEGREES, v.fryDegreesOver()),
                field("action", "Действие", FoodSafetyDtos.FieldType.CHOICE,
                    true, null, null, null,
                    List.of("Проверка - маслото е годно",
                        "Прецеждане", "Смяна на мазнината", "Проверка - маслото е негодно"),
                    List.of("Проверка - маслото е негодно")),
                field("fryer", "Фритюрник", FoodSafetyDtos.FieldType.TEXT,
                    false, null, null, null, List.of(), List.of()),
                field("person", "Отговорник", FoodSafetyDtos.FieldType.PERSON,
                    true, null, null, null, List.of(), List.of())),
            Map.of(), null, false,
            List.of("пърженото масло", "пържено масло", "фритюр"), Need.TRIGGER, Set.of("FRYER"), Set.of("FRYER"),
            SERIOUS,
            "Състоянието и годността на фритюрната мазнина се проверяват всеки ден, "
                + "в който се пържи: температура между " + JournalForms.formatNumber(v.fryOilTempMin()) + " и "
                + celsius(v.fryOilTempMax()) + ", без пяна, пушек и потъмняване - "
                + "иначе се сменя незабавно (Регламент (ЕС) 2017/2158, акриламид).");
    }

    /**
     * Has two fixed check times (14:00 and 20:00), so its requirement asks for two entries a day.
     * It is needed by the SLICING activity or by SLICER equipment.
     */
    static final Template SLICER_CLEANING = new Template(
        "SLICER_CLEANING",
        "Почистване на слайсера",
        "Почистването и дезинфекцията на слайсера и препаратът, с който е направено.",
        true,
        List.of(LocalTime.of(14, 0), LocalTime.of(20, 0)),
        List.of(
            field("method", "Вид", FoodSafetyDtos.FieldType.CHOICE, true,
                null, null, null, List.of("Почистване", "Почистване и дезинфекция"), List.of()),
            field("agent", "Препарат", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("person", "Изпълнил", FoodSafetyDtos.FieldType.PERSON, true,
                null, null, null, List.of(), List.of())),
        Map.of(), null, false,
        List.of("слайсер"), Need.TRIGGER, Set.of("SLICING"), Set.of("SLICER"),
        SERIOUS,
        "Слайсерът се почиства и дезинфекцира няколко пъти на ден - през него минават колбаси и сирена, "
            + "готови за консумация, и замърсяването се пренася (Listeria).");

    /**
     * Needed by every object (ALWAYS) and has no check times, so it is kept as an event log with
     * no daily minimum.
     */
    static final Template SIGNALS = new Template(
        "SIGNALS",
        "Дневник за постъпили сигнали, рекламации и регистрация на иззети продукти от пазара",
        "Документиране, регистриране и съхранение на постъпили сигнали и рекламации от потребители. Документиране на предприетите мерки при всеки отделен случай. Обратно върнатата продукция се поставя под забрана и се съхранява на точно указаното и маркирано, отделено място.",
        false,
        List.of(),
        List.of(
            field("source", "Източник", FoodSafetyDtos.FieldType.CHOICE, true,
                null, null, null, List.of("Потребител", "Контролен орган", "Доставчик", "Собствена проверка"), List.of()),
            field("from", "От кого (име, телефон)", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("product", "Продукт / партида", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("description", "Сигнал / рекламация", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("measures", "Предприети мерки", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("withdrawn", "Иззето количество / къде се съхранява", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("authority", "Уведомен контролен орган", FoodSafetyDtos.FieldType.BOOL, true,
                null, null, null, List.of(), List.of()),
            field("person", "Отговорник", FoodSafetyDtos.FieldType.PERSON, true,
                null, null, null, List.of(), List.of())),
        Map.of(), null, false,
        List.of("сигнал", "рекламац"), Need.ALWAYS, Set.of(), Set.of(), SERIOUS,
        "Сигналите и рекламациите, изтеглените и иззетите продукти и предприетите "
            + "мерки се записват в дневник (ПП 06) - за всеки обект.");

    /**
     * Builds the waste checklist, with a shape that depends on the facts. ABP objects get an extra
     * waste kind plus quantity and receipt fields, inserted before `state`. Grill, fryer or
     * cooking objects get the used-oil kind.
     */
    private static Template waste(Facts f) {
        List<String> kinds = new ArrayList<>(List.of("Твърди отпадъци", "Биоразградими"));
        if (f.abp()) kinds.add("СЖП кат. 3");
        if (f.usedOil()) kinds.add("Отработени мазнини");
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>();
        fields.add(field("kind", "Вид на отпадъка", FoodSafetyDtos.FieldType.CHOICE, true,
            null, null, null, kinds, List.of()));
        fields.add(field("removedAt", "Час на отстраняване (чч:мм)", FoodSafetyDtos.FieldType.TEXT, true,
            null, null, null, List.of(), List.of()));
        if (f.abp()) {
            fields.add(field("quantityKg", "Количество", FoodSafetyDtos.FieldType.NUMBER,
                false, null, null, "кг", List.of(), List.of()));
            fields.add(field("receipt", "Потвърдителна бележка № / МПС / шофьор", FoodSafetyDtos.FieldType.TEXT,
                false, null, null, null, List.of(), List.of()));
        }
        fields.add(field("state", "Съдове и контейнери", FoodSafetyDtos.FieldType.CHOICE, true,
            null, null, null, List.of("Чисти, затворени, извън обекта", "Несъответствие"),
            List.of("Несъответствие")));
        fields.add(field("person", "Отговорник", FoodSafetyDtos.FieldType.PERSON, true,
            null, null, null, List.of(), List.of()));
        // Въведените текстове се използват без крайните точки и интервали.
        String pickup = f.abpPickup() == null || f.abpPickup().isBlank() ? "всяка сутрин между 06:00 и 08:00 часа"
            : f.abpPickup().trim().replaceAll("[.\\s]+$", "");
        // Storage has no default text. A null value makes the sentence say only "separately from
        // the food".
        String storage = f.abpStorage() == null || f.abpStorage().isBlank() ? null
            : f.abpStorage().trim().replaceAll("[.\\s]+$", "");
        // The ABP sentences are appended only when `abp` is true. The single check time is the
        // closing hour, or 20:30 when none is known, which yields one required entry per day.
        return new Template(
            "WASTE",
            "Чек лист отстраняване на отпадъци",
            "Отстраняването на отпадъците става след прикключване на работния процес в края на работното време."
                + (f.abp() ? " Резултати, час на отстраняване на отпадъци и евентуални коригиращи действия се отбелязват в чек листа.\n"
                + "СЖП се съхраняват " + (storage == null ? "отделно от храните" : "в " + storage)
                + " и се отстраняват от обекта " + pickup + "." : ""),
            true,
            List.of(f.closing() == null ? LocalTime.of(20, 30) : f.closing()),
            List.copyOf(fields),
            Map.of(), null, false,
            List.of("отпадък", "сжп"), Need.ALWAYS, Set.of(), Set.of(), SERIOUS,
            "Отстраняването на отпадъците и състоянието на съдовете се проверяват всеки ден в края на работното "
                + "време и се отбелязват в чек лист (ПП 05) - за всеки обект.");
    }

    /**
     * Needed for every object but ranked INFO. It has no check times, so entries are made per
     * purchase as an event log.
     */
    static final Template CLEANING_AGENTS = new Template(
        "CLEANING_AGENTS",
        "Списък на закупени миещи и дезинфекциращи средства",
        "При всяка покупка на миещо или дезинфекциращо средство: името, начинът на употреба, предназначението, количеството и антидотът; датата на привършване се дописва, когато свърши.",
        false,
        List.of(),
        List.of(
            field("agent", "Име на препарата", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("concentration", "Начин на употреба - концентрация / експозиция", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("purpose", "Предназначение", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("quantity", "Количество", FoodSafetyDtos.FieldType.NUMBER, false,
                null, null, "л", List.of(), List.of()),
            field("finished", "Дата на привършване", FoodSafetyDtos.FieldType.DATE, false,
                null, null, null, List.of(), List.of()),
            field("antidote", "Антидот", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("by", "Извършено от", FoodSafetyDtos.FieldType.PERSON, true,
                null, null, null, List.of(), List.of()),
            field("responsible", "Отговорник", FoodSafetyDtos.FieldType.PERSON, false,
                null, null, null, List.of(), List.of())),
        Map.of(), null, false,
        List.of("миещи и дезинфек", "закупени препарати", "закупени средства"), Need.ALWAYS, Set.of(), Set.of(), INFO,
        "Закупените миещи и дезинфекциращи средства се вписват в списък с концентрацията, "
            + "предназначението и антидота (ПП 02, ПП 04).");

    /**
     * Need.PLAN makes it required only when some activity is in `PLAN_ACTIVITIES`. It has no check
     * times, so it is an event log.
     */
    static final Template LAB_TESTS = new Template(
        "LAB_TESTS",
        "Лабораторни протоколи (отривки)",
        "Всяко лабораторно изпитване (отривки от работни повърхности, инвентар, ръце): пробата, "
            + "показателят, лабораторията, номерът на протокола и резултатът; протоколът се прикачва към записа.",
        false,
        List.of(),
        List.of(
            field("sample", "Проба (отривка)", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("indicator", "Показател", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("lab", "Лаборатория", FoodSafetyDtos.FieldType.TEXT, true,
                null, null, null, List.of(), List.of()),
            field("protocol", "Протокол №", FoodSafetyDtos.FieldType.TEXT, false,
                null, null, null, List.of(), List.of()),
            field("result", "Резултат", FoodSafetyDtos.FieldType.CHOICE, true,
                null, null, null, List.of("Съответства", "Не съответства"), List.of("Не съответства")),
            field("person", "Отговорник", FoodSafetyDtos.FieldType.PERSON, true,
                null, null, null, List.of(), List.of())),
        Map.of(), null, false,
        List.of("лаборатор", "отривк"), Need.PLAN, Set.of(), Set.of(), INFO,
        "Лабораторните изпитвания (отривки) проверяват почистването - протоколите им се пазят "
            + "с този дневник.");

    /** Всички стандартни шаблони за дадения обект. */
    static List<Template> templates(Facts facts) {
        // The list order is fixed and matters: `template`, `namedTemplate` and `ownersTemplate`
        // all return the first match. The static templates are shared instances, while the four
        // built ones are rebuilt from the facts on every call.
        Facts values = facts == null ? Facts.DEFAULT : facts;
        return List.of(
            hotHolding(values),
            coreTemperature(values),
            oilChange(values),
            SLICER_CLEANING,
            SIGNALS,
            waste(values),
            CLEANING_AGENTS,
            LAB_TESTS);
    }

    /** Стандартните шаблони при стандартните стойности. */
    static final List<Template> TEMPLATES = templates(Facts.DEFAULT);

    /**
     * Default-facts copies looked up once from `TEMPLATES`. They must come after `TEMPLATES`,
     * since `template(key)` reads it.
     */
    static final Template HOT_HOLDING = template("HOT_HOLDING");
    static final Template CORE_TEMPERATURE = template("CORE_TEMPERATURE");
    static final Template OIL_CHANGE = template("OIL_CHANGE");
    static final Template WASTE = template("WASTE");

    /**
     * The null check covers a call made while the class is still initialising and before
     * `TEMPLATES` is assigned. A key that is not in the list returns null.
     */
    static Template template(String key) {
        return TEMPLATES == null ? null : TEMPLATES.stream()
            .filter(t -> t.key().equals(key)).findFirst().orElse(null);
    }

    /**
     * Rebuilds all templates for the given facts and picks one by key. For example, with {FRYER}
     * facts, CORE_TEMPERATURE lists only frying, while the default copy lists both.
     */
    static Template template(String key, Facts facts) {
        return templates(facts).stream()
            .filter(t -> t.key().equals(key)).findFirst().orElse(null);
    }

    /** Шаблонът по идентификатора на дневника. */
    static Template templateOf(UUID journalId) {
        // Searching the default list is enough because ids depend only on the key.
        return journalId == null ? null : TEMPLATES.stream()
            .filter(t -> t.id().equals(journalId)).findFirst().orElse(null);
    }

    /**
     * Returns the first template whose keyword appears in the name. "Горещо задържане и термична
     * обработка" hits both HOT_HOLDING and CORE_TEMPERATURE, and HOT_HOLDING wins because it is
     * listed first.
     */
    static Template namedTemplate(String journalName) {
        return TEMPLATES.stream()
            .filter(t -> t.namedFor(journalName)).findFirst().orElse(null);
    }

    /**
     * Дали собствен дневник без единици отговаря на шаблона - по име и по полетата си.
     */
    static boolean ownedBy(Template t, JournalResponse journal) {
        // Only CUSTOM journals whose id is not a template id and whose name contains a template
        // keyword can qualify.
        if (t == null || journal == null || journal.kind() != JournalKind.CUSTOM || templateOf(journal.id()) != null
            || !t.namedFor(journal.name())) return false;
        // A journal with any units is never claimed by a template.
        if (journal.units() != null && !journal.units().isEmpty()) return false;
        List<FoodSafetyDtos.JournalField> fields = journal.fields() == null ? List.of() : journal.fields();
        // For templates with a temperature field (HOT_HOLDING, CORE_TEMPERATURE, OIL_CHANGE), the
        // journal must also have one. For OIL_CHANGE it must also mention oil. A journal named
        // "Фритюр" with only a "Температура" field fails, because neither text contains an oil
        // stem. A journal named "Пържено масло" passes.
        if (t.fields().stream().anyMatch(HaccpJournalPlan::isTemperature)) {
            if (fields.stream().noneMatch(HaccpJournalPlan::isTemperature)) return false;
            return !"OIL_CHANGE".equals(t.key()) || aboutOil(journal.name())
                || fields.stream().anyMatch(f -> aboutOil(f.label()));
        }
        // For the other templates, the journal must have at least one known-type field that is
        // neither a person field nor a temperature field.
        return fields.stream().anyMatch(f -> f.knownType()
            && f.type() != FoodSafetyDtos.FieldType.PERSON && !isTemperature(f));
    }

    /**
     * Matches oil stems as substrings after lowercasing, so inflected forms such as "мазнината"
     * and "маслото" count. Null text counts as no mention.
     */
    static boolean aboutOil(String text) {
        String t = text == null ? "" : text.toLowerCase(Locale.forLanguageTag("bg"));
        return t.contains("мазнин") || t.contains("масл") || t.contains("олио");
    }

    /**
     * Tries the default templates in list order and returns the first one `ownedBy` accepts, or
     * null.
     */
    static Template ownersTemplate(JournalResponse journal) {
        return TEMPLATES.stream()
            .filter(t -> ownedBy(t, journal)).findFirst().orElse(null);
    }

    /** Числово поле с единица °C или с „температур“ в етикета. */
    static boolean isTemperature(FoodSafetyDtos.JournalField field) {
        // Requires the NUMBER type. A trimmed unit of exactly "°C" qualifies, and so does a label
        // containing "температур" even without a unit, for example "Температура на мазнината".
        return field != null && field.type() == FoodSafetyDtos.FieldType.NUMBER
            && ("°C".equals(field.unit() == null ? null : field.unit().trim())
            || field.label() != null && field.label().toLowerCase(Locale.forLanguageTag("bg"))
            .contains("температур"));
    }

    /**
     * Passes when the template has no shape marks, or when at least one mark key is present. It is
     * looser than `currentShape`, which needs all marks: a HOT_HOLDING journal with only `temp1h`
     * passes here but not there. Null fields fail whenever marks exist.
     */
    static boolean anyShapeMark(Template t, List<FoodSafetyDtos.JournalField> fields) {
        Set<String> marks = SHAPE.get(t.key());
        return marks == null || fields != null && fields.stream().anyMatch(f -> marks.contains(f.key()));
    }

    /**
     * Fixed ids of preloaded journals. They serve only as keys of `V31_KEYS`.
     */
    static final UUID SEEDED_INCOMING = UUID.fromString("a2000000-0000-0000-0000-000000000002");
    static final UUID SEEDED_CLEANING = UUID.fromString("a2000000-0000-0000-0000-000000000003");
    static final UUID SEEDED_TRAINING = UUID.fromString("a2000000-0000-0000-0000-000000000006");
    static final UUID SEEDED_PEST = UUID.fromString("a2000000-0000-0000-0000-000000000007");

    /** Ключовете на полетата, добавени към заредените дневници във версия 3.1. */
    private static final Map<UUID, Set<String>> V31_KEYS = Map.of(
        SEEDED_INCOMING, Set.of("kind", "origin", "temperatureFrozen", "vehicle", "refusalReason"),
        SEEDED_CLEANING, Set.of("concentration", "result"),
        SEEDED_TRAINING, Set.of("kind", "minutes"),
        SEEDED_PEST, Set.of("result"));

    /** Дали зареденият дневник още няма нито едно от полетата на версия 3.1. */
    static boolean beforeV31(JournalResponse journal) {
        // The id lookup runs only for non-null journals. A journal whose id is not one of the four
        // seeded ids gives false.
        Set<String> keys = journal == null ? null : V31_KEYS.get(journal.id());
        // Null fields count as having none of the listed keys, so such a seeded journal is
        // reported true.
        return keys != null
            && (journal.fields() == null || journal.fields().stream().noneMatch(f -> keys.contains(f.key())));
    }

    /**
     * A ready-made field definition. Its key "origin" matches a key listed for `SEEDED_INCOMING`
     * in `V31_KEYS`.
     */
    public static final FoodSafetyDtos.JournalField INCOMING_ORIGIN = field("origin",
        "Произход / клас (плодове и зеленчуци)",
        FoodSafetyDtos.FieldType.TEXT, false, null, null, null, List.of(), List.of());

    /**
     * A ready-made optional choice field whose key "kind" matches the `SEEDED_INCOMING` set in
     * `V31_KEYS`.
     */
    public static final FoodSafetyDtos.JournalField INCOMING_KIND = field("kind",
        "Вид на доставката",
        FoodSafetyDtos.FieldType.CHOICE, false, null, null, null,
        List.of("Храни", "Спомагателни материали", "Храни и материали"), List.of());

    /**
     * A required choice field whose key "kind" matches the `SEEDED_TRAINING` set in `V31_KEYS`.
     */
    public static final FoodSafetyDtos.JournalField TRAINING_KIND = field("kind",
        "Вид на обучението",
        FoodSafetyDtos.FieldType.CHOICE, true, null, null, null,
        List.of("При постъпване на работа", "Периодичен", "Извънреден",
            "Инструктаж по инструкция"), List.of());

    /**
     * Six base cleaning groups, with two more for plan objects, returned as an immutable list.
     * `cleaningGroups(true)` gives the same first eight entries, in the same order, as
     * `CLEANING_V31_CHOICES`.
     */
    public static List<String> cleaningGroups(boolean plan) {
        List<String> groups = new ArrayList<>(List.of("Санитарни възли", "Търговска част", "Оборудване",
            "Инвентар и посуда", "Работни помещения и коридори", "Всички помещения"));
        if (plan) groups.addAll(List.of("Хладилни съоръжения", "Подготвителни"));
        return List.copyOf(groups);
    }

    /**
     * Extends the eight plan groups with three extra inspection and periodic items.
     */
    public static final List<String> CLEANING_V31_CHOICES = List.of(
        "Санитарни възли", "Търговска част", "Оборудване", "Инвентар и посуда",
        "Работни помещения и коридори", "Всички помещения", "Хладилни съоръжения",
        "Подготвителни", "Лампи за дезинсекция - преглед", "Тавани и стени (седмично)",
        "Хладилни съоръжения - дезинфекция (месечно)");

    /** Старите имена на групите за почистване и новите им съответствия. */
    static final Map<String, String> CLEANING_V20_GROUPS = Map.of(
        "Търговска зала", "Търговска част",
        "Санитарен възел", "Санитарни възли",
        "Хладилници и фризери", "Хладилни съоръжения",
        "Хладилни витрини", "Хладилни съоръжения",
        "Работни повърхности и инвентар", "Инвентар и посуда",
        "Склад", "Работни помещения и коридори");

    /** Ключовете на полетата, по които се познава текущата форма на шаблона. */
    private static final Map<String, Set<String>> SHAPE = Map.of(
        "HOT_HOLDING", Set.of("batch", "temp1h", "temp2h"),
        "OIL_CHANGE", Set.of("signs", "degree"));

    /**
     * Templates whose journals fall back to an event log with no daily minimum when they are not
     * in the current shape (see `of(Template, JournalResponse)`).
     */
    private static final Set<String> OLD_EVENT_LOG = Set.of("OIL_CHANGE");

    /**
     * Exactly the two templates whose check times come from the object's opening or closing hour.
     */
    private static final Set<String> BY_WORKING_HOURS = Set.of("OIL_CHANGE", "WASTE");

    /**
     * Requires every mark key to be present. Null fields are treated as an empty list, so a marked
     * template with null fields is not current.
     */
    static boolean currentShape(Template t, List<FoodSafetyDtos.JournalField> fields) {
        Set<String> marks = SHAPE.get(t.key());
        if (marks == null) return true;
        Set<String> keys = new HashSet<>();
        (fields == null ? List.<FoodSafetyDtos.JournalField>of() : fields).forEach(f -> keys.add(f.key()));
        return keys.containsAll(marks);
    }

    /**
     * Membership test in `BY_WORKING_HOURS`.
     */
    static boolean byWorkingHours(String key) {
        return BY_WORKING_HOURS.contains(key);
    }

    /**
     * Only HOT_HOLDING sets `allowPartial`, so this is true for a journal with that template's id
     * whose fields include `batch`, `temp1h` and `temp2h`.
     */
    public static boolean allowsPartial(UUID journalId, List<FoodSafetyDtos.JournalField> fields) {
        Template t = templateOf(journalId);
        return t != null && t.allowPartial() && currentShape(t, fields);
    }

    /**
     * One deferred entry: the field `key` is due `hours` after the time stored in `startField`.
     * `title` is the caption for that step.
     */
    public record LaterStep(String key, String startField, int hours, String title) {}

    /**
     * Taken from `PlanValues.DEFAULTS` when the class initialises.
     */
    public static final int DEFAULT_HOT_HOLD_HOURS = PlanValues.DEFAULTS.hotHoldMaxHours();

    /** Стъпките на частичен запис, които се попълват по-късно от часа на приготвяне. */
    public static List<LaterStep> laterSteps(UUID journalId, List<FoodSafetyDtos.JournalField> fields, int maxHours) {
        // When `allowsPartial` passes, `currentShape` has already required all marks to be
        // present, so `fields` is non-null below.
        if (!allowsPartial(journalId, fields)) return List.of();
        // A limit below 1 is raised to 1. Steps at or past the limit are dropped, and the
        // left-over step moves to the limit. With 3: temp1h at 1, temp2h at 2, left3h at 3. With
        // 2: temp1h at 1, left3h at 2. With 0: only left3h at 1.
        int limit = Math.max(1, maxHours);
        Set<String> keys = new HashSet<>();
        fields.forEach(f -> keys.add(f.key()));
        List<LaterStep> steps = new ArrayList<>();
        if (limit > 1 && keys.contains("temp1h")) steps.add(new LaterStep("temp1h", "preparedAt", 1, "измерване 1 ч"));
        if (limit > 2 && keys.contains("temp2h")) steps.add(new LaterStep("temp2h", "preparedAt", 2, "измерване 2 ч"));
        if (keys.contains("left3h")) steps.add(new LaterStep("left3h", "preparedAt", limit, "остатък след " + limit + " ч"));
        return List.copyOf(steps);
    }

    public static List<LaterStep> laterSteps(UUID journalId, List<FoodSafetyDtos.JournalField> fields) {
        return laterSteps(journalId, fields, DEFAULT_HOT_HOLD_HOURS);
    }

    /**
     * Reads the hold-hour limit from a stored answers JSON. Blank input, malformed JSON or any
     * exception from `PlanValues.of` falls back to the default instead of propagating.
     */
    public static int hotHoldMaxHours(String answersJson) {
        if (answersJson == null || answersJson.isBlank()) return DEFAULT_HOT_HOLD_HOURS;
        try {
            return PlanValues.of(new ObjectMapper().readTree(answersJson)).hotHoldMaxHours();
        } catch (Exception ignore) {
            return DEFAULT_HOT_HOLD_HOURS;
        }
    }

    /**
     * `kind` is set for base journals and `template` for template journals, and the other is null.
     * `minPerDay` is the daily entry count, and `eventLog` marks journals written per event rather
     * than per day.
     */
    record Requirement(String key, JournalKind kind, Template template, String title,
                       String why, int minPerDay, boolean eventLog, String level) {}

    /**
     * Base kinds in their output order. `required` skips only TEMPERATURE, and only when nothing
     * is kept cold.
     */
    private static final List<JournalKind> BASE_KINDS = List.of(
        JournalKind.TEMPERATURE, JournalKind.INCOMING_CONTROL, JournalKind.CLEANING, JournalKind.UNFIT_FOOD,
        JournalKind.STAFF_HEALTH, JournalKind.TRAINING, JournalKind.PEST_CONTROL);

    /**
     * Shared reason text for the staff-health requirement, the only base requirement ranked
     * WARNING.
     */
    static final String STAFF_HEALTH_WHY = "Системата предвижда визуален оглед от управителя (ПП 03 т. 3.2.8-3.2.9); дневникът го документира.";
    private static final String CELSIUS = "°C";

    /**
     * TEMPERATURE takes its daily count from the facts. CLEANING and STAFF_HEALTH need one entry a
     * day. The remaining kinds are event logs with 0 per day. Any other kind gives null, which
     * `entryOf` uses to move on to name matching.
     */
    private static Requirement baseOf(JournalKind kind, Facts facts) {
        return switch (kind) {
            case TEMPERATURE -> base(kind, facts.values().coldChecksPerDay(), false, SERIOUS,
                temperatureWhy(facts));
            case INCOMING_CONTROL -> base(kind, 0, true, SERIOUS,
                "Всяка доставка на храни се приема с входящ контрол: срок на годност, документи, опаковка, температура.");
            case CLEANING -> base(kind, 1, false, SERIOUS,
                "Почистването и дезинфекцията се записват всеки ден - доказателството, че хигиената се поддържа.");
            case UNFIT_FOOD -> base(kind, 0, true, SERIOUS,
                "Изтеглените от продажба храни и как са обезвредени се записват - иначе не личи къде са отишли.");
            case STAFF_HEALTH -> base(kind, 1, false, WARNING,
                STAFF_HEALTH_WHY);
            case TRAINING -> base(kind, 0, true, SERIOUS,
                "Обученията и инструктажите по хигиена се записват - и тези, които HACCP прави.");
            case PEST_CONTROL -> base(kind, 0, true, SERIOUS,
                "Договорът и протоколите от ДДД обработките се пазят с този дневник (Наредба № 1 от 2018 г.).");
            default -> null;
        };
    }

    /**
     * A count of 1 is written as "веднъж", and any other count as "N пъти". Once the frequency has
     * been answered, the text states it as the object's own setting. Otherwise it adds a pointer
     * to the step where it is set.
     */
    private static String temperatureWhy(Facts facts) {
        int checks = facts.values().coldChecksPerDay();
        String often = checks == 1 ? "веднъж" : checks + " пъти";
        String watched = "Храните, които се съхраняват охладени или замразени, се следят по температура";
        if (facts.coldChecksAnswered()) return facts.plan()
            ? watched + ". Планът на обекта: чек листи " + often + " дневно."
            : watched + " редовно - по системата на обекта " + often + " на ден.";
        String where = " Честотата на обекта се задава в стъпка „Критични граници и срокове“.";
        return facts.plan()
            ? watched + " - обичайно " + often + " дневно за обект, който приготвя храни." + where
            : watched + " редовно - поне " + often + " на ден." + where;
    }

    /**
     * The key is the enum constant name and the title comes from the kind. No template is
     * attached.
     */
    private static Requirement base(JournalKind kind, int minPerDay, boolean eventLog, String level, String why) {
        return new Requirement(kind.name(), kind, null, kind.title(), why, minPerDay, eventLog, level);
    }

    /**
     * The number of check times becomes the daily minimum, and no times means an event log.
     * SLICER_CLEANING gives 2 per day, WASTE 1, and SIGNALS 0 as an event log.
     */
    private static Requirement of(Template t) {
        return new Requirement(t.key(), null, t, t.name(), t.why(), t.times().size(), t.times().isEmpty(), t.level());
    }

    static Requirement base(JournalKind kind) {
        return base(kind, Facts.DEFAULT);
    }

    /**
     * A null kind gives null, and null facts fall back to `Facts.DEFAULT`.
     */
    static Requirement base(JournalKind kind, Facts facts) {
        return kind == null ? null : baseOf(kind, facts == null ? Facts.DEFAULT : facts);
    }

    /**
     * Builds facts from the activities alone, so the cold-check frequency follows whether those
     * activities create a plan.
     */
    static List<Requirement> required(Set<String> activities, Set<String> equipment, boolean keepsCold) {
        return required(activities, equipment, keepsCold, Facts.of(activities));
    }

    /**
     * Base requirements come first in `BASE_KINDS` order, then the needed templates in `templates`
     * order. For {SLICING} with no equipment and cold storage, this gives 7 base kinds plus
     * SLICER_CLEANING, SIGNALS, WASTE, CLEANING_AGENTS and LAB_TESTS, 12 in total. Templates are
     * built from `facts`, but they are tested against `activities`, which can differ.
     */
    static List<Requirement> required(Set<String> activities, Set<String> equipment, boolean keepsCold, Facts facts) {
        Facts f = facts == null ? Facts.DEFAULT : facts;
        Set<String> acts = activities == null ? Set.of() : activities;
        Set<String> kit = equipment == null ? Set.of() : equipment;
        List<Requirement> out = new ArrayList<>();
        for (JournalKind kind : BASE_KINDS) {
            if (kind == JournalKind.TEMPERATURE && !keepsCold) continue;
            out.add(baseOf(kind, f));
        }
        for (Template t : templates(f)) {
            if (t.neededBy(acts, kit)) out.add(of(t));
        }
        return out;
    }

    /** Изискването към дневника - по шаблон, по вид или по име. */
    static Requirement entryOf(JournalResponse journal, Facts facts) {
        // `journal` must be non-null. Resolution order is template id, then base kind, then
        // name-and-fields match. For a template journal, the facts-specific copy replaces the
        // default found by id, so limits and texts follow the object's values.
        Template own = templateOf(journal.id());
        if (own != null) return of(template(own.key(), facts), journal);
        // Null for a null kind or for a kind outside the base switch, such as CUSTOM. Only then is
        // name matching tried.
        Requirement byKind = base(journal.kind(), facts);
        if (byKind != null) return byKind;
        Template named = ownersTemplate(journal);
        return named == null ? null : of(template(named.key(), facts), journal);
    }

    /** Дневник в стара форма се води като дневник на събития, без дневен минимум. */
    private static Requirement of(Template t, JournalResponse journal) {
        // Only OIL_CHANGE falls back like this. An oil journal without both `signs` and `degree`
        // gets 0 per day as an event log, instead of its one daily check. Other templates keep
        // their normal requirement whatever their shape.
        if (OLD_EVENT_LOG.contains(t.key()) && !currentShape(t, journal.fields())) {
            return new Requirement(t.key(), null, t, t.name(), t.why(), 0, true, t.level());
        }
        return of(t);
    }

    /**
     * Number formatting is delegated to `JournalForms.formatNumber`, and " °C" is appended.
     */
    private static String celsius(BigDecimal value) {
        return JournalForms.formatNumber(value) + " °C";
    }

    /**
     * Only 1 takes the singular "час". 0, 2, 3 and larger all take "часа".
     */
    private static String hours(int count) {
        return count + (count == 1 ? " час" : " часа");
    }

    /**
     * Positional wrapper that keeps the long field lists above short. The argument order must
     * match the `JournalField` constructor.
     */
    private static FoodSafetyDtos.JournalField field(String key, String label, FoodSafetyDtos.FieldType type,
                                                     boolean required, BigDecimal min, BigDecimal max,
                                                     String unit, List<String> choices, List<String> deviationValues) {
        return new FoodSafetyDtos.JournalField(key, label, type, required, min, max, unit, choices, deviationValues);
    }

    private static BigDecimal n(String value) {
        return new BigDecimal(value);
    }

    /**
     * Reads arguments as key, value, key, value. An odd count fails with
     * ArrayIndexOutOfBoundsException on the last key. A repeated key keeps its first position but
     * takes the later value.
     */
    private static Map<String, String> ordered(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
