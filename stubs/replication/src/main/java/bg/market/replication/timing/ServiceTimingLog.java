// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.timing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the timing of a slow outbound call (to another service) to the log
 * {@code bg.market.replication.timing}; a status of 0 means the call failed.
 */
@Component
public class ServiceTimingLog {

    private static final Logger log = LoggerFactory.getLogger(ServiceTimingLog.class);

    public void call(String kind, String method, String url, int status, long durationMs) {
        if (status == 0 || status >= 500) {
            log.warn("slow {} call {} {} -> {} in {} ms", kind, method, url, status == 0 ? "failed" : status, durationMs);
        } else {
            log.info("slow {} call {} {} -> {} in {} ms", kind, method, url, status, durationMs);
        }
    }
}
