/*
 * Request body for recording one audit event; type is required, and details may be at most 1000
 * characters under Bean Validation.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.AuditEventType;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

public record RecordAuditEventRequest(
        @NotNull AuditEventType type,
        /** Optional register the event belongs to. */
        UUID registerId,
        @Size(max = 1000) String details) {}
