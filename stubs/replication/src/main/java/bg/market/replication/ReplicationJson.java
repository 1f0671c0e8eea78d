// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/**
 * The one JSON mapper for everything that travels between tills (records, UUIDs, instants). Dates
 * are written as ISO-8601 text, and fields a newer version adds are ignored.
 */
public final class ReplicationJson {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private ReplicationJson() {
    }

    public static ObjectMapper mapper() {
        return MAPPER;
    }
}
