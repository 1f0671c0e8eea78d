/*
 * Request body for a sale line's new quantity, which must be present and greater than zero.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;

public record UpdateSaleLineQuantityRequest(@NotNull @Positive BigDecimal quantity) {
}
