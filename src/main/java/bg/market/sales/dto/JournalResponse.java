/*
 * Returns a journal definition to the client, with the kind given three ways (enum, display title
 * and plain string code) plus its units, schedule, fields and a separate form list.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.JournalKind;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public record JournalResponse(
        UUID id,
        String name,
        JournalKind kind,
        String kindTitle,
        boolean active,
        boolean inTasks,
        boolean onDemand,
        String instructions,
        int sortOrder,
        Instant activeSince,
        List<FoodSafetyDtos.JournalUnitDto> units,
        List<FoodSafetyDtos.JournalScheduleDto> schedule,
        List<FoodSafetyDtos.JournalField> fields,
        List<FoodSafetyDtos.JournalField> form,
        /** The name of {@code kind} as a string. */
        String kindCode) {

    /**
     * Derives kindCode from the enum name, so a kind constant X gives kindCode "X" and a null kind
     * gives null.
     */
    public JournalResponse(UUID id, String name, JournalKind kind, String kindTitle,
                           boolean active, boolean inTasks, boolean onDemand, String instructions, int sortOrder,
                           Instant activeSince, List<FoodSafetyDtos.JournalUnitDto> units,
                           List<FoodSafetyDtos.JournalScheduleDto> schedule, List<FoodSafetyDtos.JournalField> fields, List<FoodSafetyDtos.JournalField> form) {
        this(id, name, kind, kindTitle, active, inTasks, onDemand, instructions, sortOrder, activeSince, units, schedule,
                fields,form, kind == null ? null : kind.name());
    }
}
