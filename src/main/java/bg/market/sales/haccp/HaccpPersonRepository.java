/*
 * Spring Data derives both lookups from their method names.
 */
package bg.market.sales.haccp;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface HaccpPersonRepository extends JpaRepository<HaccpPerson, UUID> {

    Optional<HaccpPerson> findByEmployeeId(UUID employeeId);

    /**
     * Inclusive of the given date; rows with a null hiredOn are never returned.
     */
    List<HaccpPerson> findByHiredOnGreaterThanEqual(LocalDate hiredOn);
}
