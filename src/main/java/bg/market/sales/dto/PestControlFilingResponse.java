package bg.market.sales.dto;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/** Which journal and which entry now carry the filing. */
public record PestControlFilingResponse(
        UUID journalId,
        String journalName,
        UUID entryId,
        java.time.LocalDate entryDate,
        UUID attachmentId,
        /** True when this protocol was already filed. */
        boolean alreadyFiled,
        /** What is still owed; empty when nothing. */
        List<String> owed) {

    public PestControlFilingResponse {
        // A null list becomes empty. Otherwise List.copyOf takes an immutable copy, so later
        // changes to the caller's list don't show through. List.copyOf also throws on null
        // elements.
        owed = owed == null ? List.of() : List.copyOf(owed);
    }

    /** Compatibility constructor — a fresh write, nothing owed. */
    public PestControlFilingResponse(UUID journalId, String journalName, UUID entryId,
                                     java.time.LocalDate entryDate, UUID attachmentId) {
        // Delegates with alreadyFiled false and owed empty.
        this(journalId, journalName, entryId, entryDate, attachmentId, false, List.of());
    }

    /** Compatibility constructor — nothing owed. */
    public PestControlFilingResponse(UUID journalId, String journalName, UUID entryId,
                                     java.time.LocalDate entryDate, UUID attachmentId, boolean alreadyFiled) {
        // Delegates with owed empty.
        this(journalId, journalName, entryId, entryDate, attachmentId, alreadyFiled, List.of());
    }
}
