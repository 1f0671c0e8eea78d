/*
 * Validates a saved per-module screen layout held as a Jackson JSON tree. It throws
 * IllegalArgumentException with a user-facing message at the first rule broken and returns nothing
 * on success. module and name normalise the raw module code and layout name. check is the main
 * entry: it matches the tree's schema and module against the request and hands PHONE and LABELS to
 * their own rule classes. For other modules it walks nodes, splits, boxes, per-screen-size
 * overrides, the form grid and the named variant, and most of these features are rejected unless
 * the schema version is at least 2. The class holds no state and keeps its limits as constants.
 */
package bg.market.sales.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Проверки на записания изглед на модул. */
public final class ModuleLookRules {

    /**
     * Highest schema version for modules other than PHONE and LABELS. Each feature gate below
     * rejects a request whose schemaVersion is lower than this value.
     */
    public static final int SUPPORTED_SCHEMA = 2;
    /**
     * Cap on entries in one nodes list; the top-level list and each per-size list are counted
     * separately.
     */
    public static final int MAX_NODES = 2000;
    /**
     * Length cap, in UTF-16 chars, for text, prompt, tip, placeholder and both sides of replace.
     */
    public static final int MAX_TEXT = 200;
    /**
     * Length cap for the t part of a field key; unlike s and a, t may be empty.
     */
    public static final int MAX_SIGNATURE = 60;
    /**
     * Pixel upper bound shared by node w and h, free x and y, form column and row sizes, and image
     * w and h.
     */
    public static final int MAX_SIZE_PX = 4000;
    /**
     * Split positions are fractions, matching the 2 % to 98 % named in the error message; both
     * bounds are inclusive.
     */
    public static final double MIN_SPLIT = 0.02;
    public static final double MAX_SPLIT = 0.98;

    /** Ключът с промените за отделни размери на екрана. */
    public static final String BY_SIZE = "bySize";

    /** Един размер на прозореца е "ШИРИНAxВИСОЧИНА" в точки. */
    public static final Pattern SIZE_KEY = Pattern.compile("\\d{3,4}x\\d{3,4}");

    /**
     * Accepted codes for module(), together with WMS_MODULES; the comparison is exact after
     * trimming and upper-casing.
     */
    public static final List<String> MODULES = List.of(
            "ARTICLES", "OPERATIONS", "REPORTS", "NOTIFICATIONS",
            "FISCAL", "SETTINGS", "CONTROL", "EXPENSES", "AI", "ORDERS",
            "FOOD_SAFETY", "LIBRARIES", "PHONE", "LABELS");

    public static final String WMS_PREFIX = "WMS_";
    public static final List<String> WMS_MODULES = List.of(
            "WMS_HOME", "WMS_AI", "WMS_STORES", "WMS_ARTICLES",
            "WMS_ORDERS", "WMS_RECEIVING", "WMS_SORTING", "WMS_RUNS");

    /**
     * Allowed values of the k part of a field key; those also in NEW_KINDS need schema version 2.
     */
    public static final Set<String> KINDS = Set.of(
            "Label", "Button", "Check", "Field", "Area", "Combo", "Date",
            "Group", "Column", "Tab", "Split", "Sep", "Menu", "Placeholder", "Box",
            "Node", "Table", "List", "Chart", "LookBox");

    /** Видовете, които се допускат само в изглед версия 2. */
    public static final Set<String> NEW_KINDS = Set.of("Node", "Table", "List", "Chart", "LookBox");

    /**
     * Node fields checked by text() for type and length.
     */
    private static final Set<String> TEXTS = Set.of("text", "prompt", "tip", "placeholder");

    public static final String VARIANT = "variant";

    /** Най-голямата дължина на името на изгледа. */
    public static final int MAX_NAME = 80;

    private ModuleLookRules() {}

    /**
     * Trims and upper-cases with the root locale, so " phone " becomes PHONE. Null becomes the
     * empty string, which matches no module and throws. The returned code is the form check
     * expects as its module argument.
     */
    public static String module(String raw) {
        String module = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        if (!MODULES.contains(module) && !WMS_MODULES.contains(module)) {
            throw new IllegalArgumentException(
                    "Няма модул „" + raw + "“, на който да се пази изглед.");
        }
        return module;
    }

