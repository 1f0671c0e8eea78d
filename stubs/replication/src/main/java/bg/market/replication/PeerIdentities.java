// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The keys each peer signs and seals with, its capabilities and the newest secret epoch it is known
 * to hold (table {@code replication_peer_identities}). Keys on file are never silently replaced:
 * only pairing forgets them first.
 */
@Component
public class PeerIdentities {

    /** A peer's public keys (Base64) and capabilities. */
    public record Identity(String nodeId, String signKey, String sealKey, Set<String> caps) {
    }

    private final JdbcTemplate jdbc;

    public PeerIdentities(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public Optional<Identity> find(String nodeId) {
        List<Identity> found = jdbc.query(
                "SELECT sign_key, seal_key, caps FROM replication_peer_identities WHERE node_id = ?",
                (rs, n) -> new Identity(nodeId, rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2),
                        caps(rs.getString(3))), nodeId);
        return found.stream().findFirst();
    }

    public void forget(String nodeId) {
        jdbc.update("DELETE FROM replication_peer_identities WHERE node_id = ?", nodeId);
    }

    /**
     * Records a peer's keys and capabilities. False, and nothing changed, when other keys are on
     * file for it; the same keys only get their capabilities updated.
     */
    @Transactional
    public synchronized boolean record(String nodeId, String signKey, String sealKey, Set<String> caps) {
        String capsText = caps == null ? "" : String.join(",", new TreeSet<>(caps));
        Optional<Identity> known = find(nodeId);
        if (known.isPresent()) {
            Identity identity = known.get();
            if (!identity.signKey().equals(signKey) || !identity.sealKey().equals(sealKey == null ? "" : sealKey)) {
                return false;
            }
            jdbc.update("UPDATE replication_peer_identities SET caps = ? WHERE node_id = ?", capsText, nodeId);
            return true;
        }
        jdbc.update("INSERT INTO replication_peer_identities (node_id, sign_key, seal_key, caps, rekeyed_epoch) "
                + "VALUES (?, ?, ?, ?, 0)", nodeId, signKey, sealKey == null ? "" : sealKey, capsText);
        return true;
    }

    /** Whether the peer is known to hold the group's secret of {@code epoch} (or a later one). */
    public boolean rekeyed(String nodeId, int epoch) {
        List<Integer> found = jdbc.query(
                "SELECT rekeyed_epoch FROM replication_peer_identities WHERE node_id = ?",
                (rs, n) -> rs.getInt(1), nodeId);
        return !found.isEmpty() && found.get(0) >= epoch;
    }

    public void markRekeyed(String nodeId, int epoch) {
        jdbc.update("UPDATE replication_peer_identities SET rekeyed_epoch = GREATEST(rekeyed_epoch, ?) "
                + "WHERE node_id = ?", epoch, nodeId);
    }

    private static Set<String> caps(String text) {
        if (text == null || text.isBlank()) {
            return Set.of();
        }
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
