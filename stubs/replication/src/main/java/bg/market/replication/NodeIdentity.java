// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;

import org.springframework.stereotype.Component;

/** This install's stable node id, made once and kept in the node home ({@code node.properties}). */
@Component
public class NodeIdentity {

    static final String FILE = "node.properties";

    private final String nodeId;

    public NodeIdentity(ReplicationHome home) {
        Path file = home.file(FILE);
        Properties properties = ReplicationHome.load(file);
        String id = properties.getProperty("nodeId");
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
            properties.setProperty("nodeId", id);
            ReplicationHome.store(file, properties, "This till's node id - do not copy to another machine");
        }
        this.nodeId = id.trim();
    }

    public String nodeId() {
        return nodeId;
    }
}
