/*
 * Immutable record of a closed shift: ids, open/close times, and closer.
 */
package bg.market.sales.service;

import java.time.Instant;
import java.util.UUID;

/**
 * No checks: nulls and closedAt before openedAt are kept.
 */
public record ShiftClosedEvent(
    UUID shiftId,
    UUID registerId,
    Instant openedAt,
    Instant closedAt,
    String closedBy) {
}
