/*
 * JPA entity that links an article group to a food group code from the food-safety scheme,
 * replicated under haccp_food_group_map. The code may be a group, an item within a group, or the
 * not-food marker.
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

/**
 * Картата група артикули -> група храни от схемата на БАБХ.
 */
@Getter
@Replicated("haccp_food_group_map")
@Entity
@Table(name = "haccp_food_group_map")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpFoodGroupMap {

    /**
     * Assigned by the caller, since no generation strategy is mapped.
     */
    @Setter
    @Id
    private UUID id;

    @Setter
    @Column(name = "article_group_id", nullable = false)
    private UUID articleGroupId;

    /** Код ({@link HaccpFoodGroups#codes}) или -, ако групата изобщо не е храна. */
    @Setter
    @Column(name = "food_group", nullable = false, length = 20)
    private String foodGroup;

    /**
     * Required column, so it must be set before saving.
     */
    @Setter
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

}
