/*
 * Read-only view of one register shift: who opened and closed it and when, the starting and
 * counted cash, and the difference between them.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.ShiftStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record ShiftResponse(
        UUID id,
        UUID registerId,
        ShiftStatus status,
        String openedBy,
        Instant openedAt,
        BigDecimal startingCashAmount,
        String closedBy,
        Instant closedAt,
        BigDecimal countedCashAmount,
        BigDecimal cashDifference) {
}
