package bg.market.sales.dto;

import bg.market.sales.domain.JournalKind;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.UUID;

public record PendingJournalCheckResponse(
        UUID journalId,
        String journalName,
        JournalKind kind,
        LocalTime scheduledTime,
        List<String> units,
        List<FoodSafetyDtos.JournalField> form,
        String instructions,
        boolean overdue,
        /** The entry awaiting completion, if any. */
        UUID entryId,
        /** The date the entry is filed under. */
        LocalDate entryDate,
        String title,
        /** Values already recorded for the entry; never null. */
        List<FoodSafetyDtos.EntryValue> prefilled,
        /** Goods attached to the check; never null. */
        List<FoodSafetyDtos.DeliveryGoods> goods,
        boolean partial,
        String step,
        LocalTime dueTime,
        boolean upcoming,
        /** Steps with their due times; never null. */
        List<FoodSafetyDtos.LaterStepDue> steps) {

    /**
     * Compact constructor. A null prefilled, goods or steps becomes an empty immutable list, so
     * callers can iterate these three without null checks.
     */
    public PendingJournalCheckResponse {
        prefilled = prefilled == null ? List.of() : prefilled;
        goods = goods == null ? List.of() : goods;
        steps = steps == null ? List.of() : steps;
    }

    /** Constructor without the multi-step fields. */
    public PendingJournalCheckResponse(UUID journalId, String journalName, JournalKind kind,
                                       LocalTime scheduledTime, List<String> units,
                                       List<FoodSafetyDtos.JournalField> form, String instructions,
                                       boolean overdue, UUID entryId, LocalDate entryDate,
                                       String title, List<FoodSafetyDtos.EntryValue> prefilled,
                                       List<FoodSafetyDtos.DeliveryGoods> goods) {
        // Single-step form. partial and upcoming are false, step and dueTime are null, and steps
        // is empty.
        this(journalId, journalName, kind, scheduledTime, units, form, instructions, overdue,
                entryId, entryDate, title, prefilled, goods, false, null, null, false, List.of());
    }

    /** Constructor without a pending entry and without goods. */
    public PendingJournalCheckResponse(UUID journalId, String journalName, JournalKind kind,
                                       LocalTime scheduledTime, List<String> units,
                                       List<FoodSafetyDtos.JournalField> form, String instructions, boolean overdue) {
        // Form with no pending entry. entryId, entryDate and title are null, and prefilled and
        // goods are empty lists.
        this(journalId, journalName, kind, scheduledTime, units, form, instructions, overdue,
                null, null, null, List.of(), List.of());
    }
}
