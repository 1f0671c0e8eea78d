/*
 * Finds registers by name, ignoring case, or by machine id.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.Register;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RegisterRepository extends JpaRepository<Register, UUID> {
    Optional<Register> findByNameIgnoreCase(String name);

    /**
     * Empty Optional when no register has that machine id.
     */
    Optional<Register> findByMachineId(String machineId);
}
