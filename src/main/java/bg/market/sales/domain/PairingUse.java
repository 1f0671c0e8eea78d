/*
 * JPA entity recording one successful join. The code and the register are stored as plain UUID
 * columns, not JPA relations, so JPA neither loads the referenced rows nor cascades any operation
 * to them.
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
 * Record of one enrolment through a pairing code: which code, which register, which machine.
 * Kept only on the till that accepted the join, like the code it records.
 */
@Entity
@Table(name = "pairing_uses")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PairingUse {

    /**
     * Assigned by the persistence provider on persist, so it is null on a freshly built instance.
     */
    @Id
    @GeneratedValue
    private UUID id;

    @Column(name = "code_id", nullable = false)
    private UUID codeId;

    @Column(name = "register_id", nullable = false)
    private UUID registerId;

    /**
     * Nullable, so a use can be recorded without a machine id; the length of 64 matches
     * Register.machineId.
     */
    @Column(name = "machine_id", length = 64)
    private String machineId;

    @Column(name = "used_at", nullable = false)
    private Instant usedAt;
}