    /**
     * Order matters: the tree's schema must first equal the requested version, and only then is
     * that version bounded by the module's maximum. Example: ARTICLES with request 3 and schema 3
     * passes the match, then fails because 3 exceeds 2.
     */
    public static void check(String module, int schemaVersion, JsonNode tree) {
        if (tree == null || !tree.isObject()) {
            throw new IllegalArgumentException("Изгледът на модула не е валиден JSON обект.");
        }
        JsonNode schema = tree.get("schema");
        // isInt rejects 2.0 and "2", so the version must be stored as a JSON integer.
        if (schema == null || !schema.isInt() || schema.asInt() != schemaVersion) {
            throw new IllegalArgumentException("Версията в изгледа на модула не съвпада със заявката ("
                    + schemaVersion + ").");
        }
        boolean phone = "PHONE".equals(module);
        boolean labels = "LABELS".equals(module);
        int supported = phone ? PhoneLookRules.SUPPORTED_SCHEMA
                : labels ? LabelsLookRules.SUPPORTED_SCHEMA : SUPPORTED_SCHEMA;
        // A version of 0 or below is rejected here too, although the message only speaks of a
        // newer program.
        if (schemaVersion < 1 || schemaVersion > supported) {
            throw new IllegalArgumentException("Изгледът на модула е от по-нова версия на програмата - обновете я.");
        }
        JsonNode named = tree.get("module");
        // The tree's module must equal the normalised code exactly, so a lowercase "phone" in the
        // tree fails even when the request says PHONE.
        if (named == null || !named.isTextual() || !module.equals(named.asText())) {
            throw new IllegalArgumentException("Модулът в изгледа не съвпада с адреса (" + module + ").");
        }
        /* Телефонът има собствени правила за изгледа. */
        if (phone) {
            // PHONE and LABELS skip every general check below; only the variant is still checked,
            // after their own rules.
            PhoneLookRules.check(tree);
            variant(tree.get("variant"));
            return;
        }
        /* Етикетите също се проверяват по свои правила. */
        if (labels) {
            LabelsLookRules.check(tree);
            variant(tree.get("variant"));
            return;
        }
        // Sections are checked in this order and the first failure throws, so later sections are
        // reached only when earlier ones pass.
        nodes(tree.get("nodes"), schemaVersion);
        splits(tree.get("splits"));
        boxes(tree.get("boxes"), schemaVersion);
        sizes(tree.get(BY_SIZE), schemaVersion);
        formGrid(tree.get("formGrid"), schemaVersion);
        variant(tree.get("variant"));
    }

    /** Именуваният вариант, ако го има, трябва да има номер и име. */
    private static void variant(JsonNode variant) {
        // A missing or JSON null variant is allowed. Anything else must be an object whose id
        // parses as a UUID and whose name is text of at most MAX_NAME chars; an empty name passes.
        if (variant == null || variant.isNull()) return;
        if (!variant.isObject()
                || variantId(variant) == null
                || !variant.path("name").isTextual()
                || variant.path("name").asText().length() > MAX_NAME) {
            throw new IllegalArgumentException(
                    "„variant“ е името и номерът на именуван изглед.");
        }
    }

    /** Номерът на именувания вариант или null, ако няма такъв. */
    public static UUID variantOf(JsonNode tree) {
        // Returns null both when there is no variant and when its id is missing, not text or not a
        // UUID, so callers cannot tell these cases apart.
        return tree == null ? null : variantId(tree.get("variant"));
    }

