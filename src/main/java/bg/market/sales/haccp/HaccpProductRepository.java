package bg.market.sales.haccp;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Products are loaded whole, ordered by sort order and then by name.
 */
public interface HaccpProductRepository extends JpaRepository<HaccpProduct, UUID> {

    /**
     * Name order comes from the database collation, not from Java string comparison.
     */
    List<HaccpProduct> findAllByOrderBySortOrderAscNameAsc();
}
