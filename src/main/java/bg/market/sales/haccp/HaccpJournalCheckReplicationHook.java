package bg.market.sales.haccp;

import bg.market.replication.ApplyHook;
import bg.market.replication.ChangeOperation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Invalidates the journal check's cached verdict when replication applies a row of a table the check
 * reads, so a change made on another replica is seen on the next read. The set holds only the tables
 * the check reads; keep it in step with them.
 */
@Component
public class HaccpJournalCheckReplicationHook implements ApplyHook {

    /** Entity types the journal check reads. */
    static final Set<String> READ_BY_THE_CHECK = Set.of(
            "journal", "journal_unit", "journal_schedule_time",
            "haccp_profile", "haccp_edition", "haccp_room", "haccp_equipment", "haccp_cold_unit");

    private final HaccpJournalCheckService check;

    public HaccpJournalCheckReplicationHook(HaccpJournalCheckService check) {
        this.check = check;
    }

    @Override
    public void afterApply(String entityType, UUID entityId, ChangeOperation operation,
                           Map<String, Object> row, JdbcTemplate jdbc) {
        // A null type and every other table are ignored. The operation and row are not read, so
        // inserts, updates and deletes all invalidate.
        if (entityType == null || !READ_BY_THE_CHECK.contains(entityType)) {
            return;
        }
        // Drop the cached verdict once the applying transaction commits.
        check.invalidateOnceCommitted();
    }
}
