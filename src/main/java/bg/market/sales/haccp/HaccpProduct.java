/*
 * Maps one haccp_products row to a JPA entity holding a product's name, process and free-text
 * HACCP descriptions, with Lombok accessors and an all-field builder. The id has no generator, so
 * callers assign the UUID.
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
 * One product of the HACCP product list, with its process, description,
 * packaging, storage, shelf-life, labelling and allergen texts.
 */
@Replicated("haccp_product")
@Entity
@Table(name = "haccp_products")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HaccpProduct {

    @Id
    private UUID id;

    @Column(name = "name", nullable = false, length = 200)
    private String name;

    /**
     * Required and stored apart from the display name. Nothing here derives it, so callers fill it
     * on every insert.
     */
    @Column(name = "name_key", nullable = false, length = 200)
    private String nameKey;

    /**
     * Required, and at most 30 characters in the mapped column.
     */
    @Column(name = "process", nullable = false, length = 30)
    private String process;

    @Column(name = "characteristics", length = 1000)
    private String characteristics;

    // Stored in the use_text column.
    @Column(name = "use_text", length = 1000)
    private String useText;

    @Column(name = "packaging", length = 1000)
    private String packaging;

    @Column(name = "storage_conditions", length = 1000)
    private String storageConditions;

    @Column(name = "shelf_life", length = 1000)
    private String shelfLife;

    @Column(name = "labelling", length = 1000)
    private String labelling;

    @Column(name = "special_requirements", length = 1000)
    private String specialRequirements;

    @Column(name = "allergens", length = 500)
    private String allergens;

    @Column(name = "allergens_module", length = 500)
    private String allergensModule;

    /**
     * Primitive, so a product built without it gets 0. HaccpProductRepository sorts by this first,
     * so equal values fall back to name order.
     */
    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;

}
