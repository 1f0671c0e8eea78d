// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import jakarta.persistence.EntityManagerFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.persister.entity.EntityPersister;
import org.springframework.stereotype.Component;

/** The replicated entity types: every JPA entity annotated {@link Replicated}, by type name. */
@Component
public class EntityRegistry {

    /** One replicated entity type and how Hibernate maps it. */
    public record Descriptor(String type, Class<?> entityClass, EntityPersister persister) {

        /** The table the rows live in. */
        String table() {
            return ((AbstractEntityPersister) persister).getIdentifierTableName();
        }

        /** The id column. */
        String idColumn() {
            return ((AbstractEntityPersister) persister).getIdentifierColumnNames()[0];
        }
    }

    private final SessionFactoryImplementor factory;
    private final Map<String, Descriptor> byType = new LinkedHashMap<>();
    private final Map<Class<?>, Descriptor> byClass = new LinkedHashMap<>();

    public EntityRegistry(EntityManagerFactory entityManagerFactory) {
        this.factory = entityManagerFactory.unwrap(SessionFactoryImplementor.class);
        factory.getMappingMetamodel().forEachEntityDescriptor(persister -> {
            Class<?> mapped = persister.getMappedClass();
            Replicated replicated = mapped == null ? null : mapped.getAnnotation(Replicated.class);
            if (replicated != null) {
                Descriptor descriptor = new Descriptor(replicated.value(), mapped, persister);
                byType.put(replicated.value(), descriptor);
                byClass.put(mapped, descriptor);
            }
        });
    }

    public Optional<Descriptor> byType(String type) {
        return Optional.ofNullable(type == null ? null : byType.get(type));
    }

    Optional<Descriptor> byClass(Class<?> entityClass) {
        return Optional.ofNullable(byClass.get(entityClass));
    }

    Collection<Descriptor> all() {
        return byType.values();
    }

    SessionFactoryImplementor factory() {
        return factory;
    }
}
