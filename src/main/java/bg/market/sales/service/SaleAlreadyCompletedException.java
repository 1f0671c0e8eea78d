/*
 * An IllegalStateException raised for an already completed sale, holding the sale's status, which
 * status() returns.
 */
package bg.market.sales.service;

import bg.market.sales.domain.SaleStatus;

/** Сметката вече е приключена. */
public class SaleAlreadyCompletedException extends IllegalStateException {

    /**
     * Being transient, this is skipped by serialization, so a deserialized exception returns null
     * from status().
     */
    private final transient SaleStatus status;

    public SaleAlreadyCompletedException(SaleStatus status) {
        super("Сметката вече е приключена.");
        this.status = status;
    }

    public SaleStatus status() {
        return status;
    }
}
