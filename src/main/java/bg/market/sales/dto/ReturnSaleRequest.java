package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

public record ReturnSaleRequest(
        /** The cash register that receives the return. */
        @NotNull UUID registerId,
        String reason,
        /** Who requested the return; optional. */
        String requestedBy) {

    /**
     * Form without requestedBy, which is left null.
     */
    public ReturnSaleRequest(UUID registerId, String reason) {
        this(registerId, reason, null);
    }
}
