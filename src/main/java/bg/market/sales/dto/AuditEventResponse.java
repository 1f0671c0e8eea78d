package bg.market.sales.dto;

import bg.market.sales.domain.AuditEventType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

/**
 * One audit event: who did what, where, and for which shift.
 */
public record AuditEventResponse(
        UUID id,
        Instant occurredAt,
        AuditEventType type,
        String typeLabel,
        String performedBy,
        UUID registerId,
        UUID shiftId,
        UUID saleId,
        UUID articleId,
        String articleName,
        BigDecimal quantity,
        BigDecimal amount,
        String details,
        /** The shop the event happened at. */
        UUID locationId
) {}
