package bg.market.sales.haccp;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/** Looks up the stamp row by its {@code stamp_key}. */
public interface HaccpSystemStampRepository extends JpaRepository<HaccpSystemStamp, UUID> {

    /**
     * This is empty when no row has that key; Spring Data throws if more than one row matches.
     */
    Optional<HaccpSystemStamp> findByStampKey(String stampKey);
}
