/*
 * Keeps PeerDirectory in step with replicated till records. After an UPSERT of entity type
 * register carrying both machineId and address, it adds or updates that machine's address. Deletes
 * and other entity types leave the directory unchanged.
 */
package bg.market.sales.cluster;

import bg.market.replication.ApplyHook;
import bg.market.replication.ChangeOperation;
import bg.market.replication.PeerDirectory;

import java.util.Map;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** След приложен запис на каса (register) добавя или обновява адреса ѝ в PeerDirectory. */
@Component
public class RegisterPeerHook implements ApplyHook {

    private final PeerDirectory peers;

    public RegisterPeerHook(PeerDirectory peers) {
        this.peers = peers;
    }

    @Override
    public void afterApply(String entityType, UUID entityId, ChangeOperation operation, Map<String, Object> row, JdbcTemplate jdbc) {
        if (!"register".equals(entityType) || operation != ChangeOperation.UPSERT || row == null) {
            return;
        }
        Object machineId = row.get("machineId");
        Object address = row.get("address");
        if (machineId == null || address == null) {
            return;
        }
        // Both values go through String.valueOf, so non-string column values are accepted as they
        // are.
        peers.addOrUpdate(String.valueOf(machineId), String.valueOf(address));
    }
}
