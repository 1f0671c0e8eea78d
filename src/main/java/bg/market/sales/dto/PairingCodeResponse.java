package bg.market.sales.dto;

import java.time.Instant;
import java.util.UUID;

/**
 * A pairing code and the moment it stops being valid.
 */
public record PairingCodeResponse(
        String code,
        Instant validUntil,
        /** Seconds until validUntil. */
        long secondsRemaining,
        /** The location the code pairs to. */
        java.util.UUID locationId) {}
