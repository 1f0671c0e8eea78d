/*
 * Maps one row of haccp_rooms: a named room with optional purpose, floor area, surfaces, sink
 * counts and note, plus a sort position and update time, marked for replication under haccp_room.
 */
package bg.market.sales.haccp;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A premises room or zone in the HACCP register. */
@Replicated("haccp_room")
@Entity
@Table(name = "haccp_rooms")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpRoom {

    @Id
    private UUID id;

    @Column(name = "name", nullable = false, length = 120)
    private String name;

    @Column(name = "name_key", nullable = false, length = 120)
    private String nameKey;

    @Column(name = "purpose")
    private String purpose;

    /**
     * Stored with two decimals and at most eight digits, so the largest area that fits is
     * 999999.99.
     */
    @Column(name = "area_m2", precision = 8, scale = 2)
    private BigDecimal areaM2;

    @Column(name = "surfaces")
    private String surfaces;

    /**
     * The sink counts are boxed and may be null, unlike the primitive sortOrder, which defaults to
     * 0.
     */
    @Column(name = "hand_sinks")
    private Integer handSinks;

    @Column(name = "tool_sinks")
    private Integer toolSinks;

    @Column(name = "note", length = 500)
    private String note;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
