package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One completed journal entry: several {@link JournalEntryValue unit-value rows} filled in
 * by the responsible worker. An entry may be marked as deviating from the target with a
 * {@code correctiveAction} note.
 * <p>
 * {@code scheduledTime} links the entry to a reminder slot of the journal (if any);
 * {@code completedAt} is the moment the entry was actually completed.
 */
@Replicated("journal_entry")
@Entity
@Table(name = "journal_entries")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class JournalEntry {

    /**
     * Ids are not generated here, so the caller must set one before persisting.
     */
    @Id
    private UUID id;

    /**
     * Required and loaded lazily, so reading its fields needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "journal_id", nullable = false)
    private Journal journal;

    /** The reminder slot being closed; null when the entry has no slot link. */
    @Column(name = "scheduled_time")
    private LocalTime scheduledTime;

    /** The business day the entry belongs to. */
    @Column(name = "entry_date", nullable = false)
    private LocalDate entryDate;

    /**
     * The completion instant. entryDate is the business day, so the two may fall on different
     * calendar dates.
     */
    @Column(name = "completed_at", nullable = false)
    private Instant completedAt;

    @Column(name = "completed_by")
    private String completedBy;

    @Column(name = "completed_by_user_id")
    private UUID completedByUserId;

    @Column(name = "register_id")
    private UUID registerId;

    /** true - the entry deviates from the target. */
    @Column(name = "deviation", nullable = false)
    private boolean deviation;

    /** Justification of the deviation. */
    @Column(name = "corrective_action", columnDefinition = "TEXT")
    private String correctiveAction;

    @Column(name = "note", columnDefinition = "TEXT")
    private String note;

    /** Pending entry whose values still need to be filled in. */
    @Column(name = "pending", nullable = false)
    private boolean pending;

    /** Kind of the object the entry originates from. */
    @Column(name = "source_kind", length = 30)
    private String sourceKind;

    /** Id of the object the entry originates from. */
    @Column(name = "source_id")
    private UUID sourceId;

    /** Snapshot of the covered goods as JSON. */
    @Column(name = "goods_json", columnDefinition = "TEXT")
    private String goodsJson;

    @OneToMany(mappedBy = "entry", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sortOrder ASC")
    @Builder.Default
    private List<JournalEntryValue> values = new ArrayList<>();
}
