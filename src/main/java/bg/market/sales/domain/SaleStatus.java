package bg.market.sales.domain;

/**
 * Where a sale (bill) stands. Stored by constant name: native SQL compares the names as text, so
 * renaming a constant leaves existing rows unmatched.
 */
public enum SaleStatus {
    /** Open at the till; lines may still be added or removed. */
    PENDING,
    /** Put aside as a reserve bill, to be resumed later. */
    PARKED,
    /** Paid and closed. */
    COMPLETED,
    /** A completed sale that was refunded (сторно). */
    RETURNED,
    /** A completed sale that was annulled. */
    VOIDED,
    /** An open bill that was deleted before payment. */
    CANCELLED
}
