/*
 * Unchecked exceptions for failures to issue an invoice; each subtype is told apart by its class
 * and carries only a message.
 */
package bg.market.sales.service;

/** Base of the errors raised when an invoice cannot be issued. */
public abstract class InvoiceException extends RuntimeException {

    protected InvoiceException(String message) {
        super(message);
    }

    /**
     * Also carries the number of the invoice already issued, so a caller can report or reuse it.
     */
    public static class AlreadyIssued extends InvoiceException {

        private final String invoiceNumber;

        public AlreadyIssued(String invoiceNumber, String message) {
            super(message);
            this.invoiceNumber = invoiceNumber;
        }

        public String invoiceNumber() {
            return invoiceNumber;
        }
    }

    public static class NotInvoiceable extends InvoiceException {

        public NotInvoiceable(String message) {
            super(message);
        }
    }

    public static class Incomplete extends InvoiceException {

        public Incomplete(String message) {
            super(message);
        }
    }

    public static class SellerUnknown extends InvoiceException {

        public SellerUnknown(String message) {
            super(message);
        }
    }
}
