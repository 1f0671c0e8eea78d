package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One measured unit inside a {@link JournalEntry}: the name of the unit + the worker's
 * reading + an optional label. {@code deviation} means the reading is off the target.
 */
@Replicated("journal_entry_value")
@Entity
@Table(name = "journal_entry_values")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalEntryValue {

    /**
     * Not generated, so the caller sets it before persisting.
     */
    @Id
    private UUID id;

    /**
     * Owning side of JournalEntry.values. It must point to the entry whose list holds this row.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "entry_id", nullable = false)
    private JournalEntry entry;

    /** Name of the measured unit. */
    @Column(name = "unit_name", nullable = false)
    private String unitName;

    /** The measured reading. */
    @Column(name = "value", columnDefinition = "TEXT")
    private String value;

    @Column(name = "label")
    private String label;

    /** Order within the entry. */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * A flag for this reading alone, separate from JournalEntry.deviation. Nothing in this class
     * keeps the two in step.
     */
    @Column(name = "deviation", nullable = false)
    private boolean deviation;
}
