// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Replication state in the database: small key/value markers ({@code replication_state}) and, per
 * peer, how far its changes feed was read ({@code replication_cursors}).
 */
@Component
public class ReplicationStore {

    /** How far a peer's feed was read and when a pull from it last succeeded (null if never). */
    public record Cursor(String nodeId, long lastSeq, Instant lastSuccessAt) {
    }

    private final JdbcTemplate jdbc;

    public ReplicationStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Cursor cursor(String nodeId) {
        List<Cursor> found = jdbc.query(
                "SELECT last_seq, last_success_at FROM replication_cursors WHERE peer_node = ?",
                (rs, n) -> {
                    Timestamp at = rs.getTimestamp(2);
                    return new Cursor(nodeId, rs.getLong(1), at == null ? null : at.toInstant());
                }, nodeId);
        return found.isEmpty() ? new Cursor(nodeId, 0L, null) : found.get(0);
    }

    /** Records that the feed of {@code nodeId} was read up to {@code lastSeq} just now. */
    void advance(String nodeId, long lastSeq, Instant at) {
        jdbc.update("INSERT INTO replication_cursors (peer_node, last_seq, last_success_at) VALUES (?, ?, ?) "
                + "ON CONFLICT (peer_node) DO UPDATE SET last_seq = EXCLUDED.last_seq, "
                + "last_success_at = EXCLUDED.last_success_at", nodeId, lastSeq, Timestamp.from(at));
    }

    public Optional<String> state(String key) {
        List<String> found = jdbc.query("SELECT state_value FROM replication_state WHERE state_key = ?",
                (rs, n) -> rs.getString(1), key);
        return found.stream().findFirst();
    }

    public void putState(String key, String value) {
        jdbc.update("INSERT INTO replication_state (state_key, state_value) VALUES (?, ?) "
                + "ON CONFLICT (state_key) DO UPDATE SET state_value = EXCLUDED.state_value", key, value);
    }
}
