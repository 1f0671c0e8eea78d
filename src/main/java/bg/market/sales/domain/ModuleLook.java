package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A module's look, kept in the database as the document the client serialised.
 *
 * <p>One document per module. This entity never reads {@link #document} — it
 * stores it together with its hash, size and the revisions it derives from.
 */
@Replicated("module_look")
@Entity
@Table(name = "module_looks")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ModuleLook {

    /** Derived from the module name, see {@link #idOf}. */
    @Id
    private UUID id;

    /** The module whose look this is. */
    @Column(name = "module", nullable = false, length = 40)
    private String module;

    /** The version the client wrote {@link #document} against. */
    @Column(name = "schema_version", nullable = false)
    private int schemaVersion;

    /** The look as the client serialised it. Opaque here. */
    @Column(name = "document", nullable = false, columnDefinition = "TEXT")
    private String document;

    /** The SHA-256 of the document, used as its revision. */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    /** Length of the document in bytes. */
    @Column(name = "size_bytes", nullable = false)
    private int sizeBytes;

    /** The revision of the look this one was derived from. */
    @Column(name = "base_sha256", length = 64)
    private String baseSha256;

    /**
     * The revisions this look derives from, comma separated, the parent first;
     * see {@link #seenAfter}.
     */
    @Column(name = "seen_sha256", length = SEEN_MAX * 65)
    private String seenSha256;

    /**
     * This is required. createdBy below may stay null.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;

    /**
     * At most 80 characters, and nullable.
     */
    @Column(name = "updated_on", length = 80)
    private String updatedOn;

    /** The most revisions kept in {@link #seenSha256}. */
    public static final int SEEN_MAX = 32;

    /**
     * Splits a stored trail into its revisions.
     *
     * @param seenSha256 the stored column
     * @return the revisions in stored order, empty when the column is null or blank
     */
    public static List<String> seen(String seenSha256) {
        // A null or blank column gives an empty list, never null.
        if (seenSha256 == null || seenSha256.isBlank()) return List.of();
        // Entries are trimmed and empty ones dropped: "a, ,b" gives [a, b].
        return Arrays.stream(seenSha256.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    /**
     * What a look records on top of the one it was derived from: that look
     * first, the trail it already carried after. null when there was no parent.
     *
     * @param base the parent's revision
     * @param baseSeen the parent's own trail
     * @return the stored value, capped at {@link #SEEN_MAX}
     */
    public static String seenAfter(String base, String baseSeen) {
        // With no parent there is no trail, so a root look stores null.
        if (base == null || base.isBlank()) return null;
        // A set, so a revision already in the parent's trail is not repeated.
        LinkedHashSet<String> all = new LinkedHashSet<>();
        // The parent goes in first so it always leads the trail. Its revision is trimmed and
        // lower-cased.
        all.add(base.trim().toLowerCase(Locale.ROOT));
        all.addAll(seen(baseSeen));
        // Only the first SEEN_MAX entries are kept, so the oldest fall off the end. A parent trail
        // of 32 gives the parent plus its first 31.
        return String.join(",", all.stream().limit(SEEN_MAX).toList());
    }

    /**
     * The stable row id for a module's look, derived from the module name so
     * the same module always maps to the same id.
     */
    public static UUID idOf(String module) {
        // This is a name-based UUID, so the same module always gets the same id. Names are
        // case-sensitive here: "Sales" and "sales" give different ids.
        return UUID.nameUUIDFromBytes(("module-look:" + module).getBytes(StandardCharsets.UTF_8));
    }
}
