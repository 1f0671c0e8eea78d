package bg.market.sales.dto;

import jakarta.validation.constraints.Size;

public record ParkSaleRequest(
        /** Optional free-text label of the parked sale. */
        @Size(max = 100, message = "Етикетът на резервната сметка е до 100 знака.") String label,
        /** Когато е true, етикетът се изчиства изрично. */
        Boolean clearLabel) {

    /**
     * Label-only form. clearLabel is left null rather than true, so this form never asks to clear
     * the label.
     */
    public ParkSaleRequest(String label) {
        this(label, null);
    }
}
