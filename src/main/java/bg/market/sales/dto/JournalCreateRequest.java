/*
 * Carries a new journal's definition from the client, with a required non-blank name and the kind
 * as a raw string code. It implements JournalDefinition, the same interface as
 * JournalUpdateRequest, so both shapes can be read alike.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.JournalKind;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

/**
 * A new journal with its schedule and fields.
 */
public record JournalCreateRequest(
        @NotBlank
        String name,

        String kind,

        boolean active,

        boolean inTasks,

        boolean onDemand,

        String instructions,

        Integer sortOrder,

        List<FoodSafetyDtos.JournalUnitDto> units,

        List<FoodSafetyDtos.JournalScheduleDto> schedule,

        List<FoodSafetyDtos.JournalField> fields
) implements JournalDefinition {

    /**
     * Typed convenience constructor: the JournalKind is stored by its enum name and a null kind
     * stays null, while the canonical constructor accepts any string, including codes JournalKind
     * does not know.
     */
    public JournalCreateRequest(String name, JournalKind kind, boolean active, boolean inTasks, boolean onDemand, String instructions, Integer sortOrder, List<FoodSafetyDtos.JournalUnitDto> units, List<FoodSafetyDtos.JournalScheduleDto> schedule, List<FoodSafetyDtos.JournalField> fields) {
        this(name, kind == null ? null : kind.name(), active, inTasks, onDemand, instructions, sortOrder, units, schedule, fields);
    }
}
