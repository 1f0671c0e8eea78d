package bg.market.sales.dto;

import java.time.Instant;
import java.util.UUID;

/**
 * One Control signal for the UI. {@code text} is the human sentence shown to the user,
 * {@code level} is the severity, {@code kind} is the check and {@code at} is the moment
 * the signal refers to.
 */
public record ControlSignalResponse(String level, String kind, Instant at, String text, UUID locationId) {

        /** A signal not yet placed in a concrete location. */
        public ControlSignalResponse(String level, String kind, Instant at, String text) {
                // locationId stays null until placedIn supplies one.
                this(level, kind, at, text, null);
        }

        /** A copy of this signal placed in the given location. */
        public ControlSignalResponse placedIn(UUID location) {
                // Returns a new record, so this signal keeps its own location and can be placed in
                // several locations.
                return new ControlSignalResponse(level, kind, at, text, location);
        }
}
