/*
 * Spring Data JPA store for till layout assets with only inherited UUID-keyed CRUD.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.TillLayoutAsset;

import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TillLayoutAssetRepository extends JpaRepository<TillLayoutAsset, UUID> {}
