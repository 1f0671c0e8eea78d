/*
 * Looks up dismissed machines. A machine counts as dismissed only while its row has no restoredAt.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.RevokedNode;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RevokedNodeRepository extends JpaRepository<RevokedNode, UUID> {

    /** Whether the node is dismissed and has not joined again since. */
    boolean existsByNodeIdAndRestoredAtIsNull(String nodeId);
}
