// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import bg.market.replication.web.ChangesController;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/** Pages of this till's change log for the changes feed. */
@Component
class ChangesFeedSource implements ChangesController.ChangesFeed {

    private final ChangeLog changeLog;
    private final JdbcTemplate jdbc;

    ChangesFeedSource(ChangeLog changeLog, JdbcTemplate jdbc) {
        this.changeLog = changeLog;
        this.jdbc = jdbc;
    }

    @Override
    public ReplicationPuller.Page page(long since, int limit) {
        Long last = jdbc.queryForObject("SELECT coalesce(max(seq), 0) FROM replication_change_log", Long.class);
        List<ChangeRecord> changes = changeLog.after(since, limit);
        return new ReplicationPuller.Page(changes, last == null ? 0L : last);
    }
}
