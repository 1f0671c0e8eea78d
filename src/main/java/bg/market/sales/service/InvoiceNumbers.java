package bg.market.sales.service;

/**
 * Номерация на фактурите: до 10 цифри. Номерът носи код на касата и пореден
 * номер по каса: префикс от една цифра за касите 1–8 и от три („9“ и два знака
 * за кода) за 9–99. Тук е само форматът.
 */
public final class InvoiceNumbers {

    public static final int LENGTH = 10;
    public static final int MAX_TILL = 99;

    private InvoiceNumbers() {
    }

    /** Префиксът в номера: от една цифра за касите 1–8, от три за 9–99. */
    public static String prefix(int till) {
        if (till < 1 || till > MAX_TILL) {
            throw new IllegalStateException("Каса с код " + till + " няма свой диапазон от номера на фактури (1-" + MAX_TILL + ").");
        }
        // Prefixes never collide: one-digit prefixes stop at 8, and tills 9–99 get "9" plus two
        // digits. Till 9 gives "909" and till 99 gives "999".
        return till <= 8 ? Integer.toString(till) : "9" + String.format("%02d", till);
    }

    /** Колко цифри има поредният брой — остатъкът до LENGTH. */
    public static int sequenceDigits(int till) {
        return LENGTH - prefix(till).length();
    }

    /** Събира номера от префикс и поредица, с водещи нули. */
    public static String format(int till, long sequence) {
        int digits = sequenceDigits(till);
        // Sequence must be at least 1. It is out of range once it needs more digits than are left,
        // e.g. 10000000 on till 12, which has 7 digits.
        if (sequence < 1 || Long.toString(sequence).length() > digits) {
            throw new IllegalStateException("Номерата на фактури на каса " + till + " са изчерпани.");
        }
        return prefix(till) + String.format("%0" + digits + "d", sequence);
    }

    /** Най-ниският номер на диапазона. */
    public static String low(int till) {
        return prefix(till) + "0".repeat(sequenceDigits(till));
    }

    /** Най-високият номер на диапазона. */
    public static String high(int till) {
        return prefix(till) + "9".repeat(sequenceDigits(till));
    }

    /**
     * Следващият номер от номератора — най-високият издаден, плюс единица, но
     * най-малко {@code firstSequence}. Така началният номер стартира диапазона,
     * не го фиксира завинаги: след като се издаде, номерата само продължават.
     */
    public static String next(int till, String highest, long firstSequence) {
        long last = 0;
        if (highest != null && !highest.isBlank()) {
            String prefix = prefix(till);
            // A number from another till or of another length is rejected, not parsed.
            if (!highest.startsWith(prefix) || highest.length() != LENGTH) {
                throw new IllegalStateException("Номер " + highest + " не е от диапазона на каса " + till + ".");
            }
            last = Long.parseLong(highest.substring(prefix.length()));
        }
        // A firstSequence below 1 counts as 1. A higher issued number wins, so lowering
        // firstSequence never reuses numbers.
        return format(till, Math.max(last + 1, Math.max(1, firstSequence)));
    }
}
