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
 * Единица оборудване на обекта.
 */
@Getter
@Replicated("haccp_equipment")
@Entity
@Table(name = "haccp_equipment")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpEquipment {

    /**
     * Primary key. It is set by the caller, since no generation strategy is declared.
     */
    @Setter
    @Id
    private UUID id;

    /** Код на вида оборудване. */
    @Setter
    @Column(name = "kind", nullable = false, length = 30)
    private String kind;

    /**
     * Up to 120 characters, the same limit as name_key.
     */
    @Setter
    @Column(name = "name", nullable = false, length = 120)
    private String name;

    /** Нормализираното име. */
    @Setter
    @Column(name = "name_key", nullable = false, length = 120)
    private String nameKey;

    /** Стаята, в която се намира. */
    @Setter
    @Column(name = "room_id")
    private UUID roomId;

    /** Кога последно е минала проверката. */
    @Setter
    @Column(name = "last_check")
    private LocalDate lastCheck;

    /**
     * Optional free text, up to 500 characters.
     */
    @Setter
    @Column(name = "note", length = 500)
    private String note;

    /** Колко такива има; може да е {@code null}. */
    @Setter
    @Column(name = "quantity")
    private Integer quantity;

    /** За какво служи единицата. */
    @Setter
    @Column(name = "purpose", length = 255)
    private String purpose;

    /**
     * A primitive int, so an entity built without it sorts with 0. The repository breaks ties by
     * name.
     */
    @Setter
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Required by the column, so it must be set before every insert and update.
     */
    @Setter
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

}
