/*
 * Reads sales bills for a set of shift ids, for accounting. Both counted and returned hand read a
 * WHERE fragment and say how many times the id list appears in it. read splits the ids into chunks
 * of SHIFTS_PER_READ and runs one query per chunk. The query returns one row per non-removed line,
 * or a single line-less row when a bill has no lines. Those rows are folded into one Builder per
 * bill id, and the Builders become immutable Bill records at the end.
 */
package bg.market.sales.service;

import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleLine;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Component;

/**
 * Reads the bills of given shifts for accounting: the fiscal number, the receipt number, the totals
 * and the VAT bases. Bills still waiting for fiscalisation are left out.
 */
@Component
class AccountingSales {

    /** IN-clause chunk size. */
    private static final int SHIFTS_PER_READ = 500;

    /** The bill columns with the bill's non-removed lines. */
    private static final String COLUMNS = "SELECT s.id, s.shift_id, s.fiscal_shift_id, s.return_shift_id,"
            + " s.status, s.fiscal_device_serial, s.fiscal_receipt_number, s.receipt_till, s.receipt_seq,"
            + " s.completed_at, s.total_amount, s.manual_discount_applied, s.buyer_name, l.line_total,"
            + " l.discount_amount, l.vat_percent"
            + " FROM sales s LEFT JOIN sale_lines l ON l.sale_id = s.id AND l.removed = false ";

    /** Leaves out bills still waiting for fiscalisation. */
    private static final String NOT_WAITING =
            "AND (s.fiscal_pending IS NULL OR s.fiscal_pending = false) ";

    private final JdbcTemplate jdbc;

