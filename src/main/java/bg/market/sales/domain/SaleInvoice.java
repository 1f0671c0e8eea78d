/*
 * JPA entity for one row of the sale_invoices table, tied to a sale by id and holding its own
 * copies of the buyer and seller details. Lombok generates getters, setters, a builder and both
 * constructors, and the builder leaves any field it is not given as null.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Invoice issued for a sale, with the buyer and seller details as printed on it.
 */
@Entity
@Replicated("sale_invoice")
@Table(name = "sale_invoices")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SaleInvoice {
    /**
     * The persistence provider generates this UUID on persist, so callers building a new invoice
     * leave it null.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * The sale is referenced by a plain UUID rather than a JPA relation, so the sale is never
     * loaded or cascaded through this entity.
     */
    @Column(name = "sale_id", nullable = false)
    private UUID saleId;

    @Column(name = "number", nullable = false, length = 10)
    private String number;

    @Column(name = "issued_at", nullable = false)
    private Instant issuedAt;

    /** Name of whoever issued the invoice. */
    @Column(name = "issued_by")
    private String issuedBy;

    @Column(name = "register_id")
    private UUID registerId;

    /**
     * This is a boxed Integer, so a missing till code is caught only at insert, by the NOT NULL
     * column, not when the object is built.
     */
    @Column(name = "till_code", nullable = false)
    private Integer tillCode;

    /**
     * The partner link is optional, but buyerName is required, so a buyer with no partner record
     * still needs a name.
     */
    @Column(name = "buyer_partner_id")
    private UUID buyerPartnerId;

    @Column(name = "buyer_name", nullable = false, length = 120)
    private String buyerName;

    @Column(name = "buyer_receiver", length = 120)
    private String buyerReceiver;

    /**
     * The constant's name is stored, so renaming a BuyerIdType constant makes existing rows
     * unreadable.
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

    /** Seller (own store) name. */
    @Column(name = "seller_name", nullable = false, length = 255)
    private String sellerName;

    /** Seller EIK. */
    @Column(name = "seller_eik", length = 20)
    private String sellerEik;

    /** Seller VAT number. */
    @Column(name = "seller_vat_number", length = 20)
    private String sellerVatNumber;

    /** Seller address. */
    @Column(name = "seller_address", length = 500)
    private String sellerAddress;

    /** Seller manager name. */
    @Column(name = "seller_manager")
    private String sellerManager;

    /** Basis text for a zero VAT rate. */
    @Column(name = "zero_rate_basis", length = 500)
    private String zeroRateBasis;
}
