/*
 * Holds the counted drawer cash sent when closing a shift; validation requires a non-null,
 * non-negative amount.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.math.BigDecimal;

public record CloseShiftRequest(@NotNull @PositiveOrZero BigDecimal countedCashAmount) {
}
