// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import com.fasterxml.jackson.core.JsonProcessingException;

import jakarta.annotation.PostConstruct;

import java.lang.reflect.RecordComponent;
import java.util.Map;
import java.util.UUID;

import org.hibernate.HibernateException;
import org.hibernate.event.service.spi.EventListenerRegistry;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.EventType;
import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Writes every insert, update and delete of a {@link Replicated} entity made through Hibernate to
 * the {@link ChangeLog}, on the session's own connection, so the version commits or rolls back with
 * the change itself.
 */
@Component
public class ChangeCapture implements PostInsertEventListener, PostUpdateEventListener, PostDeleteEventListener {

    private final EntityRegistry registry;
    private final RowSnapshot snapshot;
    private final ChangeLog changeLog;
    private final NodeIdentity nodeIdentity;

    public ChangeCapture(EntityRegistry registry, RowSnapshot snapshot, ChangeLog changeLog,
                         NodeIdentity nodeIdentity) {
        this.registry = registry;
        this.snapshot = snapshot;
        this.changeLog = changeLog;
        this.nodeIdentity = nodeIdentity;
    }

    @PostConstruct
    void register() {
        EventListenerRegistry listeners = registry.factory().getServiceRegistry()
                .getService(EventListenerRegistry.class);
        listeners.appendListeners(EventType.POST_INSERT, this);
        listeners.appendListeners(EventType.POST_UPDATE, this);
        listeners.appendListeners(EventType.POST_DELETE, this);
    }

    @Override
    public void onPostInsert(PostInsertEvent event) {
        record(event.getPersister(), event.getId(), ChangeOperation.UPSERT, event.getState(), event.getSession());
    }

    @Override
    public void onPostUpdate(PostUpdateEvent event) {
        record(event.getPersister(), event.getId(), ChangeOperation.UPSERT, event.getState(), event.getSession());
    }

    @Override
    public void onPostDelete(PostDeleteEvent event) {
        record(event.getPersister(), event.getId(), ChangeOperation.DELETE, null, event.getSession());
    }

    @Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        return false;
    }

    private void record(EntityPersister persister, Object id, ChangeOperation operation, Object[] state,
                        EventSource session) {
        EntityRegistry.Descriptor descriptor = registry.byClass(persister.getMappedClass()).orElse(null);
        if (descriptor == null || !(id instanceof UUID uuid)) {
            return;
        }
        String payload = null;
        if (state != null) {
            Map<String, Object> row = snapshot.of(descriptor, uuid, persister.getPropertyNames(), state);
            try {
                payload = ReplicationJson.mapper().writeValueAsString(row);
            } catch (JsonProcessingException e) {
                throw new HibernateException("The change of " + descriptor.type() + " " + id
                        + " cannot be written for replication", e);
            }
        }
        ChangeRecord change = ChangeRecord.local(nodeIdentity.nodeId(), descriptor.type(), uuid, operation, payload,
                changeLog.stamp(), changedBy());
        session.doWork(connection -> changeLog.insert(connection, change));
    }

    /** The signed-in user's name, if a user made the change. */
    private static String changedBy() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated()) {
            return null;
        }
        Object principal = auth.getPrincipal();
        if (principal != null && principal.getClass().isRecord()) {
            for (RecordComponent component : principal.getClass().getRecordComponents()) {
                if (component.getName().equals("username")) {
                    try {
                        Object name = component.getAccessor().invoke(principal);
                        return name == null ? null : name.toString();
                    } catch (ReflectiveOperationException e) {
                        break;
                    }
                }
            }
        }
        return auth.getName();
    }
}
