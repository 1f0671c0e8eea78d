// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Picks how a peer's replication API is reached: at its own address when it has one, else through
 * this till's local relay tunnel ({@code /api/cluster/relay/{nodeId}/...}).
 */
@Component
public class PeerRoutes {

    private static final Logger log = LoggerFactory.getLogger(PeerRoutes.class);

    /** A call made with the base URL of the peer's replication API. */
    @FunctionalInterface
    public interface Call<T> {
        T apply(String baseUrl) throws Exception;
    }

    private final int gatewayPort;

    public PeerRoutes(@Value("${cluster.gateway-port:8080}") int gatewayPort) {
        this.gatewayPort = gatewayPort;
    }

    /** Makes {@code call} against the base URL of {@code serviceName}'s replication API on {@code peer}. */
    public <T> T call(PeerDirectory.Peer peer, String serviceName, Call<T> call) throws Exception {
        String base = baseUrl(peer);
        log.debug("Calling {} of till {} at {}", serviceName, peer.nodeId(), base);
        return call.apply(base);
    }

    String baseUrl(PeerDirectory.Peer peer) {
        if (peer.hasDirectAddress()) {
            String address = peer.address().trim();
            return (address.endsWith("/") ? address.substring(0, address.length() - 1) : address)
                    + PeerClient.API;
        }
        return "http://127.0.0.1:" + gatewayPort + "/api/cluster/relay/" + peer.nodeId() + PeerClient.API;
    }
}
