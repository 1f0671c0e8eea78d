package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Map;
import java.util.UUID;

/**
 * A new entry in a journal.
 */
public record JournalEntryRequest(
  LocalTime scheduledTime,

  LocalDate entryDate,

  UUID clientId,

  /** Values by field key. */
  @NotNull
  Map<String, String> values,

  String correctiveAction,

  String note,

  UUID registerId,

  Boolean finished
) {

  /** An entry without the {@code finished} flag. */
  public JournalEntryRequest(LocalTime scheduledTime, LocalDate entryDate, UUID clientId,
                             Map<String, String> values, String correctiveAction, String note, UUID registerId) {
    // Leaves finished null, which the Boolean keeps apart from an explicit false. values is
    // checked for null only when a validator runs.
    this(scheduledTime, entryDate, clientId, values, correctiveAction, note, registerId, null);
  }
}
