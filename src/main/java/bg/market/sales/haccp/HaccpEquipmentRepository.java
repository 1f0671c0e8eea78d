package bg.market.sales.haccp;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data repository for equipment units.
 */
public interface HaccpEquipmentRepository extends JpaRepository<HaccpEquipment, UUID> {

    /**
     * Rows with equal sortOrder fall back to alphabetical order by name.
     */
    List<HaccpEquipment> findAllByOrderBySortOrderAscNameAsc();

}
