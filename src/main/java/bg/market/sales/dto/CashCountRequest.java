package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.PositiveOrZero;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;

/** Operator-typed actual cash count. */
public record CashCountRequest(@NotNull @PositiveOrZero BigDecimal countedCashAmount,
                               @Size(max = 255) String note) {
}
