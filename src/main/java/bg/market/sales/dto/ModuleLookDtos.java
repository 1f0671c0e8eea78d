package bg.market.sales.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.List;

/**
 * DTOs to read and save the look of a module. {@code document} is the look as sent by the client.
 */
public final class ModuleLookDtos {

  /**
   * Only holds nested types and is never instantiated.
   */
  private ModuleLookDtos() {}

  /** Metadata, without the document. */
  public record Summary(
    String module,
    int schemaVersion,
    String sha256,
    int sizeBytes,
    Instant updatedAt,
    String updatedBy,
    String updatedOn,
    String baseSha256,
    java.util.List<String> seenSha256
  ) {}

  /** Metadata with the document. */
  public record Full(
    String module,
    int schemaVersion,
    String sha256,
    int sizeBytes,
    Instant updatedAt,
    String updatedBy,
    String updatedOn,
    String baseSha256,
    java.util.List<String> seenSha256,
    String document
  ) {}

  /**
   * To save a look.
   */
  public record SaveRequest(
    @Min(1) int schemaVersion,
    @NotBlank String document,
    String baseSha256,
    @Size(max = 80) String till,
    Integer knownSchema
  ) {

    /** Without {@code knownSchema}. */
  public SaveRequest(int schemaVersion, String document, String baseSha256, String till) {
    // Leaves knownSchema null. Constraints apply only when a validator runs: schemaVersion at
    // least 1, document not blank, till at most 80 characters.
    this(schemaVersion, document, baseSha256, till, null);
  }
}
}
