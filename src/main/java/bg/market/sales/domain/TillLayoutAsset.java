/*
 * JPA entity for the till_layout_assets table that holds binary content with its media type, pixel
 * width and height, byte size and creation stamp, tagged @Replicated as "till_layout_asset".
 * Lombok supplies the accessors, both constructors and a builder.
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

@Replicated("till_layout_asset")
@Entity
@Table(name = "till_layout_assets")
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@Builder
public class TillLayoutAsset {

    @Id
    private UUID id;

    /**
     * The unique constraint lets the table hold at most one row per sha256 value, so inserting a
     * row that repeats a stored hash fails at the database.
     */
    @Column(name = "sha256", nullable = false, length = 64, unique = true)
    private String sha256;

    @Column(name = "media_type", nullable = false, length = 50)
    private String mediaType;

    @Column(name = "width", nullable = false)
    private int width;

    @Column(name = "height", nullable = false)
    private int height;

    @Column(name = "size_bytes", nullable = false)
    private int sizeBytes;

    @Column(name = "content", nullable = false)
    private byte[] content;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "created_by")
    private String createdBy;
}
