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

/** The record of when, and by whom, the HACCP system was last changed. */
@Replicated("haccp_system_stamp")
@Entity
@Table(name = "haccp_system_stamp")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpSystemStamp {

    /** The key of the current stamp row. */
    public static final String CURRENT = "CURRENT";

    /**
     * The id is a UUID separate from the key, so the current row is looked up by stampKey, not by
     * id.
     */
    @Id
    private UUID id;

    /**
     * At most 20 characters; CURRENT marks the row that is read.
     */
    @Column(name = "stamp_key", nullable = false, length = 20)
    private String stampKey;

    /** When the system last changed. */
    @Column(name = "changed_at", nullable = false)
    private Instant changedAt;

    /**
     * This may be null, while changedAt is always required.
     */
    @Column(name = "changed_by")
    private String changedBy;
}
