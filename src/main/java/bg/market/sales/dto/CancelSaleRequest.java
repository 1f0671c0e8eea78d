package bg.market.sales.dto;

/** Cancels a sale with a reason. */
public record CancelSaleRequest(String reason, String requestedBy) {

    /** Cancel without a requester name. */
    public CancelSaleRequest(String reason) {
        // The requester name is left null.
        this(reason, null);
    }
}
