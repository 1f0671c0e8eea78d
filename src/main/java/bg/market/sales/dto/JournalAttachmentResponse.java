/*
 * Describes one file attached to a journal or journal entry: its name, media type, size in bytes
 * and SHA-256, title, validity date and the time and author of the upload.
 */
package bg.market.sales.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record JournalAttachmentResponse(
  UUID id,
  UUID journalId,
  UUID entryId,
  String fileName,
  String mediaType,
  long sizeBytes,
  String sha256,
  String title,
  LocalDate validUntil,
  Instant uploadedAt,
  String uploadedBy
) {}
