/*
 * Maps one haccp_people row to a JPA entity with Lombok accessors, a no-argument constructor for
 * JPA and an all-field builder. The id has no generator, so callers assign the UUID before saving.
 */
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
 * The HACCP record of a person, linked to an employee: position, handled-food
 * flag, roles, medical-document details and training dates.
 */
@Replicated("haccp_person")
@Entity
@Table(name = "haccp_people")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpPerson {

    @Id
    private UUID id;

    /**
     * Non-null, because each person belongs to one employee, the key that
     * HaccpPersonRepository.findByEmployeeId searches on.
     */
    @Column(name = "employee_id", nullable = false)
    private UUID employeeId;

    @Column(name = "position", length = 120)
    private String position;

    /**
     * Primitive, so it is never null, and it is false when left unset.
     */
    @Column(name = "handles_unpacked", nullable = false)
    private boolean handlesUnpacked;

    @Column(name = "roles", length = 500)
    private String roles;

    @Column(name = "medical_doc_kind", length = 120)
    private String medicalDocKind;

    @Column(name = "medical_valid_until")
    private LocalDate medicalValidUntil;

    @Column(name = "home_address", length = 255)
    private String homeAddress;

    @Column(name = "phone", length = 60)
    private String phone;

    @Column(name = "skills", length = 255)
    private String skills;

    @Column(name = "induction_date")
    private LocalDate inductionDate;

    @Column(name = "last_training_date")
    private LocalDate lastTrainingDate;

    /**
     * Non-null and filled by nothing here, so callers set it before each save.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;

    @Column(name = "content_changed_at")
    private Instant contentChangedAt;

    /**
     * A null value never matches findByHiredOnGreaterThanEqual.
     */
    @Column(name = "hired_on")
    private LocalDate hiredOn;

}
