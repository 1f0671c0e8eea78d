/*
 * Spring Data derives the lookup of an approval record by partner, giving an empty Optional when
 * none exists.
 */
package bg.market.sales.haccp;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Plain reads for the supplier register. */
public interface HaccpSupplierRepository extends JpaRepository<HaccpSupplier, UUID> {

    Optional<HaccpSupplier> findByPartnerId(UUID partnerId);
}
