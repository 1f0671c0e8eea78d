/*
 * JPA entity for a till record that is replicated to the other tills. It holds the till's name,
 * active flag and store, its binding to a machine, and the times it was created, paired and last
 * seen. machine_id is declared unique, so one machine backs at most one register. The @PrePersist
 * hook runs before the first insert, so a createdAt set through the builder is kept and a missing
 * one gets the current instant.
 */
package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A till (каса). A till machine is bound to its register by {@code machineId}, which is the
 * machine's replication node id; {@code address} is where the other tills reach it.
 */
@Entity
@Replicated("register")
@Table(name = "registers")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Register {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /** Unique ignoring case; the services check it. */
    @Column(name = "name", nullable = false)
    private String name;

    /** A new register is active; a deactivated one can no longer open shifts. */
    @Column(name = "active", nullable = false)
    @Builder.Default
    private boolean active = true;

    /**
     * Not nullable, yet onCreate fills it when it is left null, so a builder may omit it.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    /** The node id of the machine this register is; null while no machine is bound. */
    @Column(name = "machine_id", length = 64, unique = true)
    private String machineId;

    /**
     * Null until a machine has been paired with this register.
     */
    @Column(name = "paired_at")
    private Instant pairedAt;

    @Column(name = "last_seen_at")
    private Instant lastSeenAt;

    /** The till's base URL, or the literal {@code relay} when it is reached only that way. */
    @Column(name = "address")
    private String address;

    /** The store the register stands in; null for none. */
    @Column(name = "location_id")
    private UUID locationId;

    /**
     * Fills the creation time only when the caller left it empty.
     */
    @PrePersist
    void onCreate() {
        // Only a null value is replaced, so a creation time supplied by the caller survives
        // persist.
        if (createdAt == null) createdAt = Instant.now();
    }
}
