/*
 * Stores a register shift from opening to closing: who opened it, the starting cash, who closed
 * it, the counted cash with its difference, and the fiscal Z report data. A new shift is OPEN
 * through the builder default, and its opening time is stamped on first save if it is missing.
 * Closing fields stay null while the shift is open.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A shift at one register, from opening with a starting cash amount to closing with the counted
 * cash, and the fiscal Z report that belongs to it.
 */
@Entity
@Replicated("shift")
@Table(name = "shifts")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Shift {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * A plain id, not a relation, so the register is not loaded with the shift.
     */
    @Column(name = "register_id", nullable = false)
    private UUID registerId;

    /** The store the shift is accounted to. */
    @Column(name = "location_id")
    private UUID locationId;

    /**
     * A new shift is open. Stored by constant name; native SQL compares it with the name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false, length = 20)
    @Builder.Default
    private ShiftStatus status = ShiftStatus.OPEN;

    @Column(name = "opened_by")
    private String openedBy;

    @Column(name = "opened_at", nullable = false)
    private Instant openedAt;

    /**
     * Required even at opening, so a shift cannot be saved without a starting amount.
     */
    @Column(name = "starting_cash_amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal startingCashAmount;

    @Column(name = "closed_by")
    private String closedBy;

    @Column(name = "closed_at")
    private Instant closedAt;

    /** The cash counted at close. */
    @Column(name = "counted_cash_amount", precision = 12, scale = 2)
    private BigDecimal countedCashAmount;

    /** Counted minus expected cash at close. */
    @Column(name = "cash_difference", precision = 12, scale = 2)
    private BigDecimal cashDifference;

    /**
     * The Z report fields are filled together once the fiscal device has closed its day; they are
     * null before that.
     */
    @Column(name = "fiscal_z_number", length = 40)
    private String fiscalZNumber;

    @Column(name = "fiscal_device_serial", length = 40)
    private String fiscalDeviceSerial;

    @Column(name = "fiscal_z_at")
    private Instant fiscalZAt;

    /**
     * Fills the opening time only when the caller left it empty.
     */
    @PrePersist
    void onCreate() {
        // A supplied time, such as one arriving by replication, is kept as it is.
        if (openedAt == null) openedAt = Instant.now();
    }
}
