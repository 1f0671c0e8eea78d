package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Дневен архив на HACCP PDF, заедно с неговия SHA-256 отпечатък.
 * Един ден може да има няколко версии, всяка като отделен запис.
 */
@Replicated("food_safety_archive")
@Entity
@Table(name = "food_safety_archives")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FoodSafetyArchive {

    /**
     * There is no generated value here, unlike other entities. The caller must assign the UUID
     * before persisting, or the save fails for lack of an id.
     */
    @Id
    private UUID id;

    /** Денят, за който е архивът. */
    @Column(name = "archive_date", nullable = false)
    private LocalDate archiveDate;

    /** Номер на версията за същия {@code archiveDate}. */
    @Column(name = "version", nullable = false)
    private int version;

    @Column(name = "file_name", nullable = false)
    private String fileName;

    /** Байтовете на HACCP PDF-а. */
    @Column(name = "pdf", nullable = false)
    private byte[] pdf;

    /** Hex-кодиран SHA-256 на {@link #pdf}. */
    @Column(name = "pdf_sha256", nullable = false, length = 64)
    private String pdfSha256;

    /**
     * Held as an int, so the size recorded here cannot exceed Integer.MAX_VALUE bytes.
     */
    @Column(name = "size_bytes", nullable = false)
    private int sizeBytes;

    /** SHA-256 отпечатък на съдържанието, фиксиран заедно с тези байтове. */
    @Column(name = "content_fingerprint", nullable = false, length = 64)
    private String contentFingerprint;

    @Column(name = "entries_count", nullable = false)
    private int entriesCount;

    @Column(name = "missed_count", nullable = false)
    private int missedCount;

    @Column(name = "deviations_count", nullable = false)
    private int deviationsCount;

    /** Причина за генерирането на тази версия. */
    @Column(name = "reason", nullable = false, length = 20)
    private String reason;

    /**
     * Not nullable and given no default in this class, so whoever builds a version must set it.
     */
    @Column(name = "generated_at", nullable = false)
    private Instant generatedAt;

    @Column(name = "generated_by")
    private String generatedBy;
}
