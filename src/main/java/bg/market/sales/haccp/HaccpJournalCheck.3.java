package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Review of journal quality: temperature fields without limits, template lower limits,
 * points without a room, cold-equipment data without a point, and a missing freezer point.
 */
final class HaccpJournalCheck {

    /** Highest upper limit a point may have and still count as a freezer. */
    private static final BigDecimal FREEZER = new BigDecimal("-18");

    /**
     * A repair offered with a finding. {@code key} is the field for {@code FIELD_LIMIT};
     * {@code fields} carries any fields the repair adds.
     */
    record FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max,
            List<FoodSafetyDtos.JournalField> fields) {

        FixAction {
            // Null becomes an empty list. The copy keeps later changes to the caller's list out of
            // the record. List.copyOf throws on null elements.
            fields = fields == null ? List.of() : List.copyOf(fields);
        }

        /**
         * Used for repairs that only change limits and add no fields.
         */
        FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
            this(kind, journalId, key, min, max, List.of());
        }
    }

    /** One cold unit of a journal, with its cold-equipment data if any. */
    record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {

        /**
         * Null when the point has no cold-equipment data. frozenPoint then falls back to the
         * unit's upper limit.
         */
        String purpose() {
            return data == null ? null : data.purpose();
        }

        String label() {
            return JournalForms.unitLabel(unit.name());
        }
    }

    /** Checks the lower temperature limits that each journal's template asks for. */
    private static void templateLimits(Rows out, List<JournalResponse> active,
            HaccpJournalPlan.Facts facts, Profile profile, Set<String> equipment) {
        for (JournalResponse j : active) {
            // A template found by the journal's own id marks the journal as the plan's own. Any
            // other journal is checked against its owner's template.
            HaccpJournalPlan.Template t = HaccpJournalPlan.templateOf(j.id());
            boolean own = t != null;
            if (!own) {
                t = HaccpJournalPlan.ownersTemplate(j);
            }
            if (t == null) {
                continue;
            }
            // The template is resolved again by key against the current facts. Null here means it
            // no longer applies to this business.
            t = HaccpJournalPlan.template(t.key(), facts);
            if (t == null || t.oneFieldMin() == null) {
                continue;
            }
            if (notAskedFor(t, own, profile, equipment)) {
                continue;
            }
            Map<FoodSafetyDtos.JournalField, BigDecimal> held = new LinkedHashMap<>();
            if (own) {
                // An own journal in the current layout has at least one limit field or a shape
                // mark. Its limit fields are checked one by one, and the single-field check below
                // is skipped.
                boolean todays = t.limitFields().keySet().stream().anyMatch(k -> has(j, k))
                        || HaccpJournalPlan.anyShapeMark(t, allFields(j));
                if (todays) {
                    boolean needed = t.neededBy(profile.activities(), equipment);
                    for (Map.Entry<String, BigDecimal> limit : t.limitFields().entrySet()) {
                        FoodSafetyDtos.JournalField f = field(j, limit.getKey());
                        if (!has(j, limit.getKey())) {
                            // A missing limit field is reported only when the profile's activities
                            // or equipment need this template. An existing field is always
                            // checked.
                            if (needed) {
                                missingLimitField(out, j, t, limit.getKey(), limit.getValue());
                            }
                        } else if (f != null) {
                            fieldLimit(out, j, t, f, limit.getValue());
                        }
                    }
                    continue;
                }
            }
            if (held.isEmpty()) {
                // Own journals must keep the exact key "temperature". Other journals first look
                // for a NUMBER field keyed "temperature", ignoring case and surrounding spaces,
                // then take any temperature field.
                FoodSafetyDtos.JournalField single = own
                        ? fields(j).stream().filter(f -> "temperature".equals(f.key())).findFirst().orElse(null)
                        : fields(j).stream()
                                .filter(f -> f.type() == FoodSafetyDtos.FieldType.NUMBER && "temperature".equalsIgnoreCase(trim(f.key())))
                                .findFirst()
                                .or(() -> fields(j).stream().filter(HaccpJournalCheck::isTemperature).findFirst())
                                .orElse(null);
                // Journals in the newer temperature layout have no single field, so they are not
                // reported as missing one.
                if (single == null && newerTemperature(j)) {
                    continue;
                }
                if (single == null) {
                    out.add("WARNING", "FIELD_MISSING",
                            "В дневника „" + j.name() + "“ няма поле за температурата.",
                            t.why() + " Полето се добавя " + (own ? "отново " : "")
                                    + "от „Дневници“ - число с долна граница " + celsius(t.oneFieldMin()) + ".",
                            j.id(), j.name(), null, false);
                    continue;
                }
                held.put(single, t.oneFieldMin());
            }
            for (Map.Entry<FoodSafetyDtos.JournalField, BigDecimal> e : held.entrySet()) {
                fieldLimit(out, j, t, e.getKey(), e.getValue());
            }
        }
    }

    /** Flags a field whose lower limit is missing or below {@code min} and offers to raise it. */
    private static void fieldLimit(Rows out, JournalResponse j, HaccpJournalPlan.Template t,
            FoodSafetyDtos.JournalField field, BigDecimal min) {
        // A lower limit at or above the required one passes. With a required 0 °C, a limit of 0 or
        // 2 passes, while -5 or none is flagged.
        if (field.min() != null && field.min().compareTo(min) >= 0) {
            return;
        }
        String limit = celsius(min);
        // A new lower limit above the current upper limit would leave no valid range. With a
        // required 0 °C and an upper limit of -2 °C, the fix text says -2 °C is dropped.
        BigDecimal dropped = maxUnder(field, min);
        out.add("SERIOUS", "FIELD_LIMITS",
                "„" + field.label() + "“ в дневника „" + j.name() + "“ "
                        + (field.min() == null ? "няма долна граница" : "е с долна граница " + celsius(field.min()))
                        + ", а трябва поне " + limit + ".",
                t.why() + " Под границата стойността се отбелязва като отклонение и се записва коригиращо действие.",
                j.id(), j.name(), null, false,
                new HaccpDtos.JournalCheckFix(
                        "FIELD_LIMIT:" + j.id() + ":" + field.key(),
                        "Задай от " + limit,
                        "Долната граница на „" + field.label() + "“ в дневника „" + j.name() + "“ ще стане "
                                + limit + "."
                                + (dropped == null ? "" : " Горната граница (" + celsius(dropped) + ") е под нея и отпада.")
                                + " Записаните досега стойности не се променят."),
                new FixAction(
                        "FIELD_LIMIT", j.id(), field.key(), min, null));
    }

    private static String celsius(BigDecimal value) {
        return JournalForms.formatNumber(value) + " °C";
    }

    /** The field's upper limit when it lies below {@code min}, otherwise null. */
    static BigDecimal maxUnder(FoodSafetyDtos.JournalField field, BigDecimal min) {
        // An upper limit equal to min is not below it and is kept.
        return field.max() != null && min != null && field.max().compareTo(min) < 0
                ? field.max() : null;
    }

    private static void temperatureFields(Rows out, List<JournalResponse> active) {
        for (JournalResponse j : active) {
            if (j.kind() != JournalKind.TEMPERATURE) {
                continue;
            }
            for (FoodSafetyDtos.JournalField field : fields(j)) {
                // Only fields with neither limit are reported. A one-sided limit is left alone.
                if (isTemperature(field) && field.min() == null && field.max() == null) {
                    out.add("WARNING", "FIELD_NO_LIMITS",
                            "Полето „" + field.label() + "“ в дневника „" + j.name() + "“ няма граници.",
                            "Без граници стойност извън допустимото не се отбелязва като отклонение. "
                                    + "Границите се задават от „Дневници“.",
                            j.id(), j.name(), null, false);
                }
            }
        }
    }

    private static void frozenPoint(Rows out, Profile profile, List<Point> points,
            List<JournalResponse> journals, HaccpFoodGroups groups) {
        List<String> frozen = profile.foodGroups().stream().filter(groups::isFrozen).toList();
        if (frozen.isEmpty()) {
            return;
        }
        // A point counts as a freezer if its purpose is FROZEN. With no purpose, it counts if its
        // upper limit is at most -18 °C: -18 counts, -15 does not. Any other set purpose never
        // counts.
        boolean freezer = points.stream().anyMatch(p ->
                "FROZEN".equals(p.purpose())
                        || p.purpose() == null && p.unit().maxValue() != null && p.unit().maxValue().compareTo(FREEZER) <= 0);
        if (freezer) {
            return;
        }
        // False sorts before true, so an active temperature journal is preferred over an inactive
        // one.
        JournalResponse temperature = journals.stream()
                .filter(j -> j.kind() == JournalKind.TEMPERATURE)
                .min(Comparator.comparing(j -> !j.active()))
                .orElse(null);
        out.add("SERIOUS", "FROZEN_POINT_MISSING",
                "Отбелязани са замразени храни, а в дневниците няма точка за замразено.",
                "Групи храни: " + groupLabels(frozen, groups) + ". Фризерът се записва като точка на дневника „Температура“ "
                        + "с граница до -18 °C и предназначение „Замразени храни“ (стъпка „Хладилно оборудване“).",
                temperature == null ? null : temperature.id(),
                temperature == null ? null : temperature.name(),
                "COLD", temperature == null);
    }

    private static void rooms(Rows out, List<Point> points, List<HaccpDtos.RoomDto> rooms) {
        Set<UUID> ids = new HashSet<>();
        rooms.forEach(r -> ids.add(r.id()));
        // A point is loose with no data, no room id, or a room id that is not among the given
        // rooms.
        List<Point> loose = points.stream()
                .filter(p -> p.data() == null || p.data().roomId() == null || !ids.contains(p.data().roomId()))
                .toList();
        if (loose.isEmpty()) {
            return;
        }
        out.add("WARNING", "POINT_NO_ROOM",
                loose.size() == 1
                        ? "„" + loose.get(0).label() + "“ не е в нито едно помещение."
                        : loose.size() + " съоръжения не са в нито едно помещение: " + names(loose) + ".",
                "Описанието на обекта свързва всеки хладилник с помещението му - така инспекторът го намира. "
                        + "Помещението се избира в стъпка „Хладилно оборудване“.",
                null, null, "COLD", false);
    }

    private static void orphans(Rows out, List<JournalResponse> journals, List<HaccpDtos.ColdUnitDto> coldUnits) {
        Set<String> live = new HashSet<>();
        for (JournalResponse j : journals) {
            if (j.kind() != JournalKind.TEMPERATURE || j.units() == null) {
                continue;
            }
            // Keys join journal id and trimmed unit name, so spacing around a name does not break
            // the match. Inactive temperature journals count too.
            j.units().forEach(u -> live.add(j.id() + "|" + trim(u.name())));
        }
        // Cold data whose journal and unit pair no longer exists belongs to a renamed or removed
        // point.
        List<String> lost = coldUnits.stream()
                .filter(c -> !live.contains(c.journalId() + "|" + trim(c.unitName())))
                .map(c -> "„" + JournalForms.unitLabel(c.unitName()) + "“")
                .toList();
        if (lost.isEmpty()) {
            return;
        }
        out.add("WARNING", "COLD_DATA_ORPHAN",
                lost.size() == 1
                        ? lost.get(0) + " вече няма точка в дневника."
                        : lost.size() + " съоръжения вече нямат точка в дневника: " + String.join(", ", lost) + ".",
                "Точката е преименувана или махната в „Дневници“. В стъпка „Хладилно оборудване“ помещението и "
                        + "предназначението ѝ се прехвърлят към новото име или се премахват.",
                null, null, "COLD", false);
    }

}
