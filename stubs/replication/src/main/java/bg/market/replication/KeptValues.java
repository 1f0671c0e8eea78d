// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Comma lists of codes that must survive an edit made by an older version: codes this version does
 * not know are carried over from the stored value instead of being dropped.
 */
public final class KeptValues {

    private KeptValues() {
    }

    /** The entries of a comma list, trimmed, blanks left out; null gives an empty list. */
    public static List<String> split(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) {
            return out;
        }
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(trimmed);
            }
        }
        return out;
    }

    /**
     * The wanted entries, then every stored entry unknown to {@code known} and not already there
     * (compared without case); null when the result is empty.
     */
    public static String codes(String stored, String wanted, Collection<String> known) {
        List<String> out = merge(split(stored), split(wanted), known);
        return out.isEmpty() ? null : String.join(",", out);
    }

    /** The list form of {@link #codes(String, String, Collection)}; never null. */
    public static List<String> codes(List<String> before, List<String> after, Set<String> known) {
        return merge(before, after, known);
    }

    /** The stored entries {@code known} does not hold (compared without case). */
    public static Collection<String> unknown(String csv, Set<String> known) {
        Set<String> knownKeys = keys(known);
        List<String> out = new ArrayList<>();
        for (String entry : split(csv)) {
            if (!knownKeys.contains(key(entry))) {
                out.add(entry);
            }
        }
        return out;
    }

    private static List<String> merge(List<String> before, List<String> after, Collection<String> known) {
        Set<String> knownKeys = keys(known);
        List<String> out = new ArrayList<>();
        Set<String> present = new HashSet<>();
        for (String entry : after == null ? List.<String>of() : after) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            out.add(entry.trim());
            present.add(key(entry));
        }
        for (String entry : before == null ? List.<String>of() : before) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            String k = key(entry);
            if (!knownKeys.contains(k) && present.add(k)) {
                out.add(entry.trim());
            }
        }
        return out;
    }

    private static Set<String> keys(Collection<String> values) {
        Set<String> out = new HashSet<>();
        if (values != null) {
            values.forEach(v -> {
                if (v != null) {
                    out.add(key(v));
                }
            });
        }
        return out;
    }

    private static String key(String value) {
        return value.trim().toUpperCase(Locale.ROOT);
    }
}
