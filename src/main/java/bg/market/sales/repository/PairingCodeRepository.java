package bg.market.sales.repository;

import bg.market.sales.domain.PairingCode;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * After is strict: a code whose validUntil equals now counts as expired in both queries.
 */
public interface PairingCodeRepository extends JpaRepository<PairingCode, UUID> {

    /** The unrevoked code that stays valid the longest. */
    Optional<PairingCode> findFirstByRevokedFalseAndValidUntilAfterOrderByValidUntilDesc(Instant now);

    /** All unrevoked codes that are still valid. */
    List<PairingCode> findByRevokedFalseAndValidUntilAfter(Instant now);
}
