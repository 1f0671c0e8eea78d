package bg.market.sales.haccp;

import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class HaccpJournalCheck {

    /** Един хладилен уред: дневникът, единицата в него и данните ѝ от плана (може да липсват). */
    record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {
        String purpose() {
            return data == null ? null : data.purpose();
        }

        String label() {
            return JournalForms.unitLabel(unit.name());
        }
    }

    // ---- калибриране на термометрите на оборудването ----
    /** {@code CALIBRATION_DUE}: термометрите не са проверявани през интервала, заложен в плана.
     *  Проверяват се двата източника - стъпка „Хладилно оборудване“ (поле „Проверен на“ на всяка
     *  камера) и стъпка „Друго оборудване“ (поле „Последна проверка“ на реда с термометър-сонда). */
    private static void calibration(Rows out, Profile profile, PlanValues v,
                                    List<Point> points, List<HaccpDtos.EquipmentDto> equipment,
                                    LocalDate today) {
        int months = v.calibrationMonths();
        // A check dated exactly on the cut-off still passes, because isBefore is strict. With 6
        // months, a check made six months ago today is not flagged.
        LocalDate due = today.minusMonths(months);
        Set<String> noDate = new LinkedHashSet<>();
        Set<String> old = new LinkedHashSet<>();
        // имената на сондите - за заглавието, когато проблемният уред е само един
        Set<String> probeNames = new HashSet<>();
        // These flags choose which steps the message names. If any cold unit is flagged, the area
        // is COLD, even when probes are flagged too.
        boolean cold = false, probes = false;
        for (Point p : points) {
            LocalDate checked = p.data() == null ? null : p.data().thermometerChecked();
            String name = "„" + p.label() + "“";
            if (checked == null || checked.isBefore(due)) {
                (checked == null ? noDate : old).add(name);
                cold = true;
            }
        }
        for (HaccpDtos.EquipmentDto e : equipment) {
            if (!"PROBE_THERMOMETER".equals(e.kind())) continue;
            // A nameless probe gets the generic name. Several nameless probes therefore collapse
            // into one entry of the set.
            String name = "„" + (e.name() == null || e.name().isBlank() ? "Термометър-сонда" : e.name().trim()) + "“";
            if (e.lastCheck() == null || e.lastCheck().isBefore(due)) {
                (e.lastCheck() == null ? noDate : old).add(name);
                probeNames.add(name);
                probes = true;
            }
        }
        noDate.removeAll(old);                      // едно и също име - само веднъж, сред старите
        // Undated names come first, then the old ones. upToFour shows only the first four of this
        // order.
        List<String> all = new ArrayList<>(noDate);
        all.addAll(old);
        if (all.isEmpty()) return;
        String period = months == 1 ? "месец" : months + " месеца";
        String often = months == 12 ? "веднъж годишно" : "веднъж на " + period;
        String title;
        // If a cold unit and a probe share a label, they merge into one entry and the probe
        // wording is used.
        if (all.size() == 1 && probeNames.contains(all.get(0))) {
            // един-единствен проблемен уред и той е сонда - нейното име, не общото „термометрите“
            String head = all.get(0).equals("„Термометър-сонда“")
                    ? "Термометър-сондата" : "Термометър-сондата " + all.get(0);
            title = head + " не е проверявана през последните " + period + ".";
        } else if (all.size() == 1) {
            // един уред от хладилното оборудване - в единствено число
            title = "Термометърът на " + all.get(0)
                    + " не е проверен през последните " + period + ".";
        } else {
            title = "Термометрите на " + all.size() + " съоръжения не са проверени през "
                    + "последните " + period + ": " + upToFour(all) + ".";
        }
        String where = (cold ? "стъпка „Хладилно оборудване“ („Проверен на“)" : "")
                + (cold && probes ? " и " : "")
                + (probes ? "стъпка „Друго оборудване“ („Последна проверка“)" : "");
        String message = (profile.plan()
                ? "Планът на обекта предвижда калибриране на термометрите " + often
                        + " (верификация на HACCP плана)."
                : "Термометрите се проверяват (калибрират) " + often + " - така записаните "
                        + "температури са верни.")
                + (noDate.isEmpty() ? "" : " Без дата на проверка: "
                        + upToFour(new ArrayList<>(noDate)) + ".")
                + (old.isEmpty() ? "" : " Проверени преди повече от " + period
                        + ": " + upToFour(new ArrayList<>(old)) + ".")
                + " Датата на проверката се въвежда в " + where + ".";
        // This is a WARNING only when the site has a plan. Without one, the same finding is INFO.
        out.add(profile.plan() ? "WARNING" : "INFO", "CALIBRATION_DUE", title,
                message, null, null, cold ? "COLD" : "EQUIPMENT", false);
    }

    private static String upToFour(List<String> names) {
        // With 6 names, the first four are joined and the two that remain are counted after them.
        return names.size() <= 4 ? String.join(", ", names)
                : String.join(", ", names.subList(0, 4)) + " и още " + (names.size() - 4);
    }

    /**
     * Добавя към записаните полета липсващите от {@code wanted}; съвпадението е по ключ. Когато и
     * двете полета са CHOICE, се добавят само новите избори (без значение на регистъра), а за
     * отклонение се броят онези, които са отклонение в {@code wanted}.
     */
    static Added withAdded(List<FoodSafetyDtos.JournalField> current,
                                   List<FoodSafetyDtos.JournalField> wanted) {
        // A null list counts as empty. The result is built from a copy, so current is never
        // modified.
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>(current == null ? List.of() : current);
        List<String> addedFields = new ArrayList<>();
        List<String> addedChoices = new ArrayList<>();
        for (FoodSafetyDtos.JournalField w : wanted == null ? List.<FoodSafetyDtos.JournalField>of() : wanted) {
            // Keys match after trimming and ignoring case, so " Temp" and "temp" are the same
            // field.
            int at = indexOf(fields, w.key());
            if (at < 0) {
                fields.add(w);
                addedFields.add(w.label());
                continue;
            }
            FoodSafetyDtos.JournalField have = fields.get(at);
            // A key match where either side is not CHOICE keeps the recorded field as it is and
            // drops the wanted one.
            if (have.type() != FoodSafetyDtos.FieldType.CHOICE || w.type() != FoodSafetyDtos.FieldType.CHOICE) continue;
            List<String> choices = new ArrayList<>(have.choices());
            List<String> deviations = new ArrayList<>(have.deviationValues());
            for (String choice : w.choices()) {
                // The comparison ignores case and surrounding spaces. An added choice keeps the
                // spelling from wanted.
                if (choices.stream().noneMatch(c -> c.trim().equalsIgnoreCase(choice.trim()))) {
                    choices.add(choice);
                    addedChoices.add(choice);
                    // Deviation membership is tested exactly on wanted's own list.
                    if (w.deviationValues().contains(choice)) deviations.add(choice);
                }
            }
            // An unchanged size means nothing new was added, so the original field object is kept.
            if (choices.size() != have.choices().size()) {
                fields.set(at, have.withChoices(choices, deviations));
            }
        }
        return new Added(List.copyOf(fields), List.copyOf(addedFields), List.copyOf(addedChoices));
    }

    /** Резултатът на {@link #withAdded} - списъкът полета и това, което е добавено. */
    record Added(List<FoodSafetyDtos.JournalField> fields, List<String> fieldLabels, List<String> choices) {}

    /**
     * Сменя границите на едно поле от дневника, без да пипа нищо друго. {@code null}-аргументът
     * означава „остава настоящата граница“.
     */
    static List<FoodSafetyDtos.JournalField> withLimits(List<FoodSafetyDtos.JournalField> current,
                                                        String key, BigDecimal min, BigDecimal max) {
        List<FoodSafetyDtos.JournalField> fields = new ArrayList<>(current == null ? List.of() : current);
        int at = indexOf(fields, key);
        if (at < 0) {
            // A missing key fails here instead of adding a new field.
            throw new IllegalStateException("Полето вече го няма в дневника - проверката е направена отново.");
        }
        FoodSafetyDtos.JournalField f = fields.get(at);
        judged(f);                                    // границите се сменят само на поле от познат тип
        BigDecimal newMin = min != null ? min : f.min();
        BigDecimal newMax = max != null ? max : f.max();
        // Equal limits are allowed. Example: recorded limits 2 and 6 with a new min of 8 and max
        // null gives 8 > 6, so it is rejected.
        if (newMin != null && newMax != null && newMin.compareTo(newMax) > 0) {
            throw new IllegalStateException("„" + f.label() + "“: долната граница ("
                    + celsius(newMin) + ") е над горната (" + celsius(newMax)
                    + ") - границите се сменят от „Дневници“.");
        }
        fields.set(at, f.withLimits(newMin, newMax));
        return List.copyOf(fields);
    }

    /**
     * Поле от непознат тип (от по-нова версия на програмата) не се променя - пази се, както е.
     */
    static void judged(FoodSafetyDtos.JournalField f) {
        if (f != null && !f.knownType()) {
            throw new IllegalStateException("„" + f.label() + "“ е поле от по-нова версия на програмата - "
                    + "пази се, както е, и се променя на каса с по-новата версия.");
        }
    }

    private static int indexOf(List<FoodSafetyDtos.JournalField> fields, String key) {
        for (int i = 0; i < fields.size(); i++) {
            // Fields without a key never match.
            if (fields.get(i).key() != null && fields.get(i).key().trim().equalsIgnoreCase(trim(key))) return i;
        }
        return -1;
    }

    /**
     * Думата за редакция: „издание“ само при схема ISSUE, иначе „версия“.
     */
    static String editionWord(JsonNode answers) {
        // Null answers or a missing editionScheme fall back to "версия".
        String scheme = answers == null ? "" : answers.path("editionScheme").asText("").trim();
        return "ISSUE".equalsIgnoreCase(scheme) ? "издание" : "версия";
    }
}
