/*
 * Lists food-safety archive summaries through a constructor projection, so rows become response
 * objects without loading archive entities.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.FoodSafetyArchive;
import bg.market.sales.dto.FoodSafetyArchiveResponse;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FoodSafetyArchiveRepository extends JpaRepository<FoodSafetyArchive, UUID> {

    /**
     * Metadata-only projection of an archive.
     */
    String SUMMARY = "select new bg.market.sales.dto.FoodSafetyArchiveResponse(a.id, a.archiveDate, a.version, a.fileName, a.sizeBytes, a.pdfSha256, a.contentFingerprint, a.entriesCount, a.missedCount, a.deviationsCount, a.reason, a.generatedAt, a.generatedBy) from FoodSafetyArchive a";

    /**
     * Both dates are inclusive; within a date the highest version comes first, so the first row
     * for each day is its latest version.
     */
    @Query(SUMMARY + " where a.archiveDate between :from and :to order by a.archiveDate desc, a.version desc")
    List<FoodSafetyArchiveResponse> findSummaries(@Param("from") LocalDate from, @Param("to") LocalDate to);

    /**
     * Every version of one day, highest first; empty when the day has no archive.
     */
    @Query(SUMMARY + " where a.archiveDate = :date order by a.version desc")
    List<FoodSafetyArchiveResponse> findSummariesOf(@Param("date") LocalDate date);
}
