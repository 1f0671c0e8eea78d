// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The other tills of the group and where to reach them, kept in the node home
 * ({@code peers.properties}). This till itself is never listed.
 */
@Component
public class PeerDirectory {

    static final String FILE = "peers.properties";
    private static final String PREFIX = "peer.";

    /** A till of the group; the address is "relay" (or empty) when it is reached only through the relay. */
    public record Peer(String nodeId, String address) {

        public boolean hasDirectAddress() {
            return address != null && !address.isBlank() && !"relay".equalsIgnoreCase(address.trim());
        }
    }

    private final Path file;
    private final String ownNodeId;

    public PeerDirectory(ReplicationHome home, NodeIdentity nodeIdentity) {
        this.file = home.file(FILE);
        this.ownNodeId = nodeIdentity.nodeId();
    }

    /** Every known peer, ordered by node id. */
    public synchronized List<Peer> all() {
        Properties properties = ReplicationHome.load(file);
        List<Peer> out = new ArrayList<>();
        properties.stringPropertyNames().stream().filter(k -> k.startsWith(PREFIX)).sorted().forEach(k -> {
            String address = properties.getProperty(k);
            out.add(new Peer(k.substring(PREFIX.length()), address == null || address.isEmpty() ? null : address));
        });
        return out;
    }

    public synchronized Optional<Peer> find(String nodeId) {
        if (nodeId == null) {
            return Optional.empty();
        }
        return all().stream().filter(p -> p.nodeId().equals(nodeId)).findFirst();
    }

    /** Adds a peer or sets its address; this till's own id is ignored. */
    public synchronized void addOrUpdate(String nodeId, String address) {
        if (nodeId == null || nodeId.isBlank() || nodeId.equals(ownNodeId)) {
            return;
        }
        Properties properties = ReplicationHome.load(file);
        String value = address == null ? "" : address.trim();
        if (value.equals(properties.getProperty(PREFIX + nodeId))) {
            return;
        }
        properties.setProperty(PREFIX + nodeId, value);
        ReplicationHome.store(file, properties, "the other tills of this till's group");
    }

    /** Replaces the whole list, e.g. after joining another group. */
    public synchronized void replaceAll(Map<String, String> nodeIdToAddress) {
        Properties properties = new Properties();
        nodeIdToAddress.forEach((nodeId, address) -> {
            if (nodeId != null && !nodeId.isBlank() && !nodeId.equals(ownNodeId)) {
                properties.setProperty(PREFIX + nodeId, address == null ? "" : address.trim());
            }
        });
        ReplicationHome.store(file, properties, "the other tills of this till's group");
    }
}
