/*
 * JPA entity for a join code, holding its creation and expiry times, its creator, a revoked flag
 * and an optional store. Whether a code may be used depends on both revoked and validUntil.
 * Nothing in the entity enforces either, so every lookup that matches a code must check both.
 */
package bg.market.sales.domain;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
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
 * A short-lived code another till uses to join the group, usable until {@code validUntil}
 * unless revoked. It may name the store the joining register is assigned to.
 * <p>
 * Not replicated: a code is matched in the database of the till that shows it, and only that
 * till publishes it to the connection server and asks its manager to approve the join.
 */
@Entity
@Table(name = "pairing_codes")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PairingCode {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /** The code itself, 10 characters. */
    @Column(name = "code", nullable = false, length = 10)
    private String code;

    /**
     * createdAt and validUntil are both required, and the code's lifetime is the gap between them,
     * which the caller chooses when building it.
     */
    @Column(name = "created_at", nullable = false)
    private Instant createdAt;

    @Column(name = "valid_until", nullable = false)
    private Instant validUntil;

    /**
     * Up to 128 characters and nullable, so a code may be stored without naming who made it.
     */
    @Column(name = "created_by", length = 128)
    private String createdBy;

    /** A revoked code matches nothing any more. */
    @Column(name = "revoked", nullable = false)
    private boolean revoked;

    /** The store registers enrolled with this code are assigned to; null for none. */
    @Column(name = "location_id")
    private UUID locationId;
}
