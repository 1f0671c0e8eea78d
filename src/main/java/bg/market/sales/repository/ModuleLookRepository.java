/*
 * Plain CRUD access to module looks, plus one listing sorted by module.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.ModuleLook;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ModuleLookRepository extends JpaRepository<ModuleLook, UUID> {
    List<ModuleLook> findAllByOrderByModuleAsc();
}
