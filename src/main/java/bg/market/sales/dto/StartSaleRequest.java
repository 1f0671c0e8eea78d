/*
 * Request body to start a sale; a register id must be present.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record StartSaleRequest(@NotNull UUID registerId) {
}
