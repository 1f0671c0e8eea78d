/*
 * Request to create a register; the name must be non-blank, and the location is optional.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

public record RegisterCreateRequest(
        @NotBlank String name,
        /** Optional location of the new register. */
        UUID locationId) {

    /**
     * The one-argument form leaves locationId null.
     */
    public RegisterCreateRequest(String name) {
        this(name, null);
    }
}
