package bg.market.sales.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.time.Instant;
import java.util.UUID;

/**
 * DTOs to read and save named variants of a module's look.
 */
public final class ModuleLookVariantDtos {

  /**
   * Only holds nested types and is never instantiated.
   */
  private ModuleLookVariantDtos() {}

  /** Metadata without the document. */
  public record Summary(
    UUID id,
    String module,
    String name,
    int schemaVersion,
    String sha256,
    int sizeBytes,
    Instant createdAt,
    String createdBy,
    Instant updatedAt,
    String updatedBy,
    String updatedOn,
    String baseSha256,
    boolean inUse
  ) {}

  /** Metadata with the document. */
  public record Full(
    UUID id,
    String module,
    String name,
    int schemaVersion,
    String sha256,
    int sizeBytes,
    Instant createdAt,
    String createdBy,
    Instant updatedAt,
    String updatedBy,
    String updatedOn,
    String baseSha256,
    boolean inUse,
    String document
  ) {}

  /** To create a variant. */
  public record CreateRequest(
    @NotBlank @Size(max = 80) String name,
    @Min(1) int schemaVersion,
    @NotBlank String document,
    @Size(max = 80) String till,
    Integer knownSchema
  ) {}

  /** To save an existing variant. */
  public record SaveRequest(
    @Min(1) int schemaVersion,
    @NotBlank String document,
    String baseSha256,
    @Size(max = 80) String till,
    Integer knownSchema
  ) {}

  /**
   * name must not be blank and is limited to 80 characters. till is optional but also limited to
   * 80. Both limits apply only when a validator runs.
   */
  public record RenameRequest(@NotBlank @Size(max = 80) String name, @Size(max = 80) String till) {}

  /**
   * Both fields are optional and baseSha256 may be null. till is capped at 80 characters, like in
   * the other requests.
   */
  public record ActivateRequest(String baseSha256, @Size(max = 80) String till) {}

  /** The activated look and its backup. */
  public record Activated(ModuleLookDtos.Full look, Summary backup) {}
}
