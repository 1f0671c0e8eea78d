/*
 * Immutable set of values printed on one invoice, with Party describing the seller and the buyer,
 * and a helper that formats VAT rates.
 */
package bg.market.sales.pdf;

import bg.market.sales.service.InvoiceVat;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * Everything one printed invoice shows.
 */
public record InvoiceDocument(
    String number,
    Instant issuedAt,
    Instant taxEventAt,
    String issuedBy,
    Party seller,
    Party buyer,
    InvoiceVat.Split split,
    String payment,
    String fiscalReceiptNumber,
    String receiptNumber,
    Instant receiptAt,
    String zeroRateBasis
) {
    public record Party(
        String name,
        String idLabel,
        String idNumber,
        String vatNumber,
        String address,
        String receiver
    ) {}

    /** Formats a percentage without trailing zeros: 20 → "20", 9 → "9". */
    static String percent(BigDecimal rate) {
        // toPlainString avoids exponent notation after stripping, so 20.00 prints "20" and not
        // "2E+1"; null gives an empty string.
        return rate == null ? "" : rate.stripTrailingZeros().toPlainString();
    }
}
