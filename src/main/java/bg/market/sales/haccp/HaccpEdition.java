/*
 * JPA entity for one approved revision of a checklist, stored in haccp_editions and tagged for
 * replication as haccp_edition. It records the revision number, who approved it, when and why, the
 * answers as JSON, an effective date, an invalidation marker and a signed declaration. Lombok
 * supplies the getters, per-field setters, a builder and both constructors.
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
 * Одобрено издание на чек-листа — една ревизия.
 */
@Getter
@Replicated("haccp_edition")
@Entity
@Table(name = "haccp_editions")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpEdition {

    /**
     * There is no generated-value mapping, so the caller must assign the UUID before persisting.
     */
    @Setter
    @Id
    private UUID id;

    /**
     * A primitive int, so a builder call that omits it yields 0; the repository orders by this to
     * find the latest edition.
     */
    @Setter
    @Column(name = "edition", nullable = false)
    private int edition;

    /**
     * Required. The repository takes the minimum over all rows as the earliest approval.
     */
    @Setter
    @Column(name = "approved_at", nullable = false)
    private Instant approvedAt;

    @Setter
    @Column(name = "approved_by")
    private String approvedBy;

    @Setter
    @Column(name = "reason", nullable = false)
    private String reason;

    @Setter
    @Column(name = "documents")
    private String documents;

    /** Отговорите на чек-листа като JSON текст. */
    @Setter
    @Column(name = "answers_json")
    private String answersJson;

    /**
     * A calendar date with no time part; it may be null, unlike approvedAt.
     */
    @Setter
    @Column(name = "effective_from")
    private LocalDate effectiveFrom;

    /** Маркировка, че изданието е обезсилено. */
    @Setter
    @Column(name = "invalidated")
    private String invalidated;

    /** Файлът на подписаната декларация. */
    @Setter
    @Column(name = "declaration_file")
    private UUID declarationFile;

    @Setter
    @Column(name = "declaration_signed_at")
    private LocalDate declarationSignedAt;

}
