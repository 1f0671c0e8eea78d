package bg.market.sales.repository;

import bg.market.sales.domain.TillLayout;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Id as the second key keeps equally named layouts in a fixed order.
 */
public interface TillLayoutRepository extends JpaRepository<TillLayout, UUID> {

    /** All layouts in name order, then by id. */
    List<TillLayout> findAllByOrderByNameAscIdAsc();
}
