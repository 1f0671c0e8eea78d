package bg.market.sales.dto;

import jakarta.validation.constraints.DecimalMax;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

/** A manual discount: percent or absolute amount, with a reason. */
public record ApplyDiscountRequest(
        @Positive @DecimalMax("100.00") BigDecimal percent,
        @Positive BigDecimal amount,
        @NotBlank @Size(max = 255) String reason,
        /** Optional name of who requested the discount. */
        @Size(max = 255) String requestedBy) {}
