/*
 * JPA entity holding one saved look variant: the client's document stored as text, with its hash,
 * its byte length and the hash of the revision it started from, plus audit fields for who created
 * it, who changed it last and from which till. Nothing here computes sha256 or sizeBytes or checks
 * the size limit. Whoever changes the document must update the hash and size with it.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named, saved variant of a module's look, kept as the document the client serialised, like
 * {@link ModuleLook}. Several variants may exist per module; removal is kept as the deleted flag.
 */
@Replicated("module_look_variant")
@Entity
@Table(name = "module_look_variants")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ModuleLookVariant {

    /** Assigned by the caller; never generated here. */
    @Id
    private UUID id;

    /** The module whose look this is. */
    @Column(name = "module", nullable = false, length = 40)
    private String module;

    /**
     * This mapping declares no uniqueness for name, either alone or together with module.
     */
    @Column(name = "name", nullable = false, length = 80)
    private String name;

    /** The version the client wrote {@link #document} against. */
    @Column(name = "schema_version", nullable = false)
    private int schemaVersion;

    /** The look as the client serialised it, up to 64 KB. Opaque here. */
    @Column(name = "document", nullable = false, columnDefinition = "TEXT")
    private String document;

    /** The SHA-256 of the document, used as its revision. */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    /** Length of the document in bytes. */
    @Column(name = "size_bytes", nullable = false)
    private int sizeBytes;

    /** The revision this variant was derived from. */
    @Column(name = "base_sha256", length = 64)
    private String baseSha256;

    /**
     * Deleted variants stay as rows with this flag set, so any query that lists variants has to
     * filter on it.
     */
    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    /**
     * Not nullable, and no hook in this class fills it; the same holds for updatedAt, so the
     * caller sets both on the first save and updatedAt on each later change.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * Nullable, unlike the timestamps, so a save with no recorded author is accepted.
     */
    @Column(name = "created_by")
    private String createdBy;

    /**
     * Compared with createdAt, it shows whether the variant has been changed since it was created.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;

    /**
     * The name of the till that saved it last; at most 80 characters, and nullable.
     */
    @Column(name = "updated_on", length = 80)
    private String updatedOn;
}
