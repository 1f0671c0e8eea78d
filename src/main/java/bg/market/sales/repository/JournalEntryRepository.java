package bg.market.sales.repository;

import bg.market.sales.domain.JournalEntry;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The entity graphs load journal and values together with the entries, so reading them needs no
 * extra query per entry.
 */
public interface JournalEntryRepository extends JpaRepository<JournalEntry, UUID> {

    /**
     * Despite its name, today can be any date. More than one matching entry raises an error
     * instead of one being picked.
     */
    Optional<JournalEntry> findByJournalIdAndScheduledTimeAndEntryDate(
            UUID journalId, LocalTime scheduledTime, LocalDate today);

    /** Entries of one day, oldest completion first. */
    @EntityGraph(attributePaths = {"journal", "values"})
    List<JournalEntry> findByEntryDateOrderByCompletedAtAsc(LocalDate date);

    /** Range report: dayFrom .. dayTo INCLUSIVE, newest first. */
    @EntityGraph(attributePaths = {"journal", "values"})
    List<JournalEntry> findByJournalIdAndEntryDateBetweenOrderByEntryDateDescCompletedAtDesc(
            UUID journalId, LocalDate from, LocalDate to);

    /**
     * Both dates are inclusive and no order is given, so the result order is not defined. Listed
     * journals without entries simply contribute nothing.
     */
    @EntityGraph(attributePaths = {"journal", "values"})
    List<JournalEntry> findByJournalIdInAndEntryDateBetween(
            Collection<UUID> journalIds, LocalDate from, LocalDate to);

    /** ALL entries in a date range, newest first. */
    @EntityGraph(attributePaths = {"journal", "values"})
    List<JournalEntry> findByEntryDateBetweenOrderByEntryDateDescCompletedAtDesc(
            LocalDate from, LocalDate to);

    /** All pending entries, oldest first. */
    @EntityGraph(attributePaths = {"journal", "values"})
    List<JournalEntry> findByPendingTrueOrderByCompletedAtAsc();

    /**
     * The entry recorded for a given source (kind and id), if any.
     */
    @EntityGraph(attributePaths = {"journal", "values"})
    Optional<JournalEntry> findBySourceKindAndSourceId(String sourceKind, UUID sourceId);

    /**
     * Every day in a range that has at least one entry, as one flat DISTINCT query.
     */
    @Query("select distinct e.entryDate from JournalEntry e where e.entryDate between :from and :to")
    List<LocalDate> findEntryDatesBetween(@Param("from") LocalDate from, @Param("to") LocalDate to);

    /**
     * The non-null values of one unit in a journal since a given day, newest first.
     */
    @Query("""
            select v.value from JournalEntryValue v join v.entry e
             where e.journal.id = :journalId and v.unitName = :key
               and e.entryDate >= :since and v.value is not null
             order by e.completedAt desc
            """)
    List<String> findRecentValues(@Param("journalId") UUID journalId, @Param("key") String key,
            @Param("since") LocalDate since);

}
