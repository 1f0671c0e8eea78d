package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * articleId and quantity are required, and quantity must be strictly above zero. The remaining
 * four fields may be null; the shorter constructors below fill them with null.
 */
public record AddSaleLineRequest(
        @NotNull UUID articleId,
        @NotNull @Positive BigDecimal quantity,
        // Entered display name; null keeps the catalogue name.
        String articleNameOverride,
        // Client-generated id for this line.
        UUID clientLineId,
        // Markdown code entered for a below-cost price.
        String markdownCode,
        // Whether the markdown was confirmed.
        Boolean markdownConfirmed
) {

    /** Adds a named line without client id or markdown data. */
    public AddSaleLineRequest(UUID articleId, BigDecimal quantity, String articleNameOverride) {
        // Client line id, markdown code and markdown confirmation are all left null.
        this(articleId, quantity, articleNameOverride, null, null, null);
    }

    /** Adds a named line with a client-generated id. */
    public AddSaleLineRequest(UUID articleId, BigDecimal quantity, String articleNameOverride, UUID clientLineId) {
        // Only the markdown code and its confirmation are left null.
        this(articleId, quantity, articleNameOverride, clientLineId, null, null);
    }
}
