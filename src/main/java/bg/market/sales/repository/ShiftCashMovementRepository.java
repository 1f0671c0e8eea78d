package bg.market.sales.repository;

import bg.market.sales.domain.ShiftCashMovement;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * kind is compared as plain text, so it must match the stored value exactly. A shift with no
 * movements of that kind sums to zero, not null.
 */
public interface ShiftCashMovementRepository extends JpaRepository<ShiftCashMovement, UUID> {

    /** The movement recorded for the given source. */
    Optional<ShiftCashMovement> findBySourceId(UUID sourceId);

    /** Sum of a shift's movements of the given kind. */
    @Query(
            "select coalesce(sum(m.amount), 0) from ShiftCashMovement m "
                    + "where m.shiftId = :shiftId and m.kind = :kind")
    BigDecimal sumByShiftAndKind(
            @Param("shiftId") UUID shiftId, @Param("kind") String kind);
}
