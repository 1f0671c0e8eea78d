package bg.market.sales.dto;

import bg.market.sales.domain.BuyerIdType;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.SaleStatus;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Full view of one sale: status with who, when and why for return, void and cancel; buyer details
 * for an invoice; manual discount; and fiscal numbers. paymentMethod is a single value, while
 * payments lists each slice with its amount. The manual discount fields are kept apart from
 * discountPercent and discountAmount, and manualDiscountApplied can differ from what was
 * requested.
 */
public record SaleResponse(
        UUID id,
        String cashierName,
        SaleStatus status,
        BigDecimal totalAmount,
        Instant createdAt,
        /** Latest activity on the sale. */
        Instant lastActivityAt,
        Instant completedAt,
        String returnedBy,
        Instant returnedAt,
        String returnReason,
        String voidedBy,
        Instant voidedAt,
        String voidReason,
        String cancelledBy,
        Instant cancelledAt,
        String cancelReason,
        PaymentMethod paymentMethod,
        /** The shift the sale belongs to; may be null. */
        UUID shiftId,
        /** The shift that received a return; may be null. */
        UUID returnShiftId,
        /** The loyalty card on the sale; null = no card. */
        UUID loyaltyCardId,
        BigDecimal discountPercent,
        BigDecimal discountAmount,
        /** When the sale was parked; null = not parked. */
        Instant parkedAt,
        /** Кой е паркирал сметката. */
        String parkedBy,
        /** Етикетът на паркираната сметка. */
        String parkedLabel,
        UUID buyerPartnerId,
        /** Купувачът по фактурата; null = няма. */
        String buyerName,
        /** Получателят по фактурата. */
        String buyerReceiver,
        /** Видът на {@link #buyerIdNumber}. */
        BuyerIdType buyerIdType,
        String buyerIdNumber,
        String buyerVatNumber,
        String buyerAddress,
        List<SaleLineResponse> lines,
        /** The cashier's manual discount percentage. */
        BigDecimal manualDiscountPercent,
        /** The manual discount amount. */
        BigDecimal manualDiscountAmount,
        /** The manual discount actually applied to the sale. */
        BigDecimal manualDiscountApplied,
        /** Why the discount was applied. */
        String manualDiscountReason,
        /** Who applied the discount. */
        String manualDiscountBy,
        /** Who approved the discount; may be null. */
        String manualDiscountApprovedBy,
        /** The payment slices of the sale. */
        List<PaymentResponse> payments,
        /** Номерът на фискалния документ; null = няма. */
        String fiscalReceiptNumber,
        /** Номерът на бележката; может да е null. */
        String receiptNumber,
        /** The invoice number; null until issued. */
        String invoiceNumber,
        /** When the invoice was issued. */
        Instant invoiceIssuedAt,
        /** УНП на продажбата; може да е null. */
        String unp,
        /** Серийният номер на фискалното устройство. */
        String fiscalDeviceSerial) {

    /** One payment slice on a sale response. */
    public record PaymentResponse(PaymentMethod method, BigDecimal amount) {}
}
