package bg.market.sales.haccp;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Plain reads for the room register. */
public interface HaccpRoomRepository extends JpaRepository<HaccpRoom, UUID> {

    /**
     * Rooms that share a sortOrder come back in name order.
     */
    List<HaccpRoom> findAllByOrderBySortOrderAscNameAsc();
}
