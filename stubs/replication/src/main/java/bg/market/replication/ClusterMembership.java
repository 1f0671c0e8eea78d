// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Whether this till joined another till's group, and keeping its replicated data in step with the
 * group it is in: after it adopts a different group, its replicated tables, change log and feed
 * cursors are emptied, so it takes the group's data from the peers.
 */
@Component
public class ClusterMembership {

    private static final Logger log = LoggerFactory.getLogger(ClusterMembership.class);

    private final ClusterConfig clusterConfig;
    private final EntityRegistry registry;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;

    public ClusterMembership(ClusterConfig clusterConfig, EntityRegistry registry, JdbcTemplate jdbc,
                             PlatformTransactionManager transactionManager) {
        this.clusterConfig = clusterConfig;
        this.registry = registry;
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    /** Whether this till joined another till's group (and was not removed from it). */
    public boolean isJoined() {
        ClusterConfig.Cluster cluster = clusterConfig.current();
        return cluster.joined() && !cluster.removed();
    }

    /**
     * Empties this till's replicated data if it holds another group's; does nothing otherwise. A
     * failure leaves it to be done on the next call (every pull cycle and every start).
     */
    public synchronized void ensureInitialised() {
        String clusterId = clusterConfig.current().clusterId();
        if (clusterId.equals(clusterConfig.dataClusterId())) {
            return;
        }
        List<String> tables = new ArrayList<>();
        registry.all().forEach(d -> tables.add(d.table()));
        tables.add("replication_change_log");
        tables.add("replication_cursors");
        // CASCADE also empties the tables that point at these rows; they could not stay behind.
        transaction.executeWithoutResult(status ->
                jdbc.execute("TRUNCATE TABLE " + String.join(", ", tables) + " CASCADE"));
        clusterConfig.markDataOf(clusterId);
        log.warn("This till's replicated data was emptied for group {} ({} tables)", clusterId, tables.size());
    }
}
