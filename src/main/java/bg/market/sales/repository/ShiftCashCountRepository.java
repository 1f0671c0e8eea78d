/*
 * Stores shift cash counts through Spring Data JPA, keyed by UUID.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.ShiftCashCount;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ShiftCashCountRepository extends JpaRepository<ShiftCashCount, UUID> {

    /**
     * Query derived from its name: one shift's counts, earliest countedAt first.
     */
    List<ShiftCashCount> findByShiftIdOrderByCountedAtAsc(UUID shiftId);
}
