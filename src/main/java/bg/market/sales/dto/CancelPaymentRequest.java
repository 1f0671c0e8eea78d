package bg.market.sales.dto;

import bg.market.sales.domain.PaymentMethod;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

/** Cancels a tendered payment line. */
public record CancelPaymentRequest(
        @NotNull PaymentMethod paymentMethod,
        BigDecimal tenderedAmount) {}