    private static UUID variantId(JsonNode variant) {
        // UUID.fromString throws IllegalArgumentException on bad format, and that is turned into
        // null so variant() reports a single message.
        if (variant == null || !variant.isObject() || !variant.path("id").isTextual()) return null;
        try {
            return UUID.fromString(variant.path("id").asText());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Почиства и проверява името на изгледа. */
    public static String name(String raw) {
        // strip removes Unicode whitespace at both ends, and the length limit is counted on the
        // stripped text. Control characters such as tab or newline anywhere inside are rejected.
        String name = raw == null ? "" : raw.strip();
        if (name.isEmpty()) throw new IllegalArgumentException("Изгледът няма име.");
        if (name.length() > MAX_NAME) {
            throw new IllegalArgumentException("Името на изгледа е над " + MAX_NAME + " знака.");
        }
        if (name.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Името на изгледа има непечатаеми знаци.");
        }
        return name;
    }

    /** Полетата за подредба на една промяна. */
    public static final Set<String> LAYOUT_FIELDS =
            Set.of("align", "gap", "pad", "fill", "captions", "cols", "rows",
                    "margin", "grow", "cell", "order");
    /**
     * Bound for gap, pad and margin values; margin may also go down to its negative.
     */
    public static final int MAX_SPACE_PX = 200;
    /**
     * Cap on user-added rows and columns in boxes.
     */
    public static final int MAX_BOXES = 100;
    /**
     * Cap on entries in a node's order list.
     */
    public static final int MAX_ORDER = 200;
    /**
     * Allowed align values for nodes and boxes; HALIGNS and VALIGNS serve form columns and rows
     * instead.
     */
    private static final Set<String> ALIGNS = Set.of("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT",
            "CENTER_LEFT", "CENTER", "CENTER_RIGHT",
            "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT",
            "BASELINE_LEFT", "BASELINE_CENTER", "BASELINE_RIGHT");
    private static final Set<String> HALIGNS = Set.of("LEFT", "CENTER", "RIGHT");
    private static final Set<String> VALIGNS = Set.of("TOP", "CENTER", "BOTTOM", "BASELINE");

    /** Подредбата се допуска само в изглед версия 2. */
    private static void layout(JsonNode node, int schemaVersion) {
        // any is set when at least one layout field is non-null. A node using none of them passes
        // at any version, and a field set to JSON null does not count.
        boolean any = false;
        for (String field : LAYOUT_FIELDS) any |= node.hasNonNull(field);
        if (!any) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Подредбата (подравняване, разстояния, клетки, ред на разделите) е изглед версия 2.");
        }
        JsonNode align = node.get("align");
        // asText("") turns a number or boolean into its text form, which matches no entry and so
        // throws.
        if (align != null && !align.isNull() && !ALIGNS.contains(align.asText(""))) {
            throw new IllegalArgumentException("„align“ не е място за подравняване.");
        }
        space(node.get("gap"), "gap", false);
        sides(node.get("pad"), "pad", false);
        // Margin sides may be negative, pad sides may not.
        sides(node.get("margin"), "margin", true);
        for (String yesNo : List.of("fill", "grow")) {
            JsonNode value = node.get(yesNo);
            if (value != null && !value.isNull() && !value.isBoolean()) {
                throw new IllegalArgumentException("„" + yesNo + "“ е да или не.");
            }
        }
        JsonNode captions = node.get("captions");
        // Only the text "same" is accepted; any other value, including one that is not text,
        // throws.
        if (captions != null && !captions.isNull() && !"same".equals(captions.asText(null))) {
            throw new IllegalArgumentException("„captions“ е само „same“.");
        }
        // Columns are sized by w and aligned by halign, rows by h and valign.
        lines(node.get("cols"), "w", "halign", HALIGNS);
        lines(node.get("rows"), "h", "valign", VALIGNS);
        JsonNode cell = node.get("cell");
        // Rows are capped by MAX_GRID_ROW (500) and columns at 50, the same number as the list cap
        // in lines().
        if (cell != null && !cell.isNull()
                && (!cell.isObject() || !cell.path("r").isIntegralNumber()
                || !cell.path("c").isIntegralNumber() || cell.path("r").asInt() < 0
                || cell.path("c").asInt() < 0 || cell.path("r").asInt() > MAX_GRID_ROW
                || cell.path("c").asInt() > 50)) {
            throw new IllegalArgumentException("Клетката е ред 0-500 и колона 0-50.");
        }
        JsonNode order = node.get("order");
        if (order != null && !order.isNull()) {
            if (!order.isArray() || order.size() > MAX_ORDER) {
                throw new IllegalArgumentException("Подредбата е списък от най-много 200.");
            }
            // Each order entry must itself be a valid field key, checked with the same version
            // gates.
            for (JsonNode one : order) key(one, "order", schemaVersion);
        }
    }

    public static final String GRID = "grid";
    /**
     * Bounds for grid: col 0 to 11, row 0 to 500, and w and pos 1 to 12, all inclusive.
     */
    public static final int MAX_GRID_COL = 11;
    public static final int MAX_GRID_ROW = 500;
    public static final int MAX_GRID_POS = 12;
    public static final String FORM_GRID = "formGrid";

    private static void grid(JsonNode grid, int schemaVersion) {
        // Each number is checked against its own range only, and col plus w is not compared with
        // 12, so col 11 with w 12 passes.
        if (grid == null || grid.isNull()) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Мястото в мрежата на формата е изглед версия 2.");
        }
        if (!grid.isObject()
                || !grid.path("col").isIntegralNumber() || !grid.path("row").isIntegralNumber()
                || !grid.path("w").isIntegralNumber() || !grid.path("pos").isIntegralNumber()
                || grid.path("col").asInt() < 0 || grid.path("col").asInt() > MAX_GRID_COL
                || grid.path("row").asInt() < 0 || grid.path("row").asInt() > MAX_GRID_ROW
                || grid.path("w").asInt() < 1 || grid.path("w").asInt() > MAX_GRID_POS
                || grid.path("pos").asInt() < 1 || grid.path("pos").asInt() > MAX_GRID_POS) {
            throw new IllegalArgumentException("Мястото в мрежата е колона 0-11, ред 0-500, ширина 1-12, позиция 1-12.");
        }
    }

