package bg.market.sales.haccp;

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
 * Качен документ към системата за самоконтрол. Съдържанието на файла се пази
 * в самия ред и се репликира заедно с него.
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@Builder @Entity @Table(name = "haccp_documents")
@Replicated("haccp_document")
public class HaccpDocument {

    /**
     * There is no generator, so the id must be set before saving.
     */
    @Id
    private UUID id;

    /**
     * The kind is a free string of up to 40 characters, not an enum.
     */
    @Column(name = "kind", nullable = false, length = 40)
    private String kind;

    /** Свободно заглавие на документа. */
    @Column(name = "title")
    private String title;

    /** Дата, която документът носи. */
    @Column(name = "issued_on")
    private LocalDate issuedOn;

    /** Валиден до. */
    @Column(name = "valid_until")
    private LocalDate validUntil;

    @Column(name = "note", length = 1000)
    private String note;

    /** Оригиналното име на файла. */
    @Column(name = "file_name", nullable = false)
    private String fileName;

    @Column(name = "media_type", nullable = false, length = 100)
    private String mediaType;

    /**
     * Stored with the hash beside the content, so listings can show them without loading the file.
     */
    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    /** SHA-256 на съдържанието. */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    /** Самият файл. */
    @Column(name = "content", nullable = false)
    private byte[] content;

    /**
     * The listing in findMeta sorts by this field, newest first.
     */
    @Column(name = "uploaded_at", nullable = false)
    private Instant uploadedAt;

    /** Кой е качил документа. */
    @Column(name = "uploaded_by")
    private String uploadedBy;
}
