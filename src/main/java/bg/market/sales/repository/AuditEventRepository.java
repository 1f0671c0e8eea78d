/*
 * Derived Spring Data queries over audit events, each time window half-open on occurredAt and
 * listed newest first, plus lookups and counts per register, shift or sale.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AuditEventRepository extends JpaRepository<AuditEvent, UUID> {

    List<AuditEvent> findByOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(
            Instant from, Instant to);

    List<AuditEvent> findByOccurredAtGreaterThanEqualAndOccurredAtLessThanAndTypeInOrderByOccurredAtDesc(
            Instant from, Instant to, Collection<AuditEventType> types);

    /**
     * Returns only the single most recent matching event, or empty when the register has no event
     * of those types.
     */
    Optional<AuditEvent> findFirstByRegisterIdAndTypeInOrderByOccurredAtDesc(
            UUID registerId, Collection<AuditEventType> types);

    long countByShiftIdAndType(UUID shiftId, AuditEventType type);

    /**
     * details matches when it contains marker anywhere, as a substring.
     */
    long countBySaleIdAndTypeAndDetailsContaining(UUID saleId, AuditEventType type, String marker);
}