    AccountingSales(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** A bill's accounting view, a projection of the sales row. */
    record Bill(UUID id, UUID shiftId, UUID fiscalShiftId, UUID returnShiftId, String status,
                String fiscalDeviceSerial, String fiscalReceiptNumber, Integer receiptTill,
                Long receiptSeq, Instant completedAt, BigDecimal totalAmount,
                BigDecimal manualDiscountApplied, boolean invoice, List<SaleLine> lines) {

        /** The shift the bill counts to: the fiscal shift, else the selling shift. */
        UUID countingShift() {
            // This is the same choice the counted() filter makes: a bill with a fiscal shift is
            // matched on that shift alone, and its selling shift is used only when the fiscal
            // shift is null.
            return fiscalShiftId != null ? fiscalShiftId : shiftId;
        }

        /** The formatted receipt number. */
        String receiptNumber() {
            return Sale.formatReceiptNumber(receiptTill, receiptSeq);
        }

        /** The bill's VAT split. */
        InvoiceVat.Split split() {
            return InvoiceVat.split(lines, manualDiscountApplied, totalAmount);
        }
    }

    /** The completed and returned bills counted to the given shifts. */
    List<Bill> counted(Collection<UUID> shiftIds) {
        // The fragment uses %1$s twice, so occurrences is 2. With 3 ids, marks holds 3
        // placeholders and args holds 6 values: the first copy binds the fiscal_shift_id list, the
        // second the shift_id list.
        return read(shiftIds, "WHERE (s.fiscal_shift_id IN (%1$s)"
                + " OR (s.fiscal_shift_id IS NULL AND s.shift_id IN (%1$s)))"
                + " AND s.status IN ('COMPLETED', 'RETURNED') " + NOT_WAITING, 2);
    }

    /** The refunds carried out in the given shifts. */
    List<Bill> returned(Collection<UUID> operatorShiftIds) {
        // The id list appears once here, so occurrences is 1.
        return read(operatorShiftIds, "WHERE s.return_shift_id IN (%1$s)"
                + " AND s.status = 'RETURNED' " + NOT_WAITING, 1);
    }

    /**
     * Reads the bills matching {@code where} for the ids in chunks; {@code occurrences} is how often
     * the id list appears in {@code where}.
     */
    private List<Bill> read(Collection<UUID> ids, String where, int occurrences) {
        // Returning early also means no query is built with an empty IN list.
        if (ids.isEmpty()) {
            return List.of();
        }
        List<UUID> shiftList = new ArrayList<>(ids);
        Map<UUID, Builder> bills = new LinkedHashMap<>();
        // For example, 1200 ids run as three queries, over ids 0-499, 500-999 and 1000-1199.
        for (int from = 0; from < shiftList.size(); from += SHIFTS_PER_READ) {
            List<UUID> chunk = shiftList.subList(from, Math.min(shiftList.size(), from + SHIFTS_PER_READ));
            // The ids are bound as strings and converted to uuid inside the SQL by the cast.
            String marks = String.join(", ", Collections.nCopies(chunk.size(), "CAST(? AS uuid)"));
            Object[] args = new Object[chunk.size() * occurrences];
            for (int o = 0; o < occurrences; o++) {
                for (int i = 0; i < chunk.size(); i++) {
                    // The same ids are repeated in the same order, once per occurrence. Values for
                    // occurrence o sit at positions o*size to o*size+size-1, matching the order of
                    // the placeholder groups in the formatted text.
                    args[o * chunk.size() + i] = chunk.get(i).toString();
                }
            }
            // Sorting by s.id keeps one bill's rows adjacent, and sorting by l.created_at keeps
            // its lines in creation order within the bill.
            jdbc.query(COLUMNS + String.format(where, marks) + "ORDER BY s.id, l.created_at",
                    (RowCallbackHandler) rs -> {
                        UUID id = uuid(rs, "id");
                        // Only a bill's first row builds its Builder from the bill columns; each
                        // later row only adds a line. The SQLException is wrapped because
                        // computeIfAbsent's function cannot throw checked exceptions.
                        Builder bill = bills.computeIfAbsent(id, k -> {
                            try {
                                return new Builder(rs);
                            } catch (SQLException e) {
                                throw new IllegalStateException(e);
                            }
                        });
                        BigDecimal total = rs.getBigDecimal("line_total");
                        if (total != null) { // LEFT JOIN: null for a bill that carries no line
                            bill.lines.add(SaleLine.builder()
                                    .lineTotal(total)
                                    .discountAmount(rs.getBigDecimal("discount_amount"))
                                    .vatPercent(rs.getBigDecimal("vat_percent"))
                                    .build());
                        }
                    }, args);
        }
        // The LinkedHashMap keeps bills in the order their first row arrived.
        return bills.values().stream().map(Builder::build).toList();
    }

    /**
     * A mutable accumulator for one bill while its rows are read; only lines changes after
     * construction.
     */
    private static final class Builder {
        final UUID id, shiftId, fiscalShiftId, returnShiftId;
        final String status, fiscalDeviceSerial, fiscalReceiptNumber;
        final Integer receiptTill;
        final Long receiptSeq;
        final Instant completedAt;
        final BigDecimal totalAmount, manualDiscountApplied;
        final boolean invoice;
        final List<SaleLine> lines = new ArrayList<>();

        Builder(ResultSet rs) throws SQLException {
            id = uuid(rs, "id");
            shiftId = uuid(rs, "shift_id");
            fiscalShiftId = uuid(rs, "fiscal_shift_id");
            returnShiftId = uuid(rs, "return_shift_id");
            status = rs.getString("status");
            fiscalDeviceSerial = rs.getString("fiscal_device_serial");
            fiscalReceiptNumber = rs.getString("fiscal_receipt_number");
            // getInt returns 0 for SQL NULL, so wasNull is what separates a missing till from till
            // 0.
            int till = rs.getInt("receipt_till");
            receiptTill = rs.wasNull() ? null : till;
            // The same wasNull check applies to the sequence number.
            long seq = rs.getLong("receipt_seq");
            receiptSeq = rs.wasNull() ? null : seq;
            Timestamp completed = rs.getTimestamp("completed_at");
            completedAt = completed == null ? null : completed.toInstant();
            totalAmount = rs.getBigDecimal("total_amount");
            manualDiscountApplied = rs.getBigDecimal("manual_discount_applied");
            String buyer = rs.getString("buyer_name");
            // A bill counts as an invoice only when it names a non-blank buyer.
            invoice = buyer != null && !buyer.isBlank();
        }

        Bill build() {
            // The lines are copied, so the Bill does not share the Builder's growing list.
            return new Bill(id, shiftId, fiscalShiftId, returnShiftId, status, fiscalDeviceSerial,
                    fiscalReceiptNumber, receiptTill, receiptSeq, completedAt, totalAmount,
                    manualDiscountApplied, invoice, List.copyOf(lines));
        }
    }

    /**
     * Accepts both a UUID object and its text form from the driver, and maps SQL NULL to null.
     */
    private static UUID uuid(ResultSet rs, String column) throws SQLException {
        Object value = rs.getObject(column);
        return value == null ? null : value instanceof UUID u ? u : UUID.fromString(value.toString());
    }
}
