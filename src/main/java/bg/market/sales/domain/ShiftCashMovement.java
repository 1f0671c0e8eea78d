/*
 * Records a cash movement into or out of a shift's drawer that is not part of a sale. The
 * direction is held in kind and the amount in amount. The shift and register are referred to by id
 * only. The unique sourceId makes a retried request fail at the database instead of recording the
 * movement twice. The time is stamped on save when it is missing.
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
 * Cash taken out of ({@code OUT}) or put into ({@code IN}) a shift's drawer outside a sale.
 * {@code sourceId} is the caller's idempotency key, so a retried request is recorded once.
 */
@Entity
@Replicated("shift_cash_movement")
@Table(name = "shift_cash_movements")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ShiftCashMovement {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "shift_id", nullable = false)
    private UUID shiftId;

    @Column(name = "register_id")
    private UUID registerId;

    /** Exactly {@code OUT} or {@code IN}. */
    @Column(name = "kind", nullable = false, length = 10)
    private String kind;

    /**
     * The direction is carried by kind, so the amount and kind must be read together.
     */
    @Column(name = "amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal amount;

    /**
     * A second insert with the same key breaks the unique constraint, and the caller has to treat
     * that as "already recorded".
     */
    @Column(name = "source_id", unique = true)
    private UUID sourceId;

    @Column(name = "reason", length = 255)
    private String reason;

    @Column(name = "performed_by")
    private String performedBy;

    @Column(name = "performed_at", nullable = false)
    private Instant performedAt;

    /**
     * Fills the time only when the caller left it empty.
     */
    @PrePersist
    void onCreate() {
        // A time supplied by the caller, such as a replicated one, is kept.
        if (performedAt == null) performedAt = Instant.now();
    }
}
