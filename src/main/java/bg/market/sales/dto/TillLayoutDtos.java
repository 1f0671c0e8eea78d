package bg.market.sales.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.UUID;

/**
 * Wire types for the cashier-till screen layouts: a summary without the
 * document body, the full layout with its document, a save payload and
 * asset metadata.
 */
public final class TillLayoutDtos {

    /**
     * Only a namespace for the nested records, so the private constructor keeps it from being
     * instantiated. Summary and Full share the same metadata and Full adds the document.
     * SaveRequest needs a non-blank name of at most 80 characters, a schemaVersion of at least 1
     * and a non-blank document; baseSha256 may be null.
     */
    private TillLayoutDtos() {}

    /** One layout row without the document body. */
    public record Summary(
            UUID id,
            String name,
            int schemaVersion,
            String sha256,
            int sizeBytes,
            Instant updatedAt,
            String updatedBy,
            boolean deleted) {
    }

    /** Full layout including the document. */
    public record Full(
            UUID id,
            String name,
            int schemaVersion,
            String sha256,
            int sizeBytes,
            Instant updatedAt,
            String updatedBy,
            boolean deleted,
            String document) {
    }

    /**
     * Save payload. {@link #baseSha256()} is optional and names the hash of
     * the version the edit was based on.
     */
    public record SaveRequest(
            @NotBlank @Size(max = 80) String name,
            @Min(1) int schemaVersion,
            @NotBlank String document,
            String baseSha256) {}

    /** Asset metadata. */
    public record Asset(
            UUID id,
            String sha256,
            String mediaType,
            int width,
            int height,
            int sizeBytes,
            Instant createdAt) {}
}
