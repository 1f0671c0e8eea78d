/*
 * Enum of four payment kinds, each with a fixed display label. Rows keep the constant's name, so
 * renaming a constant breaks rows already stored, while changing a label does not.
 */
package bg.market.sales.domain;

/**
 * How a sale was paid. Rows store name(), never the label. MIXED is only the headline of a sale
 * paid in several instruments; a single payment part never carries it.
 */
public enum PaymentMethod {

    CASH("В брой"),
    CARD("С карта"),
    VOUCHER("Ваучер"),
    MIXED("Смесено");

    private final String label;

    PaymentMethod(String label) {
        this.label = label;
    }

    /** The text shown on receipts, invoices and reports. */
    public String label() {
        return label;
    }
}
