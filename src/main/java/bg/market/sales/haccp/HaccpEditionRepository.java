package bg.market.sales.haccp;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * Spring Data repository for checklist editions, keyed by UUID.
 */
public interface HaccpEditionRepository extends JpaRepository<HaccpEdition, UUID> {

    List<HaccpEdition> findAllByOrderByEditionDesc();

    /**
     * Empty Optional when no edition exists.
     */
    Optional<HaccpEdition> findFirstByOrderByEditionDesc();

    /**
     * JPQL min over an empty table gives null.
     */
    @Query("select min(e.approvedAt) from HaccpEdition e")
    Instant firstApprovedAt();

}
