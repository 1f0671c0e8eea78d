/*
 * JPA entity for one stored file and its metadata. It is linked many-to-one to its journal and,
 * optionally, to an entry, and its bytes sit in the same row. Both links are lazy, so reaching
 * journal or entry outside an open persistence session may fail. Size, media type and hash are
 * stored alongside the bytes, so the file can be listed, and its bytes checked against the hash,
 * without the content. Neither link cascades, so the journal and any entry must already be
 * persisted when the attachment is saved.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
 * A file (PDF, JPEG or PNG) attached to a {@link Journal}, or to one of its entries. The
 * content is kept in the row; on another till the row may arrive before its bytes, so the
 * content may be null until then.
 */
@Replicated("journal_attachment")
@Entity
@Table(name = "journal_attachments")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalAttachment {

    /**
     * Derived by the caller from journal, entry and content hash; never generated here.
     */
    @Id
    private UUID id;

    /**
     * optional = false and nullable = false together require a journal on every attachment,
     * including files that belong to an entry.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "journal_id", nullable = false)
    private Journal journal;

    /** The entry the file belongs to; null for a file of the journal itself. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "entry_id")
    private JournalEntry entry;

    @Column(name = "file_name", nullable = false, length = 255)
    private String fileName;

    @Column(name = "media_type", nullable = false, length = 100)
    private String mediaType;

    /**
     * Stored apart from content, so the size is known while content is still null.
     */
    @Column(name = "size_bytes", nullable = false)
    private long sizeBytes;

    /** SHA-256 of the content, lower-case hex. */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    /** The file itself; null while it has not arrived on this till. */
    @Column(name = "content")
    private byte[] content;

    @Column(name = "title", length = 255)
    private String title;

    @Column(name = "valid_until")
    private LocalDate validUntil;

    /**
     * Not nullable, and no lifecycle hook in this class fills it, so the caller sets it before
     * saving.
     */
    @Column(name = "uploaded_at", nullable = false)
    private Instant uploadedAt;

    @Column(name = "uploaded_by")
    private String uploadedBy;
}
