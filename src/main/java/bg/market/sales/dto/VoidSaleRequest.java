/*
 * Request body to void a sale; the reason must contain non-blank text.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotBlank;

public record VoidSaleRequest(@NotBlank String reason) {
}
