package bg.market.sales.haccp;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

/** Метаданни БЕЗ съдържанието - достатъчни за списъка, без да се зарежда файлът. */
public record HaccpDocumentMeta(UUID id, String kind, String title, String fileName,
                                String mediaType, long sizeBytes, LocalDate issuedOn,
                                LocalDate validUntil, String note, Instant uploadedAt,
                                String uploadedBy, String sha256) {}
