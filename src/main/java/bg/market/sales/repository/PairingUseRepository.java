/*
 * Plain CRUD access to pairing uses by UUID, with no custom queries.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.PairingUse;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PairingUseRepository extends JpaRepository<PairingUse, UUID> {
}
