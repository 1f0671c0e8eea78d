// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Called after a change pulled from another till was written, inside the same transaction. Every
 * bean implementing it is called.
 */
public interface ApplyHook {

    /**
     * @param row the applied row keyed by Java property names (null for a delete)
     */
    void afterApply(String entityType, UUID entityId, ChangeOperation operation, Map<String, Object> row,
                    JdbcTemplate jdbc);
}
