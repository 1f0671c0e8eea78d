package bg.market.sales.haccp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Deterministic ids for HACCP rows. Each id is derived from what already identifies the row — a journal
 * by its template key, a person by the employee id, an edition by its number, the profile and the stamp
 * by a fixed name — instead of a random id, so the same logical row gets the same id on every branch.
 *
 * <p>The value is a name-based (v3) UUID over a fixed string: identical for the same input everywhere.
 * Changing a prefix changes every id derived from it.
 */
public final class HaccpIds {

    private HaccpIds() {}

    /** The single profile, under a fixed name. */
    public static final UUID PROFILE = derived("haccp-profile", "CURRENT");

    /** The single system stamp, under a fixed name. */
    public static final UUID STAMP = derived("haccp-system-stamp", "CURRENT");

    /** A plan edition, keyed by its number. */
    public static UUID edition(int edition) {
        return derived("haccp-edition", edition);
    }

    /** A person card, keyed by the employee id. */
    public static UUID person(UUID employeeId) {
        return derived("haccp-person", employeeId);
    }

    /** A room, keyed by its normalized name (see {@link #nameKey}). */
    public static UUID room(String name) {
        return derived("haccp-room", nameKey(name));
    }

    /** A product, keyed by its normalized name (see {@link #nameKey}). */
    public static UUID product(String name) {
        return derived("haccp-product", nameKey(name));
    }

    /** A hazard-grid row, keyed by product, step and hazard. */
    public static UUID hazardRow(String product, String step, String hazard) {
        // These parts are not normalized, unlike room and product, so "Bread" and "bread" give
        // different ids.
        return derived("haccp-hazard-row", product, step, hazard);
    }

    /** A cold unit, keyed by its journal and trimmed name; a null name counts as empty. */
    public static UUID coldUnit(UUID journalId, String unitName) {
        // Trimming lets names that differ only in outer spaces share an id. A null name and ""
        // give the same id.
        return derived("haccp-cold-unit", journalId, unitName == null ? "" : unitName.trim());
    }

    /** One food-group mapping per article group, keyed by the article group id. */
    public static UUID foodGroupMap(UUID articleGroupId) {
        return derived("haccp-food-group-map", articleGroupId);
    }

    /** A supplier row, keyed by the partner id. */
    public static UUID supplier(UUID partnerId) {
        return derived("haccp-supplier", partnerId);
    }

    /** A journal created from a template, keyed by the template key. */
    public static UUID templateJournal(String key) {
        return derived("haccp-journal", key);
    }

    /** A document, keyed by its kind and lower-cased sha256; a null hash counts as empty. */
    public static UUID document(String kind, String sha256) {
        // Lower-casing makes hex hashes of either case match, e.g. "AB12" and "ab12".
        return derived("haccp-document", kind, sha256 == null ? "" : sha256.toLowerCase(Locale.ROOT));
    }

    /** Trimmed, whitespace-collapsed, lower-cased form of a name; null gives an empty string. */
    public static String nameKey(String name) {
        // For example, "  Cold   Room " becomes "cold room". Locale.ROOT keeps lower-casing the
        // same whatever the default locale.
        return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /** A name-based (v3) UUID over the kind tag and the parts, joined with '|'. The kind tag keeps the
     *  ids of different kinds apart. */
    static UUID derived(String kind, Object... parts) {
        StringBuilder name = new StringBuilder(kind);
        for (Object part : parts) {
            // Each part is appended as String.valueOf, so a null part reads "null" and edition 3
            // reads "haccp-edition|3". A '|' inside a part is not escaped, so ("a|b", "c") and
            // ("a", "b|c") give the same id.
            name.append('|').append(part);
        }
        // The name is encoded as UTF-8 explicitly, so non-ASCII names hash the same on any
        // platform charset.
        return UUID.nameUUIDFromBytes(name.toString().getBytes(StandardCharsets.UTF_8));
    }
}
