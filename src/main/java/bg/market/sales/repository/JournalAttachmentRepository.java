/*
 * Reads attachment metadata as response objects built by a constructor projection, selected by
 * journal or by entry.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.JournalAttachment;
import bg.market.sales.dto.JournalAttachmentResponse;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * META inner-joins the journal but left-joins the entry, so an attachment with no entry still
 * appears, with a null entry id.
 */
public interface JournalAttachmentRepository extends JpaRepository<JournalAttachment, UUID> {

    /**
     * Metadata-only projection of an attachment.
     */
    String META = "select new bg.market.sales.dto.JournalAttachmentResponse(a.id, j.id, e.id, a.fileName, a.mediaType, a.sizeBytes, a.sha256, a.title, a.validUntil, a.uploadedAt, a.uploadedBy) from JournalAttachment a join a.journal j left join a.entry e";

    /**
     * Includes every attachment of the journal, whether or not tied to an entry, newest upload
     * first.
     */
    @Query(META + " where j.id = :journalId order by a.uploadedAt desc")
    List<JournalAttachmentResponse> findMetaByJournalId(@Param("journalId") UUID journalId);

    /**
     * Attachments of the given entries, oldest first.
     */
    @Query(META + " where e.id in :entryIds order by a.uploadedAt asc")
    List<JournalAttachmentResponse> findMetaByEntryIds(@Param("entryIds") Collection<UUID> entryIds);

}
