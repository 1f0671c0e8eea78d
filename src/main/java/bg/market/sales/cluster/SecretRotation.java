package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;
import bg.market.replication.NodeIdentity;
import bg.market.replication.PeerClient;
import bg.market.replication.PeerDirectory;
import bg.market.replication.PeerIdentities;
import bg.market.replication.PeerRoutes;
import bg.market.replication.ReplicationHome;
import bg.market.replication.ReplicationJson;
import bg.market.replication.RevokedNodeCheck;
import bg.market.replication.ServiceName;
import bg.market.sales.cluster.relay.NodeKeys;
import bg.market.sales.repository.RegisterRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Changes the group's secret and hands the new one, sealed with {@link SecretSeal}
 * and signed, to the other tills of the group.
 */
@Component
public class SecretRotation {

    /** Capability of a till able to take in the new secret. */
    public static final String CAP = "rot1";

    /**
     * Holds one "pending.<nodeId>" entry per till still owed the secret, with the epoch it is owed
     * as the value.
     */
    static final String FILE = "secret-pending.properties";
    /**
     * Only the existence of this file counts: while it exists, every scheduled run of
     * deliverPending calls rotate() again.
     */
    static final String WANTED_FILE = "secret-change-wanted.properties";

    /** How long the previous secret is still kept after a change. */
    static final Duration PREVIOUS_KEPT = Duration.ofDays(7);

