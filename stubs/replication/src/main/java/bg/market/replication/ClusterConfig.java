// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The group this till belongs to, kept in the node home ({@code cluster.properties}): group id,
 * 32-byte secret and its epoch, the previous secret while it is still kept, role, joined and
 * removed flags, the removal record and a generation that changes whenever the group identity or
 * its secret changes. A till that never joined is the only member of a group of its own.
 */
@Component
public class ClusterConfig {

    static final String FILE = "cluster.properties";
    private static final String COMMENT = "this till's group; keep it secret";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The group as it is now. */
    public record Cluster(String clusterId, String role, boolean joined, boolean removed, byte[] secret,
                          String generation) {
    }

    /** This till was removed from its group: the notice shown, who removed it and whether it is in the Дневник. */
    public record Removal(String notice, String removedBy, Instant removedAt, boolean logged) {
    }

    private final Path file;
    private Properties state;

    public ClusterConfig(ReplicationHome home) {
        this.file = home.file(FILE);
        this.state = ReplicationHome.load(file);
        if (state.getProperty("clusterId") == null || state.getProperty("secret") == null) {
            state.setProperty("clusterId", UUID.randomUUID().toString());
            state.setProperty("secret", encode(newSecret()));
            state.setProperty("epoch", "0");
            state.setProperty("role", "primary");
            state.setProperty("joined", "false");
            state.setProperty("removed", "false");
            state.setProperty("dataClusterId", state.getProperty("clusterId"));
            state.setProperty("generation", UUID.randomUUID().toString());
            save();
        }
    }

    public synchronized Cluster current() {
        return new Cluster(state.getProperty("clusterId"), state.getProperty("role", "primary"),
                flag("joined"), flag("removed"), Base64.getDecoder().decode(state.getProperty("secret")),
                state.getProperty("generation", ""));
    }

    public synchronized int secretEpoch() {
        return Integer.parseInt(state.getProperty("epoch", "0"));
    }

    /** Takes on another group joined with a pairing code: its id and secret, epoch 0. */
    public synchronized void adoptJoined(String clusterId, byte[] secret) {
        state.setProperty("clusterId", clusterId);
        state.setProperty("secret", encode(secret));
        state.setProperty("epoch", "0");
        state.remove("previousSecret");
        state.remove("previousUntil");
        state.setProperty("role", "member");
        state.setProperty("joined", "true");
        state.setProperty("removed", "false");
        clearRemoval();
        changed();
    }

    /** A removed till taken back into the same group, with the group's current secret. */
    public synchronized void returnToGroup(byte[] secret) {
        state.setProperty("secret", encode(secret));
        state.setProperty("removed", "false");
        clearRemoval();
        changed();
    }

    /**
     * The host's answer to a join into the same group: when it names the time this till had been
     * removed, that removal is over.
     */
    public synchronized void returnedFrom(String revokedAtOrNull) {
        if (revokedAtOrNull == null || revokedAtOrNull.isBlank() || !flag("removed")) {
            return;
        }
        state.setProperty("removed", "false");
        clearRemoval();
        changed();
    }

    /** The epoch the group's secret is at, as the host reports it. */
    public synchronized void adoptEpoch(int epoch) {
        if (epoch < 0 || epoch == secretEpoch()) {
            return;
        }
        state.setProperty("epoch", Integer.toString(epoch));
        save();
    }

    /**
     * A new secret for the group. An older epoch is ignored, and so is a different secret for the
     * epoch already held (two changes made at once: the first one stands). The secret replaced is
     * kept until {@code previousKeptUntil}.
     */
    public synchronized void rotateTo(byte[] secret, int epoch, Instant previousKeptUntil) {
        int mine = secretEpoch();
        if (epoch < mine || (epoch == mine && mine > 0)) {
            return;
        }
        String encoded = encode(secret);
        if (!encoded.equals(state.getProperty("secret"))) {
            state.setProperty("previousSecret", state.getProperty("secret"));
            state.setProperty("previousUntil", previousKeptUntil.toString());
        }
        state.setProperty("secret", encoded);
        state.setProperty("epoch", Integer.toString(epoch));
        changed();
    }

    /** The secret in force before the last change, while it is still kept. */
    public synchronized Optional<byte[]> previousSecret(Instant now) {
        String previous = state.getProperty("previousSecret");
        String until = state.getProperty("previousUntil");
        if (previous == null || until == null || !now.isBefore(Instant.parse(until))) {
            return Optional.empty();
        }
        return Optional.of(Base64.getDecoder().decode(previous));
    }

    public synchronized Optional<Removal> removal() {
        String at = state.getProperty("removal.at");
        if (at == null) {
            return Optional.empty();
        }
        return Optional.of(new Removal(state.getProperty("removal.notice"), state.getProperty("removal.by"),
                Instant.parse(at), Boolean.parseBoolean(state.getProperty("removal.logged", "false"))));
    }

    public synchronized void markRemovalLogged() {
        if (state.getProperty("removal.at") != null) {
            state.setProperty("removal.logged", "true");
            save();
        }
    }

    /** Records that the group dismissed this till: it stops exchanging data until it joins again. */
    synchronized void markRemoved(String removedBy, String notice) {
        if (flag("removed")) {
            return;
        }
        state.setProperty("removed", "true");
        state.setProperty("removal.at", Instant.now().toString());
        state.setProperty("removal.logged", "false");
        if (notice != null) {
            state.setProperty("removal.notice", notice);
        }
        if (removedBy != null) {
            state.setProperty("removal.by", removedBy);
        }
        changed();
    }

    /** The group whose data this till's replicated tables hold. */
    synchronized String dataClusterId() {
        return state.getProperty("dataClusterId", state.getProperty("clusterId"));
    }

    synchronized void markDataOf(String clusterId) {
        state.setProperty("dataClusterId", clusterId);
        save();
    }

    private void clearRemoval() {
        state.remove("removal.at");
        state.remove("removal.notice");
        state.remove("removal.by");
        state.remove("removal.logged");
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(state.getProperty(key, "false"));
    }

    private void changed() {
        state.setProperty("generation", UUID.randomUUID().toString());
        save();
    }

    private void save() {
        ReplicationHome.store(file, state, COMMENT);
    }

    private static byte[] newSecret() {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        return secret;
    }

    private static String encode(byte[] secret) {
        return Base64.getEncoder().encodeToString(secret);
    }
}
