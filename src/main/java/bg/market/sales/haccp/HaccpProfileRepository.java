/*
 * Looks up a profile row by key, such as HaccpProfile.CURRENT, and is empty when none exists.
 */
package bg.market.sales.haccp;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HaccpProfileRepository extends JpaRepository<HaccpProfile, UUID> {

    Optional<HaccpProfile> findByProfileKey(String profileKey);
}
