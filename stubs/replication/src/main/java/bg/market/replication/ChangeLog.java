// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Every version of every replicated row this till knows, made here or pulled from a peer
 * (table {@code replication_change_log}). The newest version of a row wins (last writer wins by
 * {@code changedAt}).
 */
@Component
public class ChangeLog {

    /** Marks versions the library wrote for rows that existed before they were ever logged. */
    static final String SEED = "replication:seed";

    private static final String COLUMNS =
            "seq, origin_node, entity_type, entity_id, operation, payload, changed_at, changed_by";
    private static final String INSERT = "INSERT INTO replication_change_log "
            + "(origin_node, entity_type, entity_id, operation, payload, changed_at, changed_by) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)";

    static final RowMapper<ChangeRecord> ROW = (rs, n) -> read(rs);

    private final JdbcTemplate jdbc;
    private final AtomicReference<Instant> lastStamp = new AtomicReference<>(Instant.EPOCH);

    public ChangeLog(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** Stores a version (in the current transaction, if any). */
    public void insert(ChangeRecord record) {
        jdbc.update(INSERT, record.nodeId(), record.type(), record.id(), record.operation().name(),
                record.payload(), Timestamp.from(record.changedAt()), record.changedBy());
    }

    /** Stores a version on the given connection (the session's own, during a flush). */
    void insert(Connection connection, ChangeRecord record) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(INSERT)) {
            ps.setString(1, record.nodeId());
            ps.setString(2, record.type());
            ps.setObject(3, record.id());
            ps.setString(4, record.operation().name());
            ps.setString(5, record.payload());
            ps.setTimestamp(6, Timestamp.from(record.changedAt()));
            ps.setString(7, record.changedBy());
            ps.executeUpdate();
        }
    }

    /** The newest version of a row, if any was logged. */
    public Optional<ChangeRecord> winningVersion(String type, UUID id) {
        List<ChangeRecord> found = jdbc.query("SELECT " + COLUMNS + " FROM replication_change_log "
                + "WHERE entity_type = ? AND entity_id = ? ORDER BY changed_at DESC, origin_node DESC LIMIT 1",
                ROW, type, id);
        return found.stream().findFirst();
    }

    /**
     * Per entity type, how many rows this node authored itself and still holds in their newest
     * version (versions written by the library itself do not count).
     */
    public Map<String, Long> authoredBy(String nodeId) {
        Map<String, Long> out = new LinkedHashMap<>();
        jdbc.query("SELECT w.entity_type, count(*) FROM ("
                + " SELECT DISTINCT ON (entity_type, entity_id) entity_type, entity_id, origin_node, operation, changed_by"
                + " FROM replication_change_log ORDER BY entity_type, entity_id, changed_at DESC, origin_node DESC) w"
                + " WHERE w.origin_node = ? AND w.operation = 'UPSERT'"
                + " AND (w.changed_by IS NULL OR w.changed_by NOT LIKE 'replication:%')"
                + " GROUP BY w.entity_type ORDER BY w.entity_type",
                rs -> {
                    out.put(rs.getString(1), rs.getLong(2));
                }, nodeId);
        return out;
    }

    /**
     * A page of the changes feed: the versions after {@code since} in log order, at most
     * {@code limit} of them, with the last position of the log.
     */
    public ReplicationPuller.Page page(long since, int limit) {
        Long last = jdbc.queryForObject("SELECT coalesce(max(seq), 0) FROM replication_change_log", Long.class);
        List<ChangeRecord> changes = jdbc.query("SELECT " + COLUMNS
                + " FROM replication_change_log WHERE seq > ? ORDER BY seq LIMIT ?", ROW, since, limit);
        return new ReplicationPuller.Page(changes, last == null ? 0L : last);
    }

    /** The time stamp for a change made now: never earlier than the previous one, in microseconds. */
    Instant stamp() {
        return lastStamp.updateAndGet(last -> {
            Instant now = Instant.now().truncatedTo(ChronoUnit.MICROS);
            return now.isAfter(last) ? now : last.plus(1, ChronoUnit.MICROS);
        });
    }

    private static ChangeRecord read(ResultSet rs) throws SQLException {
        Timestamp at = rs.getTimestamp("changed_at");
        return new ChangeRecord(rs.getLong("seq"), rs.getString("origin_node"), rs.getString("entity_type"),
                rs.getObject("entity_id", UUID.class), ChangeOperation.valueOf(rs.getString("operation")),
                rs.getString("payload"), at == null ? null : at.toInstant(), rs.getString("changed_by"));
    }
}
