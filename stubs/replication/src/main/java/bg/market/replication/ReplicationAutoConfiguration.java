// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Wires the replication library: its beans (node identity, group state, peers, change capture and
 * log, the puller, the peer API and its signing filter, the partial-update advice) and scheduling
 * for the pull cycle.
 */
@Configuration(proxyBeanMethods = false)
@EnableScheduling
@ComponentScan(basePackages = "bg.market.replication",
        excludeFilters = @ComponentScan.Filter(type = FilterType.ASSIGNABLE_TYPE,
                classes = ReplicationAutoConfiguration.class))
public class ReplicationAutoConfiguration {
}
