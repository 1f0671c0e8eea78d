package bg.market.sales.haccp;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * The derived query sorts on the same three columns that HaccpIds.hazardRow keys on.
 */
public interface HaccpHazardRowRepository extends JpaRepository<HaccpHazardRow, UUID> {

    /** All rows, ordered by product, then step, then hazard. */
    List<HaccpHazardRow> findAllByOrderByProductAscStepAscHazardAsc();
}
