package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named unit a {@link Journal} can be tracked in. Units are catalogued per
 * journal, so different journals may offer different measures.
 */
@Replicated("journal_unit")
@Entity
@Table(name = "journal_units")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalUnit {
    /**
     * No generated-value strategy is declared, so the id must be assigned before the row is
     * persisted.
     */
    @Id
    private UUID id;

    /**
     * Each unit belongs to exactly one journal, which is required. The journal is fetched lazily,
     * so it is loaded only when first accessed.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "journal_id", nullable = false)
    private Journal journal;

    /** The unit's name. */
    @Column(nullable = false)
    private String name;

    /** The order this unit is listed in. */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /** The lowest value for this unit — null leaves it unbounded. */
    @Column(name = "min_value", precision = 7, scale = 2)
    private BigDecimal minValue;

    /** The highest value for this unit — null leaves it unbounded. */
    @Column(name = "max_value", precision = 7, scale = 2)
    private BigDecimal maxValue;

}
