/*
 * Request and response shapes for tracing sales. They cover batch lookup by id, sale headers,
 * invoiced sales with their lines, setting a fiscal receipt on a sale, and paged sold lines of one
 * article. Only the request records carry Jakarta Validation constraints, and those constraints
 * apply only when the records are validated.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.BuyerIdType;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.SaleStatus;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Shapes for tracing sales: lookups by id, sale headers, invoiced sales and sold lines of an article.
 */
public final class SaleTraceDtos {

    /**
     * Private so that nothing outside can create this holder; only the nested records are meant to
     * be used.
     */
    private SaleTraceDtos() {
    }

    /** Batch lookup of sales by id (at most 500). */
    public record LookupRequest(
            @NotNull @Size(max = 500) List<UUID> ids) {}

    /** The sale's header fields. */
    public record SaleHeader(
            UUID id,
            SaleStatus status,
            Instant createdAt,
            Instant completedAt,
            String cashierName,
            UUID shiftId,
            UUID registerId,
            String registerName,
            UUID locationId,
            BigDecimal totalAmount,
            PaymentMethod paymentMethod,
            UUID buyerPartnerId,
            String buyerName,
            /** Получателят по фактурата. */
            String buyerReceiver,
            /** Видът на идентификатора на купувача. */
            BuyerIdType buyerIdType,
            String buyerIdNumber,
            String buyerVatNumber,
            String buyerAddress,
            String returnedBy,
            Instant returnedAt,
            String voidedBy,
            Instant voidedAt,
            String fiscalReceiptNumber,
            String fiscalDeviceSerial) {
    }

    /** The sale with its invoiced lines. */
    public record InvoicedSale(SaleHeader sale, List<InvoicedLine> lines) {}

    /**
     * One line of an invoiced sale. Quantity, unit price, line total and discount are carried as
     * separate amounts.
     */
    public record InvoicedLine(
            UUID lineId,
            UUID articleId,
            String articleName,
            BigDecimal quantity,
            BigDecimal unitPrice,
            BigDecimal lineTotal,
            BigDecimal discountAmount) {}

    /**
     * Body that sets a fiscal receipt on a sale. The receipt number is required and must be
     * non-blank, and the device serial is optional. Each value may be at most 40 characters, so a
     * 41-character receipt number fails validation.
     */
    public record FiscalReceiptRequest(
            @NotBlank @Size(max = 40) String fiscalReceiptNumber,
            @Size(max = 40) String fiscalDeviceSerial) {}

    /** Един продаден ред на артикул. */
    public record ArticleSaleLine(
            UUID saleId,
            UUID lineId,
            SaleStatus status,
            Instant completedAt,
            String cashierName,
            String registerName,
            BigDecimal quantity,
            BigDecimal unitPrice,
            BigDecimal lineTotal,
            BigDecimal discountAmount,
            String buyerName,
            String buyerIdNumber,
            String fiscalReceiptNumber) {}

    /**
     * One page of an article's sold lines. Here items is the current page and totalCount is the
     * full number of lines across all pages, so items.size() can be smaller than totalCount.
     */
    public record ArticleSaleLinePage(
            List<ArticleSaleLine> items,
            boolean hasMore,
            /** Пълният брой редове. */
            long totalCount) {}
}
