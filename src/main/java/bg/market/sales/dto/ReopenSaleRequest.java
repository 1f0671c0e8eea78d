package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

/**
 * registerId is required. reason is optional up to 300 characters, and park may be null.
 */
public record ReopenSaleRequest(
        @Size(max = 300, message = "Причината е до 300 знака.") String reason,
        /** Дали сметката да се паркира при повторното отваряне. */
        Boolean park,
        @NotNull(message = "Касата трябва да каже коя е.") UUID registerId) {}
