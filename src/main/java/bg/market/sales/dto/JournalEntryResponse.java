/*
 * Returns one journal entry to the client with its raw values, rendered items and attachments, and
 * for entries tied to a source, the source reference, goods and later steps. The compact
 * constructor makes goods and steps non-null, and the shorter constructors fill the trailing
 * components with empty lists, false or null. notYetDue combines pending with the steps to tell
 * whether the next open step still lies ahead.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.JournalKind;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record JournalEntryResponse(
        UUID id,
        UUID journalId,
        String journalName,
        JournalKind kind,
        LocalTime scheduledTime,
        LocalDate entryDate,
        Instant completedAt,
        String completedBy,
        boolean deviation,
        String correctiveAction,
        String note,
        Map<String, String> values,
        List<FoodSafetyDtos.EntryValue> items,
        List<JournalAttachmentResponse> attachments,
        boolean pending,
        String sourceKind,
        UUID sourceId,
        List<FoodSafetyDtos.DeliveryGoods> goods,
        List<FoodSafetyDtos.LaterStepDue> steps) {

    /** {@code goods} and {@code steps} are never null. */
    public JournalEntryResponse {
        // Replacing null here covers every constructor, so notYetDue and other readers can call
        // steps.isEmpty() and iterate without null checks; a non-null list is kept as passed.
        goods = goods == null ? List.of() : goods;
        steps = steps == null ? List.of() : steps;
    }

    /** An entry without later steps. */
    public JournalEntryResponse(UUID id, UUID journalId, String journalName, JournalKind kind,
                                LocalTime scheduledTime, LocalDate entryDate, Instant completedAt,
                                String completedBy, boolean deviation, String correctiveAction, String note,
                                Map<String, String> values, List<FoodSafetyDtos.EntryValue> items,
                                List<JournalAttachmentResponse> attachments, boolean pending,
                                String sourceKind, UUID sourceId, List<FoodSafetyDtos.DeliveryGoods> goods) {
        // Delegates with an empty steps list; goods is passed through and still replaced by an
        // empty list when null.
        this(id, journalId, journalName, kind, scheduledTime, entryDate, completedAt, completedBy, deviation,
                correctiveAction, note, values, items, attachments, pending, sourceKind, sourceId, goods, List.of());
    }

    /** A completed entry without source, goods or later steps. */
    public JournalEntryResponse(UUID id, UUID journalId, String journalName, JournalKind kind,
                                LocalTime scheduledTime, LocalDate entryDate, Instant completedAt,
                                String completedBy, boolean deviation, String correctiveAction, String note,
                                Map<String, String> values, List<FoodSafetyDtos.EntryValue> items,
                                List<JournalAttachmentResponse> attachments) {
        // A completed entry: pending is false, sourceKind and sourceId are null, and goods and
        // steps are empty, so notYetDue returns false for it.
        this(id, journalId, journalName, kind, scheduledTime, entryDate, completedAt, completedBy, deviation,
                correctiveAction, note, values, items, attachments, false, null, null, List.of());
    }

    /** True when the entry is pending and its first open step is not due yet. */
    public boolean notYetDue() {
        // Entries that are not pending, or that have no steps, are never reported as not yet due.
        if (!pending || steps.isEmpty()) return false;
        // Only the first step, in list order, whose done flag is false decides: the result is true
        // when that step is not due. Example: steps [done, open and not due, open and due] give
        // true; when every step is done, orElse yields false.
        return steps.stream()
                .filter(s -> !s.done())
                .findFirst()
                .map(s -> !s.due())
                .orElse(false);
    }
}
