// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import jakarta.persistence.EntityManagerFactory;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;

/**
 * Writes a replicated row pulled from a peer into its table, in the current transaction: the
 * properties the row holds are written to their columns (insert or update by id), with the
 * column types Hibernate maps them to; a delete removes the row. Properties the row does not hold
 * (a peer of another version) are left as they are.
 */
@Component
class RowApplier {

    private final EntityManagerFactory entityManagerFactory;

    RowApplier(EntityManagerFactory entityManagerFactory) {
        this.entityManagerFactory = entityManagerFactory;
    }

    void upsert(EntityRegistry.Descriptor descriptor, UUID id, Map<String, Object> row) {
        AbstractEntityPersister persister = (AbstractEntityPersister) descriptor.persister();
        SessionFactoryImplementor factory = persister.getFactory();
        String[] names = persister.getPropertyNames();
        Type[] types = persister.getPropertyTypes();
        boolean[] insertable = persister.getPropertyInsertability();

        List<String> columns = new ArrayList<>();
        List<Type> bindTypes = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : persister.getIdentifierColumnNames()) {
            columns.add(column);
        }
        bindTypes.add(persister.getIdentifierType());
        values.add(id);
        for (int i = 0; i < names.length; i++) {
            if (!row.containsKey(names[i]) || types[i].isCollectionType() || !insertable[i]) {
                continue;
            }
            String[] propertyColumns = persister.getPropertyColumnNames(i);
            if (propertyColumns.length == 0 || propertyColumns[0] == null) {
                continue;
            }
            Type type = types[i];
            if (type instanceof EntityType relation) {
                type = factory.getMappingMetamodel()
                        .getEntityDescriptor(relation.getAssociatedEntityName()).getIdentifierType();
            }
            Object raw = row.get(names[i]);
            for (String column : propertyColumns) {
                columns.add(column);
            }
            bindTypes.add(type);
            values.add(raw == null ? null : ReplicationJson.mapper().convertValue(raw, type.getReturnedClass()));
        }

        String idColumn = persister.getIdentifierColumnNames()[0];
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(persister.getIdentifierTableName())
                .append(" (").append(String.join(", ", columns)).append(") VALUES (")
                .append(String.join(", ", java.util.Collections.nCopies(columns.size(), "?")))
                .append(") ON CONFLICT (").append(idColumn).append(") DO ");
        List<String> updates = new ArrayList<>();
        for (String column : columns) {
            if (!column.equals(idColumn)) {
                updates.add(column + " = EXCLUDED." + column);
            }
        }
        sql.append(updates.isEmpty() ? "NOTHING" : "UPDATE SET " + String.join(", ", updates));

        SessionImplementor session = session();
        session.doWork(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql.toString())) {
                int index = 1;
                for (int i = 0; i < bindTypes.size(); i++) {
                    bindTypes.get(i).nullSafeSet(ps, values.get(i), index, session);
                    index += bindTypes.get(i).getColumnSpan(factory);
                }
                ps.executeUpdate();
            }
        });
    }

    void delete(EntityRegistry.Descriptor descriptor, UUID id) {
        AbstractEntityPersister persister = (AbstractEntityPersister) descriptor.persister();
        String sql = "DELETE FROM " + persister.getIdentifierTableName() + " WHERE "
                + persister.getIdentifierColumnNames()[0] + " = ?";
        SessionImplementor session = session();
        session.doWork(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                persister.getIdentifierType().nullSafeSet(ps, id, 1, session);
                ps.executeUpdate();
            }
        });
    }

    private SessionImplementor session() {
        return EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory)
                .unwrap(SessionImplementor.class);
    }
}
