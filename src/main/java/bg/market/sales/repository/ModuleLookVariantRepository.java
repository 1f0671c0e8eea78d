/*
 * Spring Data access to module look variants, listed per module.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.ModuleLookVariant;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Only saved (non-deleted) looks. */
public interface ModuleLookVariantRepository extends JpaRepository<ModuleLookVariant, UUID> {

    /**
     * Same-named variants of a module come out oldest created first.
     */
    List<ModuleLookVariant> findAllByModuleAndDeletedFalseOrderByNameAscCreatedAtAsc(String module);
}
