/*
 * Throttles wrong pairing codes with one time-ordered deque of failures that check and failed
 * share under the object's lock. Callers are expected to run check before testing a code and
 * failed after a wrong one. Successes are never recorded.
 */
package bg.market.sales.cluster;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;

import org.springframework.stereotype.Component;

/**
 * Limits wrong pairing codes: at most {@link #PER_ADDRESS} failures from one
 * address and {@link #OVERALL} failures in total within {@link #WINDOW}.
 */
@Component
class PairingAttempts {

    private static final Duration WINDOW = Duration.ofMinutes(10);
    private static final int PER_ADDRESS = 5;
    private static final int OVERALL = 20;

    private record Attempt(String address, Instant at) {
    }

    private final Deque<Attempt> failures = new ArrayDeque<>();

    /**
     * Refuses when this address already has 5 failures in the window or the total reaches 20. For
     * example, a sixth try from an address with five recorded failures throws. check itself
     * records nothing.
     */
    synchronized void check(String address) {
        prune();
        long fromThisAddress = failures.stream()
                .filter(attempt -> attempt.address().equals(address))
                .count();
        if (fromThisAddress >= PER_ADDRESS || failures.size() >= OVERALL) {
            throw new IllegalStateException(
                    "Твърде много грешни опити за код - изчакайте 10 минути.");
        }
    }

    synchronized void failed(String address) {
        prune();
        // Appending at the tail keeps the deque ordered by time, which prune relies on.
        failures.addLast(new Attempt(address, Instant.now()));
    }

    private void prune() {
        Instant cutoff = Instant.now().minus(WINDOW);
        // Stops at the first entry inside the window, since every later entry is newer.
        while (!failures.isEmpty() && failures.peekFirst().at().isBefore(cutoff)) {
            failures.removeFirst();
        }
    }
}
