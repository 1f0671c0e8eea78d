/*
 * Opens a shift on a register; validation requires the register id and a starting cash amount of
 * zero or more.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;

import java.math.BigDecimal;
import java.util.UUID;

public record OpenShiftRequest(
  @NotNull UUID registerId,
  @NotNull @PositiveOrZero BigDecimal startingCashAmount
) {
}
