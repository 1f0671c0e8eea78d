package bg.market.sales.haccp;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** The per-location working weeks; rows exist only where a place has its own. */
public interface LocationWorkingWeekRepository extends JpaRepository<LocationWorkingWeek, UUID> {
}
