/*
 * Holds one bill rung at a till, together with its article lines and payment parts, which are
 * saved with it through cascading. Lifecycle times, actors and reasons sit side by side in the
 * row: completion, parking, return, void and cancellation. Callers move a sale through SaleStatus
 * and fill the matching group of fields. Small derived views read the row without changing it: the
 * formatted receipt number, whether the sale is an invoice sale, and whether it counts as money.
 * JPA callbacks keep createdAt and lastActivityAt filled, and SaleLine also touches lastActivityAt
 * when a line is added.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One bill rung at a till: its lines, its payments and everything that happened to it
 * (parking, completion, fiscalisation, return, void, cancellation).
 * <p>
 * The money of a sale counts to {@code fiscalShiftId} when one is recorded, otherwise to
 * {@code shiftId}; a sale whose fiscal fact is still pending ({@code fiscalPending = true})
 * stays out of money.
 */
@Entity
@Replicated("sale")
@Table(name = "sales")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Sale {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Stored by constant name; native SQL compares it as text.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    private SaleStatus status;

    /** The shift the sale was rung in. */
    @Column(name = "shift_id")
    private UUID shiftId;

    /** The shift the money counts to; null means {@link #shiftId}. */
    @Column(name = "fiscal_shift_id")
    private UUID fiscalShiftId;

    /** The shift that carried out the return. */
    @Column(name = "return_shift_id")
    private UUID returnShiftId;

    /** The store the sale sells in, fixed at start. */
    @Column(name = "location_id")
    private UUID locationId;

    /**
     * Stored as given; nothing here checks it.
     */
    @Column(name = "cashier_name")
    private String cashierName;

    /** The fiscal operator code, padded to 4 characters. */
    @Column(name = "operator_code", length = 4)
    private String operatorCode;

    /** Null while the sale is pending or parked. */
    @Column(name = "total_amount", precision = 12, scale = 2)
    private BigDecimal totalAmount;

    /**
     * Percent and amount are separate columns, and nothing here derives one from the other.
     */
    @Column(name = "discount_percent", precision = 12, scale = 2)
    private BigDecimal discountPercent;

    @Column(name = "discount_amount", precision = 12, scale = 2)
    private BigDecimal discountAmount;

    @Column(name = "loyalty_card_id")
    private UUID loyaltyCardId;

    /**
     * The manual discount keeps who asked for it, who approved it and why, apart from the loyalty
     * discount fields above.
     */
    @Column(name = "manual_discount_percent", precision = 12, scale = 2)
    private BigDecimal manualDiscountPercent;

    @Column(name = "manual_discount_amount", precision = 12, scale = 2)
    private BigDecimal manualDiscountAmount;

    @Column(name = "manual_discount_reason", length = 255)
    private String manualDiscountReason;

    @Column(name = "manual_discount_by")
    private String manualDiscountBy;

    @Column(name = "manual_discount_approved_by")
    private String manualDiscountApprovedBy;

    /** The manual discount actually taken off the total. */
    @Column(name = "manual_discount_applied", precision = 12, scale = 2)
    private BigDecimal manualDiscountApplied;

    /**
     * The headline method: the single instrument, or MIXED for a split payment. Stored by
     * constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "payment_method", length = 20)
    private PaymentMethod paymentMethod;

    /**
     * Boxed on purpose: null and false both mean the sale counts as money; only true keeps it
     * out.
     */
    @Column(name = "fiscal_pending")
    private Boolean fiscalPending;

    /**
     * Set together with fiscalDeviceSerial when the fiscal device reports a receipt; both stay
     * null while nothing is recorded.
     */
    @Column(name = "fiscal_receipt_number", length = 40)
    private String fiscalReceiptNumber;

    @Column(name = "fiscal_device_serial", length = 40)
    private String fiscalDeviceSerial;

    /**
     * The till part of the internal receipt number. Integer, so the column is int4, which the
     * native queries read back as Integer.
     */
    @Column(name = "receipt_till")
    private Integer receiptTill;

    /** The sequence part of the internal receipt number, per till. */
    @Column(name = "receipt_seq")
    private Long receiptSeq;

    /** Unique sale number, e.g. {@code XXXXXXXX-0007-0000042}. */
    @Column(name = "unp", length = 40)
    private String unp;

    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /** Touched on every change of the sale, and when a line is added. */
    @Column(name = "last_activity_at", nullable = false)
    private Instant lastActivityAt;

    @Column(name = "completed_at")
    private Instant completedAt;

    @Column(name = "parked_at")
    private Instant parkedAt;

    @Column(name = "parked_by")
    private String parkedBy;

    @Column(name = "parked_label", length = 100)
    private String parkedLabel;

    @Column(name = "returned_at")
    private Instant returnedAt;

    @Column(name = "returned_by")
    private String returnedBy;

    @Column(name = "return_reason", columnDefinition = "text")
    private String returnReason;

    @Column(name = "voided_at")
    private Instant voidedAt;

    @Column(name = "voided_by")
    private String voidedBy;

    @Column(name = "void_reason", columnDefinition = "text")
    private String voidReason;

    @Column(name = "cancelled_at")
    private Instant cancelledAt;

    @Column(name = "cancelled_by")
    private String cancelledBy;

    @Column(name = "cancel_reason", columnDefinition = "text")
    private String cancelReason;

    /** Optional link to the buyer as a partner. */
    @Column(name = "buyer_partner_id")
    private UUID buyerPartnerId;

    /** A non-blank buyer name makes the sale an invoice sale. */
    @Column(name = "buyer_name", length = 120)
    private String buyerName;

    @Column(name = "buyer_receiver", length = 120)
    private String buyerReceiver;

    /**
     * Stored by constant name; every constant name must fit in 20 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "buyer_id_type", length = 20)
    private BuyerIdType buyerIdType;

    @Column(name = "buyer_id_number", length = 20)
    private String buyerIdNumber;

    @Column(name = "buyer_vat_number", length = 20)
    private String buyerVatNumber;

    @Column(name = "buyer_address", length = 255)
    private String buyerAddress;

    /** Lines in the order they were added, removed ones included. */
    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL)
    @OrderBy("createdAt")
    @Builder.Default
    private List<SaleLine> lines = new ArrayList<>();

    /** The payment parts; replaced as a whole at completion and reopen. */
    @OneToMany(mappedBy = "sale", cascade = CascadeType.ALL, orphanRemoval = true)
    @Builder.Default
    private List<SalePayment> payments = new ArrayList<>();

    /**
     * The internal receipt number, {@code till-seq} with the sequence padded to 6 digits, e.g.
     * {@code 2-000418}; null when either part is missing.
     */
    public static String formatReceiptNumber(Integer till, Long seq) {
        // Both halves are needed: a sale with only a till or only a sequence has no receipt
        // number.
        if (till == null || seq == null) return null;
        // %06d sets a minimum width and never truncates. Till 2 with seq 418 gives "2-000418", and
        // seq 1234567 gives "2-1234567".
        return till + "-" + String.format("%06d", seq);
    }

    /** This sale's internal receipt number, or null while it has none. */
    public String receiptNumber() {
        return formatReceiptNumber(receiptTill, receiptSeq);
    }

    /** An invoice sale names a non-blank buyer. */
    public boolean isInvoice() {
        // A whitespace-only name counts as no buyer, so the sale stays an ordinary receipt.
        return buyerName != null && !buyerName.isBlank();
    }

    /** Whether the sale counts as money: its fiscal fact is not pending. */
    public boolean countsAsMoney() {
        // Boolean.TRUE.equals returns false for null, so rows written before the flag existed, or
        // left unset, count as money.
        return !Boolean.TRUE.equals(fiscalPending);
    }

    /**
     * Fills the creation and activity times only when the caller left them empty.
     */
    @PrePersist
    void onCreate() {
        // createdAt is filled first because the next line copies it. A new sale therefore starts
        // with both times equal, unless the caller set either one.
        if (createdAt == null) createdAt = Instant.now();
        if (lastActivityAt == null) lastActivityAt = createdAt;
    }

    /** Every update of the row is activity on the sale. */
    @PreUpdate
    void onUpdate() {
        // JPA runs this only when the provider actually writes a change to the row. A sale that is
        // loaded but left unchanged keeps its old activity time.
        lastActivityAt = Instant.now();
    }
}
