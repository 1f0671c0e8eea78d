package bg.market.sales.repository;

import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * statusOf reads the raw column through a native query, bypassing any entity already loaded in the
 * persistence context. It returns null when the shift does not exist.
 */
public interface ShiftRepository extends JpaRepository<Shift, UUID> {

    /**
     * Take the database row lock on a shift for the duration of a bill
     * creation. Must run inside a transaction. Returns the id cast to text,
     * which doubles as the existence check.
     */
    @Query(value = "select cast(id as varchar) from shifts where id = :id for update",
            nativeQuery = true)
    java.util.List<String> lockForNewBill(@Param("id") UUID id);

    /** The shift's status as stored in the table. */
    @Query(value = "select status from shifts where id = :id", nativeQuery = true)
    String statusOf(@Param("id") UUID id);

    /**
     * Spring Data throws when more than one row matches, so this relies on a register holding at
     * most one shift per status.
     */
    Optional<Shift> findByRegisterIdAndStatus(UUID registerId, ShiftStatus status);

    /**
     * The most recently closed shift of the register in that status.
     */
    Optional<Shift> findFirstByRegisterIdAndStatusOrderByClosedAtDesc(UUID registerId, ShiftStatus status);

    List<Shift> findByStatus(ShiftStatus status);

    /** Shifts opened inside [from, to), in opening order. */
    List<Shift> findByOpenedAtGreaterThanEqualAndOpenedAtLessThanOrderByOpenedAtAsc(Instant from, Instant to);

    /** Shifts of a register opened at or after the given instant. */
    List<Shift> findByRegisterIdAndOpenedAtGreaterThanEqual(UUID registerId, Instant openedAt);

    /** Whether any shift has the given status. */
    boolean existsByStatus(ShiftStatus status);
}
