package bg.market.sales.dto;

import bg.market.sales.domain.PaymentMethod;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.List;

/**
 * Completes the sale.
 * <p>
 * {@code payments} optionally splits the payment into several {@link PaymentPart}s.
 * When it is absent, only the single {@code paymentMethod} pays.
 */
public record CompleteSaleRequest(
        @NotNull PaymentMethod paymentMethod,
        String loyaltyCardNumber,
        List<@Valid PaymentPart> payments) {

  /** Single payment, no split. */
  public CompleteSaleRequest(PaymentMethod paymentMethod, String loyaltyCardNumber) {
    // Leaves payments null, the absent case in which paymentMethod alone pays. PaymentPart entries
    // are validated only when a list is given.
    this(paymentMethod, loyaltyCardNumber, null);
  }

  /** One part of a split. */
  public record PaymentPart(
          @NotNull PaymentMethod method,
          @NotNull @Positive BigDecimal amount) {
  }
}
