package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class HaccpJournalCheck {
  private static final Locale BG = Locale.forLanguageTag("bg");

  /** A correction offered with a check row: the action kind, the journal and field it targets,
   *  the limits to set and, optionally, the fields to add. A null field list becomes empty. */
  record FixAction(String kind, UUID journalId, String key, BigDecimal min,
                   BigDecimal max, List<FoodSafetyDtos.JournalField> fields) {
    FixAction {
      // A null list becomes empty and any other list is replaced by an unmodifiable copy, so later
      // changes to the caller's list do not reach the action. List.copyOf throws on null elements.
      fields = fields == null ? List.of() : List.copyOf(fields);
    }
    FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
      this(kind, journalId, key, min, max, List.of());
    }
  }

  private static void incoming(Rows out, List<JournalResponse> active, boolean keepsCold, PlanValues values) {
    // Reception temperatures are checked only when the object keeps cold food.
    if (!keepsCold) return;
    for (JournalResponse j : active) {
      if (j.kind() != JournalKind.INCOMING_CONTROL || materials(j)) continue;
      // A NUMBER field keyed "temperature" (trimmed, any case) wins; otherwise the first field
      // isTemperature accepts is used.
      FoodSafetyDtos.JournalField temperature = fields(j).stream()
          .filter(f -> f.type() == FoodSafetyDtos.FieldType.NUMBER
              && "temperature".equalsIgnoreCase(trim(f.key()))).findFirst()
          .or(() -> fields(j).stream().filter(HaccpJournalCheck::isTemperature).findFirst()).orElse(null);
      // With no temperature field, the warning is raised only when newerTemperature(j) is false.
      if (temperature == null && newerTemperature(j)) continue;
      if (temperature == null) {
        out.add("WARNING", "INCOMING_NO_TEMPERATURE",
            "В дневника „" + j.name() + "“ няма поле за температурата при приемане.",
            "Охладените и замразените храни се приемат само с температура в границите - тя се измерва и записва при приемането.",
            j.id(), j.name(), null, false);
        continue;
      }
      // The temperature field without limits, plus the first unlimited frozen number field.
      List<FoodSafetyDtos.JournalField> unlimited = new ArrayList<>();
      // A field counts as limited if either bound is set, so a field with only a min gets no row.
      if (temperature.min() == null && temperature.max() == null) unlimited.add(temperature);
      // Each journal yields at most two rows: the chosen temperature field, and one other frozen
      // number field.
      fields(j).stream()
          .filter(f -> f != temperature && f.type() == FoodSafetyDtos.FieldType.NUMBER && frozen(f)
              && f.min() == null && f.max() == null)
          .findFirst().ifPresent(unlimited::add);
      for (FoodSafetyDtos.JournalField field : unlimited) {
        // Only the upper bound is proposed and min stays null. Frozen fields get the frozen
        // maximum, all others the chilled one.
        BigDecimal max = frozen(field) ? values.receptionTempFrozenMax()
            : values.receptionTempChilledMax();
        String limit = "до " + celsius(max);
        String why = "Охладените храни се приемат до " + celsius(values.receptionTempChilledMax())
            + ", замразените - при " + celsius(values.receptionTempFrozenMax())
            + " и по-ниско (стъпка „Критични граници и срокове“). Без граница затоплена стока не се отбелязва като отклонение.";
        String title = "„" + field.label() + "“ в дневника „" + j.name() + "“ няма граница.";
        // A journal form that may be stale gets no fix, only a pointer to "Дневници".
        if (out.staleRisk(j)) {
          out.add("WARNING", "INCOMING_NO_LIMIT", title,
              why + " Формата на дневника е отпреди обновяването на програмата. Ако някоя каса още не е обновена, формата ще се изравни сама след обновяването ѝ (поправка оттук би изпратила старата форма на всички каси); ако всички са обновени - задай границата от „Дневници“.",
              j.id(), j.name(), null, false);
        } else {
          out.add("WARNING", "INCOMING_NO_LIMIT", title, why, j.id(), j.name(), null, false,
              new HaccpDtos.JournalCheckFix("FIELD_LIMITS:" + j.id() + ":" + field.key(),
                  "Задай " + limit,
                  "Горната граница на „" + field.label() + "“ в дневника „" + j.name()
                      + "“ ще стане " + celsius(max)
                      + ". Записаните досега стойности не се променят."),
              new FixAction("FIELD_LIMITS", j.id(), field.key(), null, max));
        }
      }
    }
  }

  /** Incoming control for materials, recognised by the journal name. */
  private static boolean materials(JournalResponse j) {
    // A null name is never a materials journal. The BG locale makes lowercasing independent of the
    // default locale.
    return j.name() != null && j.name().toLowerCase(BG).contains("материал");
  }

  /** Frozen reception field: temperatureFrozen key, or the label says it. */
  private static boolean frozen(FoodSafetyDtos.JournalField field) {
    return "temperatureFrozen".equalsIgnoreCase(trim(field.key()))
        || field.label() != null && field.label().toLowerCase(BG).contains("замраз");
  }

  private static void incomingForm(Rows out, List<JournalResponse> active, Profile profile) {
    List<JournalResponse> incoming = active.stream()
        .filter(journal -> journal.kind() == JournalKind.INCOMING_CONTROL).toList();
    if (incoming.isEmpty()) return;
    // Prefer the seeded incoming journal as the target of the fix.
    JournalResponse j = incoming.stream()
        .filter(i -> HaccpJournalPlan.SEEDED_INCOMING.equals(i.id())).findFirst().orElse(incoming.get(0));
    // One incoming journal with an origin or class field suppresses the row for all of them.
    boolean origin = incoming.stream()
        .anyMatch(i -> fields(i).stream()
            .anyMatch(f -> "origin".equalsIgnoreCase(trim(f.key()))
                || labelHas(f, "произход")
                || labelHas(f, "клас")));
    boolean groupsKnown = !profile.foodGroups().isEmpty();
    boolean produce = profile.foodGroups().stream().anyMatch(FRESH_PRODUCE::contains);
    // The row is WARNING when a fresh-produce group is listed and INFO when no groups are known.
    // Known groups without produce get no row.
    if (!origin && (produce || !groupsKnown)) {
      fieldAdd(out, produce ? "WARNING" : "INFO", "INCOMING_NO_ORIGIN", j,
          "В дневника „" + j.name() + "“ няма поле за произхода и класа.",
          "При приемане на пресни плодове и зеленчуци в документите се проверяват класът и произходът им (ПП 09 - входящ контрол); необявени клас и произход ОДБХ отбелязва като несъответствие."
              + (produce ? ""
                  : " Групите храни не са отбелязани - ако обектът не приема пресни плодове и зеленчуци, полето не е нужно."),
          List.of(HaccpJournalPlan.INCOMING_ORIGIN),
          "Добави полето",
          "добави полето от „Дневници“.");
    }
    boolean kind = incoming.stream()
        .anyMatch(i -> fields(i).stream()
            .anyMatch(f -> "kind".equalsIgnoreCase(trim(f.key())) || labelHas(f, "вид на доставката"))
            || materials(i));
    if (!kind) {
      fieldAdd(out, "INFO", "INCOMING_NO_KIND", j,
          "В дневника „" + j.name() + "“ не се отбелязва видът на доставката.",
          "Системата води приемането на спомагателните материали (опаковки, препарати) отделно от храните (Инструкция № 2). Полето „Вид на доставката“ - храни, спомагателни материали или и двете - ги разделя в един дневник.",
          List.of(HaccpJournalPlan.INCOMING_KIND),
          "Добави полето",
          "добави полето от „Дневници“.");
    }
  }

  private static final Set<String> FRESH_PRODUCE = Set.of("10", "10.01", "11", "11.01");
  private static final String PROBE = "Термометър-сонда";
}
