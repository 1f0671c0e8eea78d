package bg.market.sales.config;

import bg.market.replication.ReplicationAutoConfiguration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Wires the shared replication by importing {@link ReplicationAutoConfiguration}.
 */
@Configuration
@Import(ReplicationAutoConfiguration.class)
public class ReplicationConfig {
}
