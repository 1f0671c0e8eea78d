/*
 * Maps one row of haccp_suppliers, holding a partner's approval flag, food groups, contract
 * reference, approval time and approver, marked for replication under haccp_supplier.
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

/** The approval record for a supplying partner. */
@Replicated("haccp_supplier")
@Entity
@Table(name = "haccp_suppliers")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpSupplier {

    @Id
    private UUID id;

    /** The partner this record belongs to. */
    @Column(name = "partner_id", nullable = false)
    private UUID partnerId;

    /**
     * A primitive boolean, so a record built without setting it starts as false.
     */
    @Column(name = "approved", nullable = false)
    private boolean approved;

    /** e.g. "dairy, eggs" — what this partner supplies. */
    @Column(name = "food_groups", length = 500)
    private String foodGroups;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "contract_ref", length = 120)
    private String contractRef;

    /**
     * Nullable, and nothing in this class keeps it in step with the approved flag.
     */
    @Column(name = "approved_at")
    private Instant approvedAt;

    @Column(name = "approved_by")
    private String approvedBy;

    /**
     * The column is required, yet the builder leaves it null unless set.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
