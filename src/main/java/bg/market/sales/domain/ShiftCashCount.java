/*
 * Records an interim cash count for a shift: the expected amount, the counted amount and their
 * difference, with who counted and a note. Rows refer to the shift only by id and never update it.
 * Any number of counts can exist per shift, and the count time is stamped on save when it is
 * missing.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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
 * An interim count of the cash in a shift's drawer, with what was expected and the difference.
 * It does not change the shift itself.
 */
@Entity
@Replicated("shift_cash_count")
@Table(name = "shift_cash_counts")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShiftCashCount {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * A plain id with no relation, so nothing here checks that the shift exists.
     */
    @Column(name = "shift_id", nullable = false)
    private UUID shiftId;

    @Column(name = "counted_at", nullable = false)
    private Instant countedAt;

    @Column(name = "counted_by")
    private String countedBy;

    /**
     * All three amounts are stored as given; nothing here computes the difference.
     */
    @Column(name = "expected_cash_amount", precision = 12, scale = 2)
    private BigDecimal expectedCashAmount;

    @Column(name = "counted_cash_amount", precision = 12, scale = 2)
    private BigDecimal countedCashAmount;

    /** Counted minus expected. */
    @Column(name = "difference", precision = 12, scale = 2)
    private BigDecimal difference;

    @Column(name = "note", length = 255)
    private String note;

    /**
     * Fills the count time only when the caller left it empty.
     */
    @PrePersist
    void onCreate() {
        // A time supplied by the caller, such as a replicated one, is kept.
        if (countedAt == null) countedAt = Instant.now();
    }
}
