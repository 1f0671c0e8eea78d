/*
 * Spring Data repository giving standard CRUD access to cold units keyed by UUID.
 */
package bg.market.sales.haccp;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HaccpColdUnitRepository extends JpaRepository<HaccpColdUnit, UUID> {
}
