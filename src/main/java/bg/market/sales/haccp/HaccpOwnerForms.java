/*
 * Works out which owner form code a HACCP journal carries, whether a printout shows forms and
 * codes, and whether a journal has the hot-holding batch form or the core-temperature form.
 * Journals are resolved to templates through HaccpJournalPlan.templateOf, and the template key
 * drives the code lookup and both form checks. Printing combines edition approval with the
 * ownerCodes flag in the answers json.
 */
package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class HaccpOwnerForms {
    private HaccpOwnerForms() {}

    /**
     * Keys are template keys or JournalKind names, and code tries the template key first, so a
     * TEMPERATURE template maps to P/PP-10/JOR-1.
     */
    public static final Map<String, String> CODES = codes(
            "CLEANING", "P/PP-02/CHL-1",
            "STAFF_HEALTH", "P/PP-03/JOR-1",
            "WASTE", "P/PP-05/CHL-1",
            "SIGNALS", "P/PP-06/JOR-1",
            "PEST_CONTROL", "P/PP-08/JOR-1",
            "TEMPERATURE", "P/PP-10/JOR-1",
            "CORE_TEMPERATURE", "P/HACCP/JOR-1");

    /**
     * NONE, with both flags false, is what an unapproved edition gets.
     */
    public record Printing(boolean forms, boolean codes) {
        public static final Printing NONE = new Printing(false, false);
    }

    /**
     * What a printout carries: nothing unless the edition is approved; otherwise the forms, and the codes
     * unless the answers json turns them off (see {@link #ownerCodes}).
     */
    public static Printing printing(boolean approvedEdition, String answersJson) {
        if (!approvedEdition) return Printing.NONE;
        return new Printing(true, ownerCodes(answersJson));
    }

    /**
     * Reads the boolean {@code ownerCodes} flag from the answers json. A missing or blank json, a missing
     * or non-boolean flag, or an unreadable json all count as true.
     */
    private static boolean ownerCodes(String answersJson) {
        if (answersJson == null || answersJson.isBlank()) return true;
        try {
            // For example, {"ownerCodes": false} gives false, while {"ownerCodes": "no"} or a
            // top-level array gives true.
            JsonNode root = new ObjectMapper().readTree(answersJson);
            JsonNode codes = root == null || !root.isObject() ? null : root.get("ownerCodes");
            return codes == null || !codes.isBoolean() || codes.asBoolean();
        } catch (Exception e) {
            return true;
        }
    }

    public static String templateKey(UUID journalId) {
        HaccpJournalPlan.Template template = HaccpJournalPlan.templateOf(journalId);
        return template == null ? null : template.key();
    }

    /**
     * A journal with a template never falls back to its kind, so a template key absent from CODES
     * gives null; without a template, a null or CUSTOM kind gives null.
     */
    public static String code(JournalKind kind, UUID journalId) {
        String template = templateKey(journalId);
        if (template != null) return CODES.get(template);
        return kind == null || kind == JournalKind.CUSTOM ? null : CODES.get(kind.name());
    }

    public static boolean batchForm(UUID journalId, List<FoodSafetyDtos.JournalField> fields) {
        HaccpJournalPlan.Template template = HaccpJournalPlan.templateOf(journalId);
        // Only a HOT_HOLDING template whose fields still match its current shape counts as a batch
        // form.
        return template != null
                && "HOT_HOLDING".equals(template.key())
                && HaccpJournalPlan.currentShape(template, fields);
    }

    private static final Set<String> CORE_KEYS = Set.of("item", "method", "temperature", "burnt");

    public static boolean coreForm(UUID journalId, List<FoodSafetyDtos.JournalField> fields) {
        HaccpJournalPlan.Template template = HaccpJournalPlan.templateOf(journalId);
        // Extra fields are allowed, but all four core keys must be present; a null field list
        // gives false.
        if (template == null || !"CORE_TEMPERATURE".equals(template.key()) || fields == null) return false;
        Set<String> keys = new HashSet<>();
        fields.forEach(field -> keys.add(field.key()));
        return keys.containsAll(CORE_KEYS);
    }

    public static Map<String, String> batchLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        // Labels follow the field order of the template built for the COOKING and HOT_DISPLAY
        // facts, and a repeated key keeps its last label.
        HaccpJournalPlan.template("HOT_HOLDING", HaccpJournalPlan.Facts.of(Set.of("COOKING", "HOT_DISPLAY")))
                .fields().forEach(field -> labels.put(field.key(), field.label()));
        return labels;
    }

    private static Map<String, String> codes(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        // Arguments alternate key and value, so the count must be even; the result keeps insertion
        // order and rejects changes.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return Collections.unmodifiableMap(map);
    }
}
