/*
 * Stores one article line of a sale with the price, VAT, discount, markdown and cost values as
 * they were when the line was added. A line is never deleted from the bill; it is flagged as
 * removed with who removed it and when. Each line points to its required parent Sale. On first
 * save the line stamps its own creation time and marks activity on that sale. clientLineId lets a
 * retried submission from the till be recognised.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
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
 * One article line of a {@link Sale}. A line taken off the bill stays as a row with
 * {@code removed = true}. The entity name must stay {@code SaleLine}: article merges build their
 * queries from the simple class name.
 */
@Entity
@Replicated("sale_line")
@Table(name = "sale_lines")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SaleLine {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /**
     * Required and loaded lazily, so reading its fields needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "sale_id", nullable = false)
    private Sale sale;

    /**
     * Sale.lines is ordered by this field, so it also sets the order of the lines on the bill.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /**
     * A plain id, not a relation, so article details are held in the snapshot fields below.
     */
    @Column(name = "article_id", nullable = false)
    private UUID articleId;

    @Column(name = "article_name")
    private String articleName;

    @Column(name = "group_name")
    private String groupName;

    /** VAT rate in percent; null is read as 20 %. */
    @Column(name = "vat_percent", precision = 5, scale = 2)
    private BigDecimal vatPercent;

    /** Sold by weight. */
    @Column(name = "weighted", nullable = false)
    private boolean weighted;

    /** Fractional quantities keep 3 decimal places. */
    @Column(name = "quantity", nullable = false, precision = 12, scale = 3)
    private BigDecimal quantity;

    @Column(name = "unit_price", nullable = false, precision = 12, scale = 2)
    private BigDecimal unitPrice;

    /**
     * Stored as given; this entity does not compute it from quantity and unitPrice.
     */
    @Column(name = "line_total", nullable = false, precision = 12, scale = 2)
    private BigDecimal lineTotal;

    /** Whether the loyalty discount may apply to this line. */
    @Column(name = "discount_eligible", nullable = false)
    private boolean discountEligible;

    /** The article's promotion percent when the line was added. */
    @Column(name = "promotion_percent_snapshot", precision = 5, scale = 2)
    private BigDecimal promotionPercentSnapshot;

    /** Never null; zero when the line has no discount. */
    @Column(name = "discount_amount", nullable = false, precision = 12, scale = 2)
    private BigDecimal discountAmount;

    /**
     * Stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "discount_source", length = 20)
    private DiscountSource discountSource;

    /** The till's own id for the line, so a retried submission is not added twice. */
    @Column(name = "client_line_id")
    private UUID clientLineId;

    /**
     * Markdown references and the earlier price are null when the line was not marked down.
     */
    @Column(name = "markdown_id")
    private UUID markdownId;

    @Column(name = "markdown_batch_id")
    private UUID markdownBatchId;

    /** The unit price before the markdown. */
    @Column(name = "markdown_previous_price", precision = 12, scale = 2)
    private BigDecimal markdownPreviousPrice;

    /** Cost of the line; null when unknown. */
    @Column(name = "cost_amount", precision = 12, scale = 2)
    private BigDecimal costAmount;

    /**
     * Removed lines stay in Sale.lines, so anyone summing a bill must skip them.
     */
    @Column(name = "removed", nullable = false)
    private boolean removed;

    @Column(name = "removed_by")
    private String removedBy;

    @Column(name = "removed_at")
    private Instant removedAt;

    /**
     * Fills the creation time only when the caller left it empty, and counts a new line as
     * activity on its sale: adding a line alone does not change the sale's own row.
     */
    @PrePersist
    void onCreate() {
        // The line's creation time can be supplied by the caller, for example a replicated row,
        // and is then kept.
        if (createdAt == null) createdAt = Instant.now();
        // Only the in-memory Sale is changed here. It reaches the database when that Sale is
        // managed and flushed, and Sale's own update callback then stamps the time again.
        if (sale != null) sale.setLastActivityAt(Instant.now());
    }
}
