/*
 * Derives everything the relay path needs from the group secrets held by ClusterConfig: routingIds
 * for registering with the connection server, forSending for sealing an outgoing request, and open
 * for trying each secret in turn on an incoming one. Each derivation uses HKDF with its own fixed
 * info label, so the routing id and the channel key from one secret differ. The list of secrets is
 * read again, with the current time, on each call, so once the previous secret lapses it drops out
 * of all three paths at once.
 */
package bg.market.sales.cluster.relay;

import bg.market.relay.protocol.ChannelException;
import bg.market.relay.protocol.ClusterChannel;
import bg.market.relay.protocol.RelayCrypto;
import bg.market.replication.ClusterConfig;
import bg.market.replication.PeerIdentities;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * What the connection server needs from the group's secret: the routing ids under which the
 * tills of one group find each other, and the keys that seal their requests. Both come by
 * HKDF from the current secret and, while it is kept after a change, the previous one.
 */
@Component
public class RelaySecrets {

    /**
     * Changing either label changes every id or key derived with it, so tills using different
     * labels could no longer find or open each other.
     */
    private static final byte[] ROUTING_INFO = "relay-routing-id-1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CHANNEL_INFO = "relay-channel-key-1".getBytes(StandardCharsets.UTF_8);

    private final ClusterConfig clusterConfig;
    private final PeerIdentities identities;

    /** A request opened with one of the group keys; the answer is sealed with the same channel. */
    public record Opened(ClusterChannel channel, byte[] plain) {
    }

    public RelaySecrets(ClusterConfig clusterConfig, PeerIdentities identities) {
        this.clusterConfig = clusterConfig;
        this.identities = identities;
    }

    /** One routing id per secret in force, the current first. */
    public List<String> routingIds() {
        List<String> ids = new ArrayList<>();
        for (byte[] secret : secrets()) {
            // 16 bytes of HKDF output, Base64url-encoded without padding, give a 22-character id.
            // The order follows secrets(), so index 0 is always the current secret.
            ids.add(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(RelayCrypto.hkdf(null, secret, ROUTING_INFO, 16)));
        }
        return ids;
    }

    /**
     * The channel for a request to a till. While the previous secret is kept, a till not yet
     * known to hold the current one gets the previous, which it can open either way.
     */
    public ClusterChannel forSending(String toNodeId) {
        Optional<byte[]> previous = clusterConfig.previousSecret(Instant.now());
        // During the grace window a till not yet known to hold the current epoch gets the previous
        // key. Once identities reports it rekeyed, or the previous secret has lapsed, it gets the
        // current key.
        if (previous.isPresent() && !identities.rekeyed(toNodeId, clusterConfig.secretEpoch())) {
            return channel(previous.get());
        }
        return channel(clusterConfig.current().secret());
    }

    /** Opens a request with the current secret, else the previous one. */
    public Opened open(String from, String to, String streamId, ClusterChannel.Direction direction, byte[] sealed)
            throws ChannelException {
        // This starting value is thrown only if secrets() were empty. Otherwise the failure of the
        // last key tried is thrown, which is the previous secret's whenever one is kept.
        ChannelException failed = new ChannelException("this till has no group secret");
        for (byte[] secret : secrets()) {
            ClusterChannel channel = channel(secret);
            try {
                // The channel that opened the request is returned with the plaintext, so the reply
                // is sealed with the key the sender used.
                return new Opened(channel, channel.open(from, to, streamId, direction, sealed));
            } catch (ChannelException notThisKey) {
                failed = notThisKey;
            }
        }
        throw failed;
    }

    private List<byte[]> secrets() {
        List<byte[]> secrets = new ArrayList<>(2);
        secrets.add(clusterConfig.current().secret());
        // Current first, so the usual case opens on the first try. The previous secret is added
        // only while previousSecret reports it kept at this instant.
        clusterConfig.previousSecret(Instant.now()).ifPresent(secrets::add);
        return secrets;
    }

    private static ClusterChannel channel(byte[] secret) {
        // 32 bytes of HKDF output form the channel key.
        return new ClusterChannel(RelayCrypto.hkdf(null, secret, CHANNEL_INFO, 32));
    }
}
