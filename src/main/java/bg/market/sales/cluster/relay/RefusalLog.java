package bg.market.sales.cluster.relay;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Limits the warnings about refused tunnelled requests: one per sender and path
 * every {@link #QUIET_MILLIS}.
 */
public class RefusalLog {

    static final long QUIET_MILLIS = 10 * 60_000L;
    /** Above this many remembered keys the stale ones are dropped, and all of them if none is stale. */
    private static final int MAX_KEYS = 1_000;

    private final Map<String, Long> lastWarned = new ConcurrentHashMap<>();

    public boolean shouldWarn(String from, String path) {
        long now = System.currentTimeMillis();
        if (lastWarned.size() > MAX_KEYS) {
            lastWarned.values().removeIf(at -> now - at >= QUIET_MILLIS);
            if (lastWarned.size() > MAX_KEYS) {
                lastWarned.clear();
            }
        }
        boolean[] warn = {false};
        lastWarned.compute(from + " " + path, (key, last) -> {
            if (last == null || now - last >= QUIET_MILLIS) {
                warn[0] = true;
                return now;
            }
            return last;
        });
        return warn[0];
    }
}
