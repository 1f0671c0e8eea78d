/*
 * JPA entity for the till_layouts table that holds a named layout document stored as TEXT, with
 * its schema version, a hash, a byte size, a deleted flag and created/updated stamps. @Replicated
 * tags it with the key "till_layout". Lombok generates the accessors, both constructors and the
 * builder, so JPA can create an empty instance and code can build a full one.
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

@Replicated("till_layout")
@Entity
@Table(name = "till_layouts")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class TillLayout {

    @Id
    private UUID id;

    @Column(name = "name", nullable = false, length = 80)
    private String name;

    @Column(name = "schema_version", nullable = false)
    private int schemaVersion;

    @Column(name = "document", nullable = false, columnDefinition = "TEXT")
    private String document;

    /**
     * Length 64 fits a SHA-256 digest written as hex.
     */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    @Column(name = "size_bytes", nullable = false)
    private int sizeBytes;

    @Column(name = "deleted", nullable = false)
    private boolean deleted;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;
}