    private static final Logger log = LoggerFactory.getLogger(SecretRotation.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ClusterConfig clusterConfig;
    private final PeerDirectory peers;
    private final PeerIdentities identities;
    private final RevokedNodeCheck revokedNodes;
    private final NodeIdentity nodeIdentity;
    private final NodeKeys nodeKeys;
    private final SealKeys sealKeys;
    private final RegisterRepository registers;
    private final Path pendingFile;
    private final Path wantedFile;
    /** How much clock deviation of the other till is tolerated on a change. */
    private final long toleranceMillis;
    /** How a signed frame is sent to a till. */
    private Transport transport;
    /** Asks a till for its version; without it the version counts as unknown. */
    private VersionCheck versions;
    /** Why the last change was not made, in plain language, for the status. */
    private volatile String notChanged;

    /**
     * Sends the change to a till over the peer routes.
     */
    @Autowired
    public SecretRotation(ClusterConfig clusterConfig, PeerDirectory peers, PeerIdentities identities,
                          RevokedNodeCheck revokedNodes, NodeIdentity nodeIdentity, NodeKeys nodeKeys,
                          SealKeys sealKeys, RegisterRepository registers, ReplicationHome home,
                          PeerRoutes routes, PeerClient client, ServiceName serviceName,
                          @Value("${replication.clock-tolerance-seconds:900}") long toleranceSeconds) {
        // The frame is posted to "/secret" on whichever route the peer routes pick, and the answer
        // is taken as raw bytes.
        this(clusterConfig, peers, identities, revokedNodes, nodeIdentity, nodeKeys, sealKeys, registers,
                home, (peer, body) -> routes.call(peer, serviceName.value(),
                        base -> client.post(peer.nodeId(), base, "/secret", body)),
                toleranceSeconds);
    }

    /**
     * Optional: without a refresh the version of a till is not asked.
     */
    @Autowired(required = false)
    void setPeerIdentityRefresh(PeerIdentityRefresh refresh) {
        // Without a refresh bean, versions stays null and barrier() reports every unreadied till's
        // version as unknown.
        versions = refresh::ask;
    }

    /**
     * Asks a till for its version before the change goes out.
     */
    public interface VersionCheck {
        PeerIdentityRefresh.Asked ask(PeerDirectory.Peer peer);
    }

    /**
     * Sends a frame to a till and returns its answer.
     */
    public interface Transport {
        byte[] send(PeerDirectory.Peer peer, byte[] frame) throws Exception;
    }

    /**
     * This constructor takes the transport directly, so another sender can be used instead of the
     * peer routes.
     */
    SecretRotation(ClusterConfig clusterConfig, PeerDirectory peers, PeerIdentities identities,
                   RevokedNodeCheck revokedNodes, NodeIdentity nodeIdentity, NodeKeys nodeKeys,
                   SealKeys sealKeys, RegisterRepository registers, ReplicationHome home,
                   Transport transport, long toleranceSeconds) {
        this.clusterConfig = clusterConfig;
        this.peers = peers;
        this.identities = identities;
        this.revokedNodes = revokedNodes;
        this.nodeIdentity = nodeIdentity;
        this.nodeKeys = nodeKeys;
        this.sealKeys = sealKeys;
        this.registers = registers;
        this.pendingFile = home.file(FILE);
        this.wantedFile = home.file(WANTED_FILE);
        this.transport = transport;
        // For example, the default of 900 seconds allows 900000 ms of drift either way.
        this.toleranceMillis = toleranceSeconds * 1000L;
    }

    void setVersionCheck(VersionCheck versions) {
        this.versions = versions;
    }

    /** Result of one rotation attempt: the epoch, the tills still waiting for it
     * and why the secret was not changed, if it was not. */
    public record Status(int epoch, List<String> waiting, String notChanged) {}

    /**
     * Changes the secret and starts handing it to the other tills.
     */
    public synchronized Status rotate() {
        // Nothing to hand on from a till that is out of the group.
        if (clusterConfig.current().removed() || revokedNodes.thisTillRemoved()) {
            // Dropping the wanted file stops the scheduled run from retrying a change this till
            // may no longer make.
            clear();
            return status();
        }
        // Not joined and no peers: nobody to share a new secret with.
        if (!clusterConfig.current().joined() && peers.all().isEmpty()) {
            // This leaves both the wanted file and notChanged as they were.
            return status();
        }
        Optional<String> blocked = barrier();
        if (blocked.isPresent()) {
            notChanged = blocked.get();
            // The wish survives a restart; deliverPending tries the rotation again.
            Properties wanted = new Properties();
            wanted.setProperty("since", Instant.now().toString());
            // Rewritten on every blocked attempt, so "since" holds the time of the latest attempt,
            // not the first.
            ReplicationHome.store(wantedFile, wanted,
                    "CTRL36 - the group's secret is to be changed as soon as every till can take it");
            log.warn("The group's secret was not changed yet: {}", notChanged);
            return status();
        }
        // Removed before the change, so deliverPending sees it gone after calling rotate() and
        // does not deliver twice.
        clear();

        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        // For example, epoch 3 becomes 4; a secret never changed starts from 0, so the first
        // change is epoch 1.
        int epoch = clusterConfig.secretEpoch() + 1;
        // The previous secret is kept for seven days; once it lapses, deliverPending drops every
        // pending entry.
        clusterConfig.rotateTo(secret, epoch, Instant.now().plus(PREVIOUS_KEPT));
        notChanged = null;

        // Every till that is not revoked still has to receive the new secret.
        Properties pending = new Properties();
        // Built from scratch, so entries owed for an older epoch are replaced rather than merged.
        for (PeerDirectory.Peer peer : active()) {
            pending.setProperty("pending." + peer.nodeId(), Integer.toString(epoch));
        }
        ReplicationHome.store(pendingFile, pending,
                "CTRL36 - the group's new secret, still to be handed to these tills");
        log.info("The group's secret changed (epoch {}) - handing it to {} till(s)", epoch, pending.size());

        // The first attempt is made at once instead of waiting for the scheduled run.
        deliverPending();
        return status();
    }

    /**
     * Of the given tills, those known to hold the current secret; all of them
     * while the secret was never changed (epoch 0).
     */
    public List<String> holdingTheSecret(Collection<String> nodeIds) {
        int epoch = clusterConfig.secretEpoch();
        if (epoch == 0) {
            return List.copyOf(nodeIds);
        }
        Properties pending = ReplicationHome.load(pendingFile);
        List<String> holding = new ArrayList<>();
        for (String nodeId : nodeIds) {
            // A till holds the secret only if nothing is still owed to it and it is marked as
            // rekeyed for this exact epoch.
            if (!pending.containsKey("pending." + nodeId) && identities.rekeyed(nodeId, epoch)) {
                holding.add(nodeId);
            }
        }
        return holding;
    }

    /**
     * Why the secret cannot be changed yet: the first active till that cannot
     * take the new secret, or empty when every till can.
     */
    Optional<String> barrier() {
        for (PeerDirectory.Peer peer : active()) {
            if (canTake(peer.nodeId())) {
                continue;
            }
            // Asking may refresh the stored identity, which is why canTake is checked again right
            // after.
            PeerIdentityRefresh.Asked asked = versions == null
                    ? PeerIdentityRefresh.Asked.UNKNOWN : versions.ask(peer);
            if (canTake(peer.nodeId())) {
                // Asking may have brought the till's identity up to date.
                continue;
            }
            // A till that announces some capabilities but not CAP, or answers with an older
            // version, is blocked as outdated. Any other till is blocked as not answering.
            if (identities.find(peer.nodeId()).filter(id -> !id.caps().isEmpty()).isPresent()
                    || asked == PeerIdentityRefresh.Asked.OLDER) {
                return Optional.of("Ключът на групата не е сменен: каса „" + name(peer.nodeId())
                        + "“ е на по-стара версия. Премахнатата каса е спряна по своя номер; "
                        + "ключът ще се смени сам, щом всички каси са обновени.");
            }
            // Version not known at all.
            return Optional.of("Ключът на групата още не е сменен: версията на каса „" + name(peer.nodeId())
                    + "“ още не е известна - касата не отговаря. Премахнатата каса е спряна по своя номер; "
                    + "ключът ще се смени сам, щом касата отговори.");
        }
        // Also reached when there are no active peers at all.
        return Optional.empty();
    }

    private void clear() {
        try {
            Files.deleteIfExists(wantedFile);
        } catch (IOException notNow) {
            log.warn("Could not clear {}: {}", wantedFile, notNow.getMessage());
        }
    }

    /** A till can take the new secret if it announced the capability and has a seal key. */
    private boolean canTake(String nodeId) {
        // A seal key is needed because changeFor seals the secret to it.
        return identities.find(nodeId).filter(id -> id.caps().contains(CAP)
                && !id.sealKey().isBlank()).isPresent();
    }

    /**
     * Tries to deliver the new secret to every till still listed in
     * {@code secret-pending.properties}; an entry is removed once the till
     * confirms, or when it no longer needs the secret.
     */
    @Scheduled(fixedDelayString = "${cluster.secret.retry-ms:60000}",
            initialDelayString = "${cluster.secret.retry-ms:60000}")
    public synchronized void deliverPending() {
        // A wanted change is tried first; if it went out, rotate() has already delivered.
        if (Files.exists(wantedFile)) {
            // rotate() is synchronized on the same object, and Java monitors are reentrant, so
            // this call does not deadlock.
            rotate();
            // If the file is still there, the rotation is still blocked, and entries owed from an
            // earlier change are delivered below.
            if (!Files.exists(wantedFile)) {
                return;
            }
        }
        Properties pending = ReplicationHome.load(pendingFile);
        if (pending.isEmpty()) {
            return;
        }
        int epoch = clusterConfig.secretEpoch();
        // Once the previous secret has lapsed, every entry is dropped instead of retried.
        boolean lapsed = clusterConfig.previousSecret(Instant.now()).isEmpty();
        // The names are copied because entries are removed while the loop runs.
        for (String key : new ArrayList<>(pending.stringPropertyNames())) {
            String nodeId = key.substring("pending.".length());
            // An unreadable value becomes -1, which never equals an epoch, so the entry is
            // dropped.
            int forEpoch = number(pending.getProperty(key));
            // Dropped: previous secret expired, entry for another epoch, revoked till or already rekeyed.
            if (lapsed || forEpoch != epoch || revokedNodes.isRevoked(nodeId) || identities.rekeyed(nodeId, epoch)) {
                pending.remove(key);
                continue;
            }
            Optional<PeerDirectory.Peer> till = peers.find(nodeId);
            if (till.isEmpty()) {
                // A till that is no longer in the directory cannot be reached, so nothing is kept
                // for it.
                pending.remove(key);
                continue;
            }
            try {
                // If the till's identity is missing, orElseThrow fails inside changeFor, and the
                // catch below keeps the entry.
                SecretChange change = changeFor(nodeId, epoch);
                byte[] reply = transport.send(till.get(), ReplicationJson.mapper().writeValueAsBytes(change));
                SecretChange.Confirmation confirmation = ReplicationJson.mapper()
                        .readValue(reply, SecretChange.Confirmation.class);
                // Only a confirmation signed by that very till, addressed to us, clears its entry.
                Optional<PeerIdentities.Identity> identity = identities.find(nodeId);
                // A confirmation for a later epoch also clears the entry.
                if (identity.isPresent()
                        && nodeId.equals(confirmation.from())
                        && nodeIdentity.nodeId().equals(confirmation.to())
                        && confirmation.epoch() >= epoch
                        && confirmation.verifies(identity.get().signKey())) {
                    identities.markRekeyed(nodeId, epoch);
                    pending.remove(key);
                    log.info("Till {} has the group's new secret", nodeId);
                }
            } catch (Exception notNow) {
                // The entry stays; the next run tries again.
                log.debug("The group's new secret did not reach {} yet: {}", nodeId, notNow.getMessage());
            }
        }
        // Stored on every run, even when nothing was removed.
        ReplicationHome.store(pendingFile, pending,
                "CTRL36 - the group's new secret, still to be handed to these tills");
    }

    /** The change for one till, sealed to its seal key from {@link PeerIdentities}. */
    SecretChange changeFor(String nodeId, int epoch) {
        PeerIdentities.Identity to = identities.find(nodeId).orElseThrow();
        // The receiver refuses the change if this time is more than toleranceMillis away from its
        // own clock.
        long issuedAt = System.currentTimeMillis();
        // The context names sender, receiver, epoch and time, and it is used both in the key and
        // as authenticated data. A change opened under any other context fails.
        String sealContext = SecretChange.sealContext(nodeIdentity.nodeId(), nodeId, epoch, issuedAt);
        SecretSeal.Sealed sealed = SecretSeal.seal(to.sealKey(),
                clusterConfig.current().secret(), sealContext);
        return SecretChange.signed(nodeIdentity.nodeId(), nodeId, epoch, issuedAt, sealed, nodeKeys);
    }

    /** Takes a new secret sent by another till of the group and returns a signed confirmation. */
    public synchronized SecretChange.Confirmation accept(SecretChange change) {
        // The checks run in a fixed order: addressee, revocation, signature, clock, seal, epoch.
        // Nothing is changed until all of them pass.
        if (change == null || !nodeIdentity.nodeId().equals(change.to())) {
            throw new Refused("Смяната на ключа не е за тази каса.");
        }
        if (revokedNodes.isRevoked(change.from())) {
            throw new Refused("Касата " + change.from() + " е премахната от групата.");
        }
        Optional<PeerIdentities.Identity> from = identities.find(change.from());
        if (from.isEmpty() || !change.verifies(from.get().signKey())) {
            throw new Refused("Смяната на ключа не е подписана от позната каса.");
        }
        // A change issued too far from our clock is refused.
        long drift = Math.abs(System.currentTimeMillis() - change.issuedAt());
        if (drift > toleranceMillis) {
            throw new Refused("Смяната на ключа е стара или часовниците се различават - сверете часа.");
        }
        byte[] secret;
        try {
            secret = SecretSeal.open(sealKeys.privateKey(), change.sealed(), change.sealContext());
        } catch (GeneralSecurityException notOurs) {
            throw new Refused("Смяната на ключа не може да се отвори от тази каса.");
        }
        int mine = clusterConfig.secretEpoch();
        // An equal epoch passes here, so a change resent after a lost confirmation can be taken
        // again.
        if (change.epoch() < mine) {
            throw new Refused("Тази каса вече има по-нов ключ на групата.");
        }
        clusterConfig.rotateTo(secret, change.epoch(), Instant.now().plus(PREVIOUS_KEPT));
        // The secret now in force must be the one just opened.
        if (!Arrays.equals(clusterConfig.current().secret(), secret)) {
            throw new Refused("Тази каса вече има друг ключ на групата от същата смяна.");
        }
        // The sender holds the secret it sent, so it is marked as rekeyed for that epoch.
        identities.markRekeyed(change.from(), change.epoch());
        log.info("Took the group's new secret (epoch {}) from till {}", change.epoch(), change.from());
        // Addressed to the sender and signed with our key, which is exactly what deliverPending
        // checks before clearing its entry.
        return SecretChange.Confirmation.signed(
                nodeIdentity.nodeId(), change.from(), change.epoch(), nodeKeys);
    }

    public Status status() {
        Properties pending = ReplicationHome.load(pendingFile);
        List<String> names = new ArrayList<>();
        for (String key : pending.stringPropertyNames()) {
            names.add(name(key.substring("pending.".length())));
        }
        return new Status(clusterConfig.secretEpoch(), names, notChanged);
    }

    /** The peers of the group that are not revoked. */
    private List<PeerDirectory.Peer> active() {
        List<PeerDirectory.Peer> active = new ArrayList<>();
        for (PeerDirectory.Peer peer : peers.all()) {
            if (!revokedNodes.isRevoked(peer.nodeId())) {
                active.add(peer);
            }
        }
        return active;
    }

    private String name(String nodeId) {
        try {
            // Falls back to the node id when no register matches or the lookup fails.
            return registers.findByMachineId(nodeId).map(r -> r.getName()).orElse(nodeId);
        } catch (RuntimeException unreadable) {
            return nodeId;
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException unreadable) {
            return -1;
        }
    }

    /** A change that was not accepted, with the reason why. */
    public static final class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }
}
