/*
 * JPA entity for one audit record in the audit_events table; Lombok generates its accessors,
 * builder and constructors. The type is stored through AuditEventTypeConverter as the constant's
 * name, and the timestamp is filled in on first persist when the caller left it empty.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

@Replicated("audit_event")
@Entity
@Table(name = "audit_events")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class AuditEvent {


    /**
     * Left null by callers; the persistence provider assigns the UUID on persist.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /* Когато е станало. */
    @Column(name = "occurred_at", nullable = false)
    private Instant occurredAt;

    /* Какво е станало. */
    @Convert(converter = AuditEventTypeConverter.class)
    @Column(name = "type", nullable = false, length = 40, updatable = false)
    private AuditEventType type;

    /* Кой го е направил. */
    @Column(name = "performed_by")
    private String performedBy;

    /* В коя каса. */
    @Column(name = "register_id")
    private UUID registerId;

    @Column(name = "shift_id")
    private UUID shiftId;

    /* Коя сметка е засегната. */
    @Column(name = "sale_id")
    private UUID saleId;

    /* Кой артикул е засегнат. */
    @Column(name = "article_id")
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    /* Колко.
       Дробни стойности -> точност 3 знака. */
    @Column(name = "quantity", precision = 12, scale = 3)
    private BigDecimal quantity;

    /**
     * Money value with two decimals, so at most ten digits before the point.
     */
    @Column(name = "amount", precision = 12, scale = 2)
    private BigDecimal amount;

    @Column(name = "details", columnDefinition = "text")
    private String details;

    @PrePersist
    void onCreate() {
        // A time set through the builder is kept; only a null is replaced with now, which keeps
        // the non-null occurred_at column satisfied.
        if (occurredAt == null) occurredAt = Instant.now();
    }
}
