package bg.market.sales.haccp;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.time.LocalDate;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A registered cold-storage unit of the business (a freezer, a fridge, a
 * chilled counter) with its thermometer and last check date. The unit belongs
 * to a journal and is replicated.
 */
@Replicated("haccp_cold_unit")
@Entity
@Table(name = "haccp_cold_units")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpColdUnit {

    /**
     * The id has no generated-value strategy, so the caller must set it before saving.
     */
    @Id
    private UUID id;

    /**
     * Required, so a unit cannot be stored outside a journal.
     */
    @Column(name = "journal_id", nullable = false)
    private UUID journalId;

    @Column(name = "unit_name", nullable = false)
    private String unitName;

    @Column(name = "room_id")
    private UUID roomId;

    /**
     * Column lengths cap the text: purpose at 30, thermometer at 120 and note at 500 characters.
     */
    @Column(name = "purpose", length = 30)
    private String purpose;

    @Column(name = "thermometer", length = 120)
    private String thermometer;

    @Column(name = "thermometer_checked")
    private LocalDate thermometerChecked;

    @Column(name = "note", length = 500)
    private String note;

    /**
     * Required, and nothing in this entity fills it, so every writer must set it.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
