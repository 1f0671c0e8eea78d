package bg.market.sales.haccp;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Only the inherited CRUD operations, keyed by the map row's UUID.
 */
public interface HaccpFoodGroupMapRepository extends JpaRepository<HaccpFoodGroupMap, UUID> {

}
