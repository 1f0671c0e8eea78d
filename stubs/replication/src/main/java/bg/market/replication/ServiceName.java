// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The name of this service among the peers' services (setting {@code replication.service-name},
 * else {@code spring.application.name}); peer requests are signed for it.
 */
@Component
public class ServiceName {

    private final String value;

    public ServiceName(@Value("${replication.service-name:${spring.application.name:sales-service}}") String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