    private static void formGrid(JsonNode formGrid, int schemaVersion) {
        // Only gap inside formGrid is checked; other fields in the object are not looked at.
        if (formGrid == null || formGrid.isNull()) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Мрежата на формата е изглед версия 2.");
        }
        if (!formGrid.isObject()) throw new IllegalArgumentException("„formGrid“ трябва да е обект.");
        space(formGrid.get("gap"), "gap", false);
    }

    private static void free(JsonNode free, int schemaVersion) {
        if (free == null || free.isNull()) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Свободното място е изглед версия 2.");
        }
        // x and y may be fractional. right is optional, but an explicit null right throws, since
        // has() is true for it and a JSON null is not boolean.
        if (!free.isObject()
                || !free.path("x").isNumber() || !free.path("y").isNumber()
                || free.path("x").asDouble() < 0 || free.path("y").asDouble() < 0
                || free.path("x").asDouble() > MAX_SIZE_PX || free.path("y").asDouble() > MAX_SIZE_PX
                || (free.has("right") && !free.get("right").isBoolean())) {
            throw new IllegalArgumentException("Свободното място е x и y от 0 до " + MAX_SIZE_PX + " точки.");
        }
        JsonNode in = free.get("in");
        // in, when present, must be a valid field key.
        if (in != null && !in.isNull()) key(in, "in", schemaVersion);
    }

    /**
     * negative picks the lower bound: -200 when true, 0 when false. Example: a margin side of -10
     * passes, a pad side of -10 throws.
     */
    private static void space(JsonNode value, String field, boolean negative) {
        if (value == null || value.isNull()) return;
        if (!value.isNumber() || value.asDouble() > MAX_SPACE_PX
                || value.asDouble() < (negative ? -MAX_SPACE_PX : 0)) {
            throw new IllegalArgumentException("„" + field + "“ е от "
                    + (negative ? -MAX_SPACE_PX : 0) + " до " + MAX_SPACE_PX + " точки.");
        }
    }

    private static void sides(JsonNode value, String field, boolean negative) {
        if (value == null || value.isNull()) return;
        // Exactly four entries in top, right, bottom, left order; a null entry passes because
        // space() skips nulls.
        if (!value.isArray() || value.size() != 4) {
            throw new IllegalArgumentException("„" + field + "“ е четири числа - горе, дясно, долу, ляво.");
        }
        for (JsonNode side : value) space(side, field, negative);
    }

    private static void lines(JsonNode value, String size, String place, Set<String> places) {
        if (value == null || value.isNull()) return;
        // At most 50 lines, each an object; a given size must be 8 to 4000 px and a given
        // alignment one of places.
        if (!value.isArray() || value.size() > 50) {
            throw new IllegalArgumentException("Колоните и редовете на форма са списък от най-много 50.");
        }
        for (JsonNode line : value) {
            if (!line.isObject()) throw new IllegalArgumentException("Колона или ред на форма не е обект.");
            JsonNode own = line.get(size);
            if (own != null && !own.isNull()
                    && (!own.isNumber() || own.asDouble() < 8 || own.asDouble() > MAX_SIZE_PX)) {
                throw new IllegalArgumentException("Колона или ред на форма е от 8 до " + MAX_SIZE_PX + " точки.");
            }
            JsonNode at = line.get(place);
            if (at != null && !at.isNull() && !places.contains(at.asText(""))) {
                throw new IllegalArgumentException("„" + place + "“ не е място за подравняване.");
            }
        }
    }

    /** Редовете и колоните, които потребителят сам добавя към изгледа. */
    private static void boxes(JsonNode boxes, int schemaVersion) {
        if (boxes == null || boxes.isNull()) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Нов ред или колона на изгледа е изглед версия 2.");
        }
        if (!boxes.isArray() || boxes.size() > MAX_BOXES) {
            throw new IllegalArgumentException("Новите редове и колони са списък от най-много " + MAX_BOXES + ".");
        }
        // ids rejects a repeated box id, since Set.add returns false on a repeat. Ids must be 1 to
        // 20 lowercase letters or digits.
        Set<String> ids = new HashSet<>();
        for (JsonNode box : boxes) {
            String id = box.path("id").asText("");
            // A missing id or a box that is not an object yields an empty id here, which fails the
            // pattern.
            if (!box.isObject() || !id.matches("[a-z0-9]{1,20}") || !ids.add(id)) {
                throw new IllegalArgumentException("Нов ред или колона без валидно име: " + box);
            }
            String kind = box.path("kind").asText("");
            if (!"row".equals(kind) && !"column".equals(kind)) {
                throw new IllegalArgumentException("Новото „" + id + "“ е ред или колона.");
            }
            // into is required, since key() throws on a missing value; after is optional.
            key(box.get("into"), "into", schemaVersion);
            JsonNode after = box.get("after");
            if (after != null && !after.isNull()) key(after, "after", schemaVersion);
            JsonNode align = box.get("align");
            if (align != null && !align.isNull() && !ALIGNS.contains(align.asText(""))) {
                throw new IllegalArgumentException("„align“ на новото „" + id + "“ не е място за подравняване.");
            }
            space(box.get("gap"), "gap", false);
        }
    }

    private static void nodes(JsonNode nodes, int schemaVersion) {
        if (nodes == null || nodes.isNull()) return;
        if (!nodes.isArray()) {
            throw new IllegalArgumentException("„nodes“ трябва да е списък.");
        }
        if (nodes.size() > MAX_NODES) {
            throw new IllegalArgumentException(
                    "Изгледът на модула има " + nodes.size() + " промени - най-много " + MAX_NODES + ".");
        }
        // seen compares keys by JsonNode equality, which for object nodes compares field contents
        // regardless of field order, so two keys with the same s, a, k, t and n count as
        // duplicates. The set is local to this call, so a key may appear both at the top level and
        // in a per-size list.
        Set<JsonNode> seen = new HashSet<>();
        for (JsonNode node : nodes) {
            if (!node.isObject()) {
                throw new IllegalArgumentException("Промяна в изгледа на модула не е обект.");
            }
            JsonNode key = node.get("key");
            // key() validates the key and returns its kind, which node() uses for the
            // kind-specific rules.
            String kind = key(key, "key", schemaVersion);
            if (!seen.add(key)) {
                throw new IllegalArgumentException(
                        "Едно и също поле е променено два пъти: " + key.path("t").asText());
            }
            node(node, kind, schemaVersion);
        }
    }

    private static void node(JsonNode node, String kind, int schemaVersion) {
        for (String field : TEXTS) text(node.get(field), field);
        JsonNode hidden = node.get("hidden");
        if (hidden != null && !hidden.isNull() && !hidden.isBoolean()) {
            throw new IllegalArgumentException("„hidden“ е да или не.");
        }
        // Hiding a Tab is refused only below version 2. hidden is already boolean or JSON null
        // here, and a null reads as false.
        if (hidden != null && hidden.asBoolean() && "Tab".equals(kind) && schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Раздел на модула не се изтрива - само се преименува.");
        }
        layout(node, schemaVersion);
        free(node.get("free"), schemaVersion);
        grid(node.get("grid"), schemaVersion);
        /* Замяна на част от текста: какво и с какво. */
        JsonNode replace = node.get("replace");
        if (replace != null && !replace.isNull()) {
            if (!replace.isObject() || !replace.path("from").isTextual()
                    || replace.path("from").asText().isEmpty()) {
                throw new IllegalArgumentException("„Замени част от текста“ иска какво да се замени.");
            }
            text(replace.get("from"), "replace.from");
            text(replace.get("to"), "replace.to");
        }
        // w and h are range-checked before the kind rules, so an out-of-range w on a Tab reports
        // the range error.
        size(node.get("w"), "w");
        size(node.get("h"), "h");
        image(node.get("img"), schemaVersion);
        // Menu may be sized from version 2 on; Tab, Sep and Split never.
        if (("Tab".equals(kind) || "Sep".equals(kind) || "Split".equals(kind)
                || ("Menu".equals(kind) && schemaVersion < SUPPORTED_SCHEMA))
                && (node.hasNonNull("w") || node.hasNonNull("h"))) {
            throw new IllegalArgumentException("Това не се оразмерява.");
        }
        if ("Column".equals(kind) && node.hasNonNull("h")) {
            throw new IllegalArgumentException("Колона има само ширина.");
        }
        if (("Sep".equals(kind) || "Split".equals(kind) || "Box".equals(kind)
                || "LookBox".equals(kind)) && node.hasNonNull("text")) {
            throw new IllegalArgumentException("Това няма надпис.");
        }
        for (String field : List.of("into", "after")) {
            JsonNode place = node.get(field);
            if (place != null && !place.isNull()) key(place, field, schemaVersion);
        }
        JsonNode count = node.get("count");
        // isIntegralNumber rejects 2.5, canConvertToInt rejects values beyond int range such as
        // 3000000000, and the last test rejects 0 and negatives.
        if (count != null && !count.isNull()
                && (!count.canConvertToInt() || !count.isIntegralNumber() || count.asInt() < 1)) {
            throw new IllegalArgumentException("„count“ е цяло число от 1 нагоре.");
        }
    }

    /** Промените за отделни размери на екрана - по един обект за всеки размер. */
    private static void sizes(JsonNode sizes, int schemaVersion) {
        // && binds tighter than ||, so an empty object returns early even for version 1. An empty
        // array falls through to the type check and throws.
        if (sizes == null || sizes.isNull() || sizes.isEmpty() && sizes.isObject()) return;
        if (!sizes.isObject()) {
            throw new IllegalArgumentException("„" + BY_SIZE + "“ трябва да е обект.");
        }
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Промяна само за един размер на екрана е изглед версия 2.");
        }
        var each = sizes.fields();
        while (each.hasNext()) {
            var size = each.next();
            // Keys are width x height with 3 or 4 digits each and a lowercase x, matched against
            // the whole key: 1280x720 passes, while 80x60 and 1280X720 fail.
            if (!SIZE_KEY.matcher(size.getKey()).matches() || !size.getValue().isObject()) {
                throw new IllegalArgumentException("Невалиден размер на екрана: " + size.getKey());
            }
            // Each size object is checked for its own nodes and splits only; other fields in it
            // are not looked at.
            nodes(size.getValue().get("nodes"), schemaVersion);
            splits(size.getValue().get("splits"));
        }
    }

    private static String key(JsonNode key, String what, int schemaVersion) {
        if (key == null || !key.isObject()) {
            throw new IllegalArgumentException("Липсва ключ на полето („" + what + "“).");
        }
        // s up to 80, a up to 200, k up to 20 and t up to MAX_SIGNATURE chars, all required as
        // text. s and a must be non-empty and k one of KINDS.
        String section = string(key, "s", 80);
        String anchor = string(key, "a", 200);
        String kind = string(key, "k", 20);
        String signature = string(key, "t", MAX_SIGNATURE);
        if (section.isEmpty() || anchor.isEmpty() || !KINDS.contains(kind) || signature == null) {
            throw new IllegalArgumentException("Невалиден ключ на поле: " + key);
        }
        // Kinds added in version 2 are refused in any key of a version 1 tree, including into,
        // after, order and in keys.
        if (schemaVersion < SUPPORTED_SCHEMA && NEW_KINDS.contains(kind)) {
            throw new IllegalArgumentException(
                    "Изгледът назовава таблица, списък, графика или част без име - такъв изглед е версия 2: " + key);
        }
        JsonNode n = key.get("n");
        // n is an optional non-negative int; 1.5, -1 and values past int range throw.
        if (n != null && !n.isNull() && (!n.isIntegralNumber() || !n.canConvertToInt() || n.asInt() < 0)) {
            throw new IllegalArgumentException("Невалиден пореден номер на поле: " + key);
        }
        return kind;
    }

    private static String string(JsonNode key, String field, int max) {
        JsonNode value = key.get(field);
        if (value == null || !value.isTextual()) {
            throw new IllegalArgumentException("Невалиден ключ на поле: " + key);
        }
        // Length counts UTF-16 chars, not code points.
        if (value.asText().length() > max) {
            throw new IllegalArgumentException("Ключът на полето е твърде дълъг: " + key);
        }
        return value.asText();
    }

    private static void text(JsonNode value, String field) {
        if (value == null || value.isNull()) return;
        if (!value.isTextual()) {
            throw new IllegalArgumentException("„" + field + "“ трябва да е текст.");
        }
        if (value.asText().length() > MAX_TEXT) {
            throw new IllegalArgumentException(
                    "Текстът е над " + MAX_TEXT + " знака: " + value.asText().substring(0, 40) + "…");
        }
    }

    public static final Set<String> IMAGE_FITS = Set.of("contain", "cover", "stretch", "center");

    /** Как се показва снимката - само в изглед версия 2. */
    private static void image(JsonNode img, int schemaVersion) {
        // Presence of img alone requires version 2, even if the object holds no fields.
        if (img == null || img.isNull()) return;
        if (schemaVersion < SUPPORTED_SCHEMA) {
            throw new IllegalArgumentException("Как се показва снимката е изглед версия 2.");
        }
        if (!img.isObject()) throw new IllegalArgumentException("„img“ не е обект.");
        for (String side : List.of("w", "h")) {
            JsonNode value = img.get(side);
            if (value != null && !value.isNull()
                    && (!value.isNumber() || value.asDouble() < 8 || value.asDouble() > MAX_SIZE_PX)) {
                throw new IllegalArgumentException("Размерът на снимката е от 8 до " + MAX_SIZE_PX + " точки.");
            }
        }
        JsonNode fit = img.get("fit");
        if (fit != null && !fit.isNull() && !IMAGE_FITS.contains(fit.asText(""))) {
            throw new IllegalArgumentException("„fit“ на снимката е contain, cover, stretch или center.");
        }
        // x, y and opacity run 0 to 100, zoom 100 to 1000 and radius 0 to 500, all bounds
        // inclusive.
        range(img.get("x"), 0, 100, "x");
        range(img.get("y"), 0, 100, "y");
        range(img.get("opacity"), 0, 100, "opacity");
        range(img.get("zoom"), 100, 1000, "zoom");
        range(img.get("radius"), 0, 500, "radius");
    }

    private static void range(JsonNode value, double least, double most, String field) {
        if (value == null || value.isNull()) return;
        if (!value.isNumber() || value.asDouble() < least || value.asDouble() > most) {
            // Math.round prints whole bounds like 100 instead of 100.0.
            throw new IllegalArgumentException("„" + field + "“ на снимката е от "
                    + Math.round(least) + " до " + Math.round(most) + ".");
        }
    }

    private static void size(JsonNode value, String field) {
        if (value == null || value.isNull()) return;
        // Zero is allowed, unlike image and form line sizes, which start at 8.
        if (!value.isNumber() || value.asDouble() < 0 || value.asDouble() > MAX_SIZE_PX) {
            throw new IllegalArgumentException("Размерът („" + field + "“) е от 0 до " + MAX_SIZE_PX + " точки.");
        }
    }

    private static void splits(JsonNode splits) {
        if (splits == null || splits.isNull()) return;
        if (!splits.isObject()) {
            throw new IllegalArgumentException("„splits“ трябва да е обект.");
        }
        Iterator<Map.Entry<String, JsonNode>> fields = splits.fields();
        while (fields.hasNext()) {
            var split = fields.next();
            JsonNode value = split.getValue();
            // Split keys must be 1 to 120 chars; they are not checked against field keys.
            if (split.getKey().isEmpty() || split.getKey().length() > 120 || !value.isObject()) {
                throw new IllegalArgumentException("Невалиден разделител: " + split.getKey());
            }
            JsonNode pos = value.get("pos");
            // pos is required: 0.5 passes, 0.01 and 1 throw.
            if (pos == null || !pos.isNumber() || pos.asDouble() < MIN_SPLIT || pos.asDouble() > MAX_SPLIT) {
                throw new IllegalArgumentException(
                        "Разделителят „" + split.getKey() + "“ е между 2 % и 98 %.");
            }
            JsonNode rev = value.get("rev");
            // rev is required and must be a whole number of zero or more; it is read as a long,
            // not an int.
            if (rev == null || !rev.isIntegralNumber() || rev.asLong() < 0) {
                throw new IllegalArgumentException(
                        "Разделителят „" + split.getKey() + "“ няма валиден „rev“.");
            }
        }
    }
}
