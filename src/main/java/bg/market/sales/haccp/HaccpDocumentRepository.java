/*
 * Stores uploaded documents and lists them through a query that builds metadata records straight
 * from columns, leaving out the file content.
 */
package bg.market.sales.haccp;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface HaccpDocumentRepository extends JpaRepository<HaccpDocument, UUID> {

    /**
     * Newest uploads come first; rows with equal uploadedAt have no fixed order.
     */
    @Query("""
            select new bg.market.sales.haccp.HaccpDocumentMeta(
                d.id, d.kind, d.title, d.fileName, d.mediaType, d.sizeBytes,
                d.issuedOn, d.validUntil, d.note, d.uploadedAt, d.uploadedBy, d.sha256)
            from HaccpDocument d order by d.uploadedAt desc""")
    List<HaccpDocumentMeta> findMeta();
}
