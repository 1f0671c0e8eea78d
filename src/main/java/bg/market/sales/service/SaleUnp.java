package bg.market.sales.service;

import bg.market.sales.domain.Sale;
import bg.market.sales.repository.SaleRepository;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

/** Gives a completed sale its unique sale number in the form
 *  `<fiscal device>-<operator>-<sequence>`, the sequence counting per fiscal device.
 *
 *  A sale carries the operator that issued it when one was recorded, and the given operator
 *  code otherwise.
 *
 *  Best-effort: a device serial that does not fit the 8-character field, an unreadable stored
 *  sequence or an exhausted sequence leave the sale without a number rather than failing it. */
final class SaleUnp {

    /**
     * Exactly eight letters or digits, after trimming.
     */
    private static final Pattern DEVICE = Pattern.compile("[A-Za-z0-9]{8}");
    private static final Pattern OPERATOR = Pattern.compile("[A-Za-z0-9]{1,4}");

    /** The whole number: device, four-character operator, seven-digit sequence. */
    static final Pattern FORMAT = Pattern.compile("[A-Za-z0-9]{8}-[A-Za-z0-9]{4}-\\d{7}");

    /** The highest sequence number seven digits can hold. */
    static final long LAST = 9_999_999L;
    static final String SEQUENCE = "%07d";

    private SaleUnp() {
    }

    /** Numbers {@code sale} for the fiscal device whose unique number is {@code deviceSerial},
     *  continuing that device's sequence. A no-op when the sale is already numbered or the
     *  serial does not fit. */
    static void give(SaleRepository sales, Sale sale, String deviceSerial, String operatorCode) {
        give(sales, sale, deviceSerial, operatorCode, null);
    }

    /** As {@link #give}, but never starting at or below {@code lastElsewhere}, the last number the
        device is known to have issued elsewhere, when it is positive. */
    static void give(SaleRepository sales, Sale sale, String deviceSerial, String operatorCode, Long lastElsewhere) {
        give(sales, sale, deviceSerial, operatorCode, lastElsewhere, null);
    }

    /** As {@link #give}, but when no sequence is stored for the device and no positive
        {@code lastElsewhere} is given, starting above {@code deviceFloor} when it is positive. */
    static void give(SaleRepository sales, Sale sale, String deviceSerial, String operatorCode, Long lastElsewhere,
                     Long deviceFloor) {
        // An already numbered sale returns before the numbering lock is taken.
        if (sale.getUnp() != null) return;
        Optional<String> device = device(deviceSerial);
        if (device.isEmpty()) return;
        // The highest stored number is read under the numbering lock so concurrent sales
        // cannot take the same one.
        sales.lockReceiptNumbering();
        String highest = sales.maxUnpSequence(device.get());
        long next;
        try {
            // Nothing stored starts at 1. A stored "0000041" gives 42. An unparsable value leaves
            // the sale unnumbered.
            next = (highest == null) ? 1L : Long.parseLong(highest.trim()) + 1L;
        } catch (NumberFormatException unreadable) {
            return;
        }
        // Zero or less means nothing is known from elsewhere.
        boolean elsewhere = lastElsewhere != null && lastElsewhere > 0;
        if (elsewhere) {
            // For example, 42 from storage with lastElsewhere 100 gives 101. A lastElsewhere above
            // LAST gives LAST + 1, which is refused below.
            next = Math.max(next, Math.min(lastElsewhere, LAST) + 1L);
        }
        // The floor counts only for a device with nothing stored and nothing known from elsewhere.
        // For example, a floor of 500 starts at 501.
        if (highest == null && !elsewhere && deviceFloor != null && deviceFloor > 0) {
            next = Math.max(next, Math.min(deviceFloor, LAST) + 1L);
        }
        // Past the last number the sale stays unnumbered.
        if (next > LAST) return;
        // The sale's recorded operator wins over the one passed in.
        String operator = (sale.getOperatorCode() != null) ? sale.getOperatorCode() : operatorCode;
        sale.setUnp(format(device.get(), operator, next));
    }

    /** The operator field: 1–4 letters or digits, upper-cased and padded with leading zeros to
     *  four characters; null when the code does not fit. */
    static String operator(String code) {
        String value = (code == null) ? "" : code.trim().toUpperCase(Locale.ROOT);
        // For example, "ab" gives "00AB". An empty code or "ABCDE" gives null.
        return OPERATOR.matcher(value).matches() ? "0".repeat(4 - value.length()) + value : null;
    }

    static String format(String device, String operatorCode, long number) {
        String operator = (operatorCode == null) ? "" : operatorCode.trim();
        // An operator that does not fit becomes "0000". The operator is not upper-cased here. For
        // example, format("AB123456", "7", 42) gives "AB123456-0007-0000042".
        if (!OPERATOR.matcher(operator).matches()) operator = "0";
        // The operator is padded with leading zeros to four characters.
        return device + "-" + "0".repeat(4 - operator.length()) + operator + "-" + String.format(SEQUENCE, number);
    }

    static Optional<String> device(String serial) {
        String value = (serial == null) ? "" : serial.trim();
        return DEVICE.matcher(value).matches() ? Optional.of(value) : Optional.empty();
    }
}
