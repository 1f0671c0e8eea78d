// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thins out a repeating warning: per key, the 1st, 11th, 21st... call counts, the others do not.
 */
public class EveryTenth {

    private final Map<String, Long> counts = new ConcurrentHashMap<>();

    /**
     * Counts one more occurrence of {@code key}.
     *
     * @return how many times the key was seen so far when this one should be logged, else 0
     */
    public long count(String key) {
        long seen = counts.merge(key, 1L, Long::sum);
        return seen % 10 == 1 ? seen : 0;
    }
}
