/*
 * Describes one stored food-safety archive to the client: its date and version, file name and
 * size, SHA-256 and content fingerprint, counts of entries, missed items and deviations, and the
 * reason, time and author of its generation.
 */
package bg.market.sales.dto;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

public record FoodSafetyArchiveResponse(
        UUID id,
        LocalDate archiveDate,
        int version,
        String fileName,
        int sizeBytes,
        String pdfSha256,
        String contentFingerprint,
        int entriesCount,
        int missedCount,
        int deviationsCount,
        String reason,
        Instant generatedAt,
        String generatedBy
) {
}
