// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Replication start-up, once the application is ready: the data is brought in step with the group,
 * every replicated row that was never logged (rows written before the library or past Hibernate) gets
 * a seed version dated at the epoch, so any real change wins over it; then the {@link StartGate}
 * opens and the first pull starts.
 */
@Component
class ReplicationStartup {

    private static final Logger log = LoggerFactory.getLogger(ReplicationStartup.class);
    static final int BATCH = 200;

    private final ClusterMembership membership;
    private final EntityRegistry registry;
    private final RowSnapshot snapshot;
    private final ChangeLog changeLog;
    private final NodeIdentity nodeIdentity;
    private final StartGate gate;
    private final ReplicationPuller puller;
    private final EntityManagerFactory entityManagerFactory;
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transaction;

    ReplicationStartup(ClusterMembership membership, EntityRegistry registry, RowSnapshot snapshot,
                       ChangeLog changeLog, NodeIdentity nodeIdentity, StartGate gate, ReplicationPuller puller,
                       EntityManagerFactory entityManagerFactory, JdbcTemplate jdbc,
                       PlatformTransactionManager transactionManager) {
        this.membership = membership;
        this.registry = registry;
        this.snapshot = snapshot;
        this.changeLog = changeLog;
        this.nodeIdentity = nodeIdentity;
        this.gate = gate;
        this.puller = puller;
        this.entityManagerFactory = entityManagerFactory;
        this.jdbc = jdbc;
        this.transaction = new TransactionTemplate(transactionManager);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        try {
            membership.ensureInitialised();
        } catch (RuntimeException e) {
            log.error("This till's data could not be emptied for its new group - retried by the next pull", e);
        }
        for (EntityRegistry.Descriptor descriptor : registry.all()) {
            try {
                int seeded = seed(descriptor);
                if (seeded > 0) {
                    log.info("{} existing {} rows logged for replication", seeded, descriptor.type());
                }
            } catch (RuntimeException e) {
                log.warn("The existing {} rows could not be logged for replication: {}", descriptor.type(),
                        e.getMessage());
            }
        }
        gate.open();
        puller.cycleSoon();
    }

    /** Logs a seed version for every row of the type that has none. */
    int seed(EntityRegistry.Descriptor descriptor) {
        List<UUID> ids = jdbc.query("SELECT t." + descriptor.idColumn() + " FROM " + descriptor.table()
                + " t WHERE NOT EXISTS (SELECT 1 FROM replication_change_log c"
                + " WHERE c.entity_type = ? AND c.entity_id = t." + descriptor.idColumn() + ")",
                (rs, n) -> rs.getObject(1, UUID.class), descriptor.type());
        int done = 0;
        for (int from = 0; from < ids.size(); from += BATCH) {
            List<UUID> batch = ids.subList(from, Math.min(ids.size(), from + BATCH));
            Integer logged = transaction.execute(status -> {
                EntityManager em = EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);
                int count = 0;
                for (UUID id : batch) {
                    Object entity = em.find(descriptor.entityClass(), id);
                    if (entity == null) {
                        continue;
                    }
                    Map<String, Object> row = snapshot.of(descriptor, id, descriptor.persister().getPropertyNames(),
                            descriptor.persister().getValues(entity));
                    String payload;
                    try {
                        payload = ReplicationJson.mapper().writeValueAsString(row);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    changeLog.insert(ChangeRecord.local(nodeIdentity.nodeId(), descriptor.type(), id,
                            ChangeOperation.UPSERT, payload, Instant.EPOCH, ChangeLog.SEED));
                    count++;
                }
                em.clear();
                return count;
            });
            done += logged == null ? 0 : logged;
        }
        return done;
    }
}
