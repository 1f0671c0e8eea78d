package bg.market.sales.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

/** Registers a pay-in/pay-out. */
public record CashMovementRequest(UUID registerId,
                                  @NotBlank String kind,
                                  @NotNull @Positive BigDecimal amount,
                                  @NotNull UUID sourceId,
                                  String reason) {
}
