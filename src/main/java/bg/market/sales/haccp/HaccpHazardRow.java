/*
 * Maps one hazard-analysis grid row to the haccp_hazard_rows table as a JPA entity, with Lombok
 * generating accessors, constructors and a builder. Product, step and hazard are required, and
 * they are the same inputs HaccpIds.hazardRow turns into a stable id.
 */
package bg.market.sales.haccp;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The replicated type name haccp_hazard_row is not in the set HaccpJournalCheckReplicationHook
 * watches, so applying such a row leaves the journal check's cached verdict in place.
 */
@Replicated("haccp_hazard_row")
@Entity
@Table(name = "haccp_hazard_rows")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
/**
 * One row of the plan's hazard-analysis grid: a hazard at a step of a product, with its likelihood,
 * severity, control, outcome and CCP number.
 */
public class HaccpHazardRow {

    /**
     * No generator is declared, so the id must be assigned before saving, for example from
     * HaccpIds.hazardRow.
     */
    @Id
    private UUID id;

    @Column(name = "product", nullable = false, length = 30)
    private String product;

    @Column(name = "step", nullable = false, length = 40)
    private String step;

    @Column(name = "hazard", nullable = false, length = 40)
    private String hazard;

    @Column(name = "likelihood", length = 2)
    private String likelihood;

    @Column(name = "severity", length = 2)
    private String severity;

    @Column(name = "control", length = 1000)
    private String control;

    @Column(name = "outcome", length = 10)
    private String outcome;

    @Column(name = "ccp_no", length = 10)
    private String ccpNo;

    @Column(name = "reasoning", length = 500)
    private String reasoning;

    @Column(name = "enabled", nullable = false)
    private boolean enabled;

    @Column(name = "origin", nullable = false, length = 10)
    private String origin;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "content_changed_at", nullable = false)
    private Instant contentChangedAt;
}
