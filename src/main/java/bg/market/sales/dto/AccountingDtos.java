package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * View-models for the accounting books: VAT by rate, invoices, returns and shifts.
 */
public final class AccountingDtos {

    /**
     * Holds only the accounting records, so the class is never instantiated. The records keep
     * amounts as BigDecimal and periods as from/to dates. Where a statement carries locationId or
     * deviceSerial, null means the filter was not applied.
     */
    private AccountingDtos() {}

    /** Gross, base and VAT amounts for one VAT rate. */
    public record RateAmount(BigDecimal vatPercent, BigDecimal gross, BigDecimal base, BigDecimal vat) {}

    /** One receipt referenced from a statement. */
    public record SaleRef(
            UUID saleId,
            String receiptNumber,
            String fiscalReceiptNumber,
            String fiscalDeviceSerial,
            Instant completedAt,
            BigDecimal total) {}

    /** One fiscal device's per-rate figures for the period. */
    public record DeviceVat(
            String deviceSerial,
            int shifts,
            int receipts,
            int returns,
            int invoices,
            String lastZNumber,
            Instant lastZAt,
            List<RateAmount> sales,
            List<RateAmount> returned,
            List<RateAmount> turnover,
            List<RateAmount> invoiced,
            List<RateAmount> net,
            int invoicedFromOtherPeriods,
            int creditNotes,
            List<RateAmount> creditNotesDue) {}

    /**
     * The VAT-by-rate statement for a period. {@code deviceSerial} and {@code locationId} echo the
     * filters (null = all); {@code devices} holds the per-device breakdown.
     */
    public record VatByRate(
            LocalDate from,
            LocalDate to,
            UUID locationId,
            String deviceSerial,
            boolean preliminary,
            List<DeviceVat> devices,
            List<RateAmount> turnover,
            List<RateAmount> invoiced,
            List<RateAmount> net,
            int openShifts,
            int linesWithoutRate,
            int zeroRateLines,
            int waitingForReceiptCount,
            BigDecimal waitingForReceiptTotal,
            List<SaleRef> waitingForReceipt,
            int withoutFiscalNumberCount,
            BigDecimal withoutFiscalNumberTotal,
            List<SaleRef> withoutFiscalNumber,
            List<RateAmount> creditNotesDue,
            int unsettledInvoices,
            int duplicateInvoices) {}

    /** One invoice in the register, with the receipt and shift it belongs to. */
    public record InvoiceRow(
            UUID invoiceId,
            UUID saleId,
            String kind,
            String number,
            Instant issuedAt,
            String issuedBy,
            Integer tillCode,
            Instant saleCompletedAt,
            UUID countingShiftId,
            Instant countingShiftClosedAt,
            String buyerName,
            String buyerReceiver,
            String buyerIdType,
            String buyerIdNumber,
            String buyerVatNumber,
            String buyerAddress,
            List<RateAmount> rates,
            BigDecimal totalBase,
            BigDecimal totalVat,
            BigDecimal total,
            String paymentMethod,
            String receiptNumber,
            String fiscalReceiptNumber,
            String unp,
            String fiscalDeviceSerial,
            String saleStatus,
            boolean fiscalised,
            boolean returned,
            Instant returnedAt,
            String zeroRateBasis,
            UUID locationId) {}

    /** A run of issued invoice numbers for one till. */
    public record InvoiceRange(int tillCode, String low, String high, String lastBefore) {}

    /** An invoice that replaced an earlier one over the same receipt. */
    public record Reissued(UUID saleId, String number, String earlierNumber, Instant earlierIssuedAt) {}

    /** The invoice statement for a period, with the numbering ranges and any re-issues. */
    public record Invoices(LocalDate from, LocalDate to, UUID locationId, List<InvoiceRow> invoices, List<InvoiceRange> ranges, List<Reissued> reissued) {}

    /** One returned or voided sale. */
    public record ReturnRow(
            UUID saleId,
            String status,
            String receiptNumber,
            String fiscalReceiptNumber,
            String unp,
            String fiscalDeviceSerial,
            Instant completedAt,
            Instant returnedAt,
            String returnedBy,
            String returnReason,
            Instant voidedAt,
            String voidedBy,
            String voidReason,
            BigDecimal total,
            List<RateAmount> rates,
            String paymentMethod,
            boolean fiscalised,
            boolean invoiced,
            List<String> invoiceNumbers,
            UUID returnShiftId,
            UUID locationId) {}

    /** The returns statement for a period. */
    public record Returns(LocalDate from, LocalDate to, UUID locationId, List<ReturnRow> returns) {}

    /** One pay-in / pay-out line. */
    public record CashMovementRow(String kind, BigDecimal amount, String reason, Instant at, UUID sourceId) {}

    /**
     * One counting shift's books: who held the drawer, when, the expected cash and the actual count,
     * per-rate totals, payment splits, movements and the fiscal Z-report marks.
     */
    public record ShiftRow(
            UUID shiftId,
            UUID registerId,
            String registerName,
            UUID locationId,
            String status,
            Instant openedAt,
            String openedBy,
            Instant closedAt,
            String closedBy,
            BigDecimal startingCash,
            BigDecimal expectedCash,
            BigDecimal countedCash,
            BigDecimal cashDifference,
            int receipts,
            int returns,
            List<RateAmount> sales,
            List<RateAmount> returned,
            List<RateAmount> turnover,
            BigDecimal cashSales,
            BigDecimal cardSales,
            BigDecimal voucherSales,
            BigDecimal cashReturns,
            BigDecimal cardReturns,
            BigDecimal voucherReturns,
            BigDecimal serviceIn,
            BigDecimal serviceOut,
            List<CashMovementRow> movements,
            int nonFiscalSales,
            BigDecimal nonFiscalTotal,
            String deviceSerial,
            String fiscalZNumber,
            Instant fiscalZAt,
            String fiscalZDeviceSerial,
            List<LocalDate> saleDays) {}

    /**
     * The cash & shifts statement for a period. {@code movementsOnOtherShifts} lists movement ids
     * booked to shifts outside the listed ones.
     */
    public record Shifts(LocalDate from, LocalDate to, UUID locationId, List<ShiftRow> shifts, List<UUID> movementsOnOtherShifts) {}

    /** A shift's fiscal Z-report numbers. */
    public record FiscalZRequest(String zNumber, Instant zAt, String deviceSerial, UUID registerId) {}

    /** The stored Z-report marks of a shift. */
    public record FiscalZResponse(UUID shiftId, String fiscalZNumber, Instant fiscalZAt, String fiscalDeviceSerial) {}
}
