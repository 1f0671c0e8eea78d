/*
 * Read view of a register, with its pairing details, last-seen time, address and location.
 */
package bg.market.sales.dto;

import java.time.Instant;
import java.util.UUID;

public record RegisterResponse(
        UUID id,
        String name,
        boolean active,
        Instant createdAt,
        String machineId,
        Instant pairedAt,
        Instant lastSeenAt,
        String address,
        UUID locationId) {

    /** Constructor without a location. */
    public RegisterResponse(UUID id, String name, boolean active, Instant createdAt,
                            String machineId, Instant pairedAt, Instant lastSeenAt,
                            String address) {
        // Passes every field to the canonical constructor and sets locationId to null, for callers
        // with no location to report.
        this(id, name, active, createdAt, machineId, pairedAt, lastSeenAt, address, null);
    }
}
