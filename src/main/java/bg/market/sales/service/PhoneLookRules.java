/*
 * Validates the free-form JSON content of a phone appearance setting field by field, throwing
 * IllegalArgumentException with a user-facing message at the first implausible value. The single
 * entry point check walks the known fields in a fixed order and judges each one only when it is
 * present. Absent keys and explicit JSON nulls pass, and keys it does not read are ignored. The
 * helpers present, text and ids carry the repeated null, length, control-character and
 * identifier-list rules, and the precompiled patterns and PNG signature are read-only statics.
 */
package bg.market.sales.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Sanity checks for the content of the "Phone appearance" module. The content is free JSON, so it is
 * checked field by field for plausible values only: colors are {@code #RRGGBB} hexes, the text scale
 * is a bounded number, labels are short texts, the logo is a small PNG.
 */
public final class PhoneLookRules {

    /** The module this content belongs to. */
    public static final String MODULE = "PHONE";
    /** The content schema version understood here. */
    public static final int SUPPORTED_SCHEMA = 1;

    /** The allowed text scale range. */
    public static final double MIN_SCALE = 0.85, MAX_SCALE = 1.4;
    /** Limits for the title, the tab labels and the logo. */
    public static final int MAX_TITLE = 60, MAX_TAB_TITLE = 24, MAX_LOGO_BYTES = 32 * 1024;

    /** The allowed density values. */
    public static final Set<String> DENSITIES = Set.of("COMPACT", "NORMAL", "ROOMY");

    /**
     * Whole-string match of # followed by exactly six hex digits in either case: #1a2B3c passes,
     * while #FFF and 1A2B3C fail.
     */
    private static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");
    /**
     * Color names need a leading ASCII letter and up to 31 more letters, digits or underscores, so
     * they are 1 to 32 characters long; lower case is allowed here, unlike ID.
     */
    private static final Pattern KEY = Pattern.compile("^[A-Za-z][A-Za-z0-9_]{0,31}$");
    /** A section id or a feature id. */
    private static final Pattern ID = Pattern.compile("^[A-Z][A-Z0-9_]{0,31}$");
    /** The eight-byte PNG signature. */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

    /**
     * No instances; every member is static.
     */
    private PhoneLookRules() {}

    /** Throws {@link IllegalArgumentException} when a present field has an implausible value. */
    static void check(JsonNode source) {

        JsonNode colors = source.get("colors");
        if (present(colors)) {
            // The object may hold at most 64 names, and an array or a text in this place fails
            // before any entry is examined.
            if (!colors.isObject() || colors.size() > 64) {
                throw new IllegalArgumentException("Цветовете са до 64 двойки „име“: „#RRGGBB“.");
            }
            var entries = colors.fields();
            while (entries.hasNext()) {
                var color = entries.next();
                // Each entry needs a valid name and a text value matching HEX; a number value such
                // as 123456 fails on isTextual.
                if (!KEY.matcher(color.getKey()).matches()
                        || !color.getValue().isTextual()
                        || !HEX.matcher(color.getValue().asText()).matches()) {
                    throw new IllegalArgumentException("Цветът „" + color.getKey() + "“ е във вида #RRGGBB.");
                }
            }
        }

        JsonNode scale = source.get("textScale");
        // isNumber rejects numeric strings such as "1.0"; the bounds are inclusive, so 0.85 and
        // 1.4 pass while 1.41 fails.
        if (present(scale) && (!scale.isNumber() || scale.asDouble() < MIN_SCALE || scale.asDouble() > MAX_SCALE)) {
            throw new IllegalArgumentException("Размерът на текста е от 0.85 до 1.4.");
        }

        JsonNode bold = source.get("boldAmounts");
        if (present(bold) && !bold.isBoolean()) {
            throw new IllegalArgumentException("„boldAmounts“ е да или не.");
        }

        JsonNode density = source.get("density");
        // Membership is exact and case-sensitive: "NORMAL" passes, "normal" fails.
        if (present(density) && (!density.isTextual() || !DENSITIES.contains(density.asText()))) {
            throw new IllegalArgumentException("Плътността е COMPACT, NORMAL или ROOMY.");
        }

        text(source.get("preset"), "Темата", 32);
        text(source.get("title"), "Заглавието", MAX_TITLE);

        /* The sections are {"tab": id, "title", "hidden"} objects, each id at most once. */
        JsonNode tabs = source.get("tabs");
        if (present(tabs)) {
            // At most 16 sections; a repeated id is caught because seen.add returns false for an
            // id already added, so a second object with tab HOME fails.
            if (!tabs.isArray() || tabs.size() > 16) {
                throw new IllegalArgumentException("Разделите са списък от най-много 16.");
            }
            Set<String> seen = new HashSet<>();
            for (JsonNode t : tabs) {
                JsonNode id = t.get("tab");
                // The object check comes first, so a non-object element fails at once; the id must
                // be text matching ID, which means an upper-case start and 1 to 32 characters.
                if (!t.isObject() || id == null || !id.isTextual()
                        || !ID.matcher(id.asText()).matches() || !seen.add(id.asText())) {
                    throw new IllegalArgumentException(
                            "Всеки раздел е {\"tab\": име, \"title\", \"hidden\"} и се среща веднъж.");
                }
                // title and hidden are optional per section; title follows the same length and
                // control-character rule as the top-level texts.
                text(t.get("title"), "Името на раздела", MAX_TAB_TITLE);
                JsonNode hidden = t.get("hidden");
                if (present(hidden) && !hidden.isBoolean()) {
                    throw new IllegalArgumentException("„hidden“ на раздела е да или не.");
                }
            }
        }

        JsonNode features = source.get("features");
        if (present(features)) {
            // Up to 32 features, each keyed by a unique id under the same ID pattern; the sections
            // and the features use separate seen sets, so a feature may share an id with a
            // section.
            if (!features.isArray() || features.size() > 32) {
                throw new IllegalArgumentException("Функциите са списък от най-много 32.");
            }
            Set<String> seen = new HashSet<>();
            for (JsonNode f : features) {
                JsonNode id = f.get("id");
                if (!f.isObject() || id == null || !id.isTextual()
                        || !ID.matcher(id.asText()).matches() || !seen.add(id.asText())) {
                    throw new IllegalArgumentException(
                            "Всяка функция е {\"id\": име, \"title\", \"tab\", \"menu\", \"dashboard\"} и се среща веднъж.");
                }
                text(f.get("title"), "Името на функцията", MAX_TAB_TITLE);
                // Each of the three flags must be a JSON boolean when present; the string "true"
                // fails.
                for (String flag : new String[]{"tab", "menu", "dashboard"}) {
                    JsonNode on = f.get(flag);
                    if (present(on) && !on.isBoolean()) {
                        throw new IllegalArgumentException("„" + flag + "“ на функцията е да или не.");
                    }
                }
            }
        }

        text(source.get("featuresTabs"), "Отпечатъкът на разделите", 1000);
        // dashboard is a bare array of id strings rather than objects, so it is checked by ids.
        ids(source.get("dashboard"), "Картите на таблото");

        JsonNode logo = source.get("logo");
        if (present(logo)) {
            byte[] bytes = null;
            try {
                // Only text is decoded, with the basic Base64 alphabet; a non-text logo or
                // undecodable text leaves bytes null, and both end in the same PNG error below.
                if (logo.isTextual()) bytes = Base64.getDecoder().decode(logo.asText());
            } catch (IllegalArgumentException invalid) {
                // not a picture - judged below
            }
            // The first eight decoded bytes must equal the signature; an array shorter than eight
            // bytes fails on its length.
            if (bytes == null || bytes.length < PNG.length
                    || !Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG)) {
                throw new IllegalArgumentException("Логото е PNG картинка.");
            }
            // Size is measured on the decoded bytes and after the format check, so an oversized
            // non-PNG reports the format error; the message uses integer division, so 40000 bytes
            // shows as 39 KB.
            if (bytes.length > MAX_LOGO_BYTES) {
                throw new IllegalArgumentException("Логото е " + bytes.length / 1024 + " KB - най-много 32 KB.");
            }
        }
    }

    private static boolean present(JsonNode node) {
        // get returns null for a missing key and a NullNode for an explicit JSON null; both count
        // as absent.
        return node != null && !node.isNull();
    }

    private static void text(JsonNode node, String what, int max) {
        // Length counts UTF-16 units of the text, and any ISO control character such as a newline
        // or tab rejects it; an absent node passes.
        if (present(node) && (!node.isTextual() || node.asText().length() > max
                || node.asText().chars().anyMatch(Character::isISOControl))) {
            throw new IllegalArgumentException(what + " е текст до " + max + " знака, без непечатаеми знаци.");
        }
    }

    /** A short list of unique identifiers. */
    private static void ids(JsonNode node, String what) {
        if (!present(node)) return;
        if (!node.isArray() || node.size() > 32) {
            throw new IllegalArgumentException(what + " са списък от най-много 32.");
        }
        Set<String> seen = new HashSet<>();
        for (JsonNode id : node) {
            // Each element must be text matching ID and may appear once; a number or object
            // element fails.
            if (!id.isTextual() || !ID.matcher(id.asText()).matches() || !seen.add(id.asText())) {
                throw new IllegalArgumentException(what + " са имена, всяко по веднъж.");
            }
        }
    }
}
