/*
 * JPA entity for a journal and the units and schedule times it owns. Both child lists are mapped
 * by their journal field, cascade every operation and remove orphans, so adding items to or
 * removing them from the lists is how children are created and deleted. The kind column is kept as
 * a raw string behind hand-written accessors, so a code this version cannot map still survives a
 * load and a save. Lombok generates the remaining getters, setters, builder and constructors.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A daily food-safety journal: its units, its reminder times and the form its entries are
 * filled in with ({@code fieldsJson}). Entries and attachments point to the journal; the journal
 * holds no collection of them.
 * <p>
 * The kind is stored as the code the writing version knew, so a code written by a newer version
 * survives a save here; {@link #getKind()} reads it as a {@link JournalKind}, null when unknown.
 */
@Replicated("journal")
@Entity
@Table(name = "journals")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Journal {

    /**
     * Ids are not generated here, so the caller must set one before persisting.
     */
    @Id
    private UUID id;

    @Column(name = "name", nullable = false)
    private String name;

    /**
     * The kind's code, normally a {@link JournalKind} constant name; accessed through
     * {@link #getKind()}, {@link #getKindCode()} and {@link #setKind(JournalKind)}.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    @Column(name = "kind", length = 40)
    private String kind;

    @Column(name = "active", nullable = false)
    private boolean active;

    /** Shown among the day's tasks. */
    @Column(name = "in_tasks", nullable = false)
    private boolean inTasks;

    /** Filled in when something happens rather than on a schedule. */
    @Column(name = "on_demand", nullable = false)
    private boolean onDemand;

    @Column(name = "instructions", columnDefinition = "TEXT")
    private String instructions;

    /** The order journals are listed in. */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /** Since when the journal is kept; null when never activated. */
    @Column(name = "active_since")
    private Instant activeSince;

    /** The entry form as JSON; null for an empty form. */
    @Column(name = "fields_json", columnDefinition = "TEXT")
    private String fieldsJson;

    @OneToMany(mappedBy = "journal", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("sortOrder ASC")
    @Builder.Default
    private List<JournalUnit> units = new ArrayList<>();

    /**
     * Sorted by checkTime when the collection is loaded; items added in memory are not reordered.
     */
    @OneToMany(mappedBy = "journal", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("checkTime ASC")
    @Builder.Default
    private List<JournalScheduleTime> scheduleTimes = new ArrayList<>();

    /** The kind, or null for no code or a code this version does not know. */
    public JournalKind getKind() {
        // Both a missing code and an unknown one read here as null, so a caller that must tell
        // them apart uses getKindCode.
        return JournalKind.known(kind);
    }

    /** The stored code as it is, known or not. */
    public String getKindCode() {
        return kind;
    }

    /** Stores the kind's constant name; null clears it. */
    public void setKind(JournalKind kind) {
        // Writes name(), so renaming a JournalKind constant changes what is stored and makes rows
        // written under the old name read back as null.
        this.kind = kind == null ? null : kind.name();
    }
}
