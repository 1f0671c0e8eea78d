// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.type.Type;
import org.springframework.stereotype.Component;

/**
 * Turns the property values Hibernate holds for a row into the replicated row: keyed by Java
 * property names, a relation as the id of the row it points to, collections left out (their rows
 * are replicated on their own).
 */
@Component
public class RowSnapshot {

    private final EntityRegistry registry;

    public RowSnapshot(EntityRegistry registry) {
        this.registry = registry;
    }

    public Map<String, Object> of(EntityRegistry.Descriptor descriptor, UUID id, String[] propertyNames,
                                  Object[] values) {
        EntityPersister persister = descriptor.persister();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(persister.getIdentifierPropertyName(), id);
        String[] names = persister.getPropertyNames();
        Type[] types = persister.getPropertyTypes();
        for (int i = 0; i < propertyNames.length; i++) {
            Type type = typeOf(names, types, propertyNames[i]);
            if (type == null || type.isCollectionType()) {
                continue;
            }
            Object value = values[i];
            if (type.isEntityType() && value != null) {
                value = registry.factory().getPersistenceUnitUtil().getIdentifier(value);
            }
            row.put(propertyNames[i], value);
        }
        return row;
    }

    private static Type typeOf(String[] names, Type[] types, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return types[i];
            }
        }
        return null;
    }

    /** SHA-256 of {@code data} as 64 lower-case hex characters. */
    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
