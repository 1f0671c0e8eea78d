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
 * Stored HACCP questionnaire answers as a JSON blob, one row per
 * {@link #profileKey profile key}.
 */
@Replicated("haccp_profile")
@Entity
@Table(name = "haccp_profile")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpProfile {

    // Profile key of the current profile.
    public static final String CURRENT = "CURRENT";

    /**
     * Assigned by callers, since rows are looked up by profileKey rather than by id.
     */
    @Id
    private UUID id;

    /**
     * At most 20 characters, which CURRENT fits.
     */
    @Column(name = "profile_key", nullable = false, length = 20)
    private String profileKey;

    /**
     * Required, so a profile with no answers still needs a JSON value.
     */
    @Column(name = "answers_json", nullable = false)
    private String answersJson;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

    @Column(name = "updated_by")
    private String updatedBy;
}
