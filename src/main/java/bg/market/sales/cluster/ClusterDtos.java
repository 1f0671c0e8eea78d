package bg.market.sales.cluster;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The data shapes on the wire and on screen for the cluster feature.
 */
public final class ClusterDtos {

    /**
     * Only a holder for the nested records; it is never instantiated.
     */
    private ClusterDtos() {
    }

    /**
     * A till's request to pair with the group: who is asking, where it is,
     * the nonce and proof, and optionally its own published keys.
     */
    public record PairRequest(String nodeId, String registerName, String address, String targetAddress,
                              String nonce, String proof, String joinKey, String machineName,
                              String boundProof,
                              String signKey, String sealKey, String identityProof) {

        /** The shape without the till's own keys. */
        public PairRequest(String nodeId, String registerName, String address, String targetAddress,
                           String nonce, String proof, String joinKey, String machineName, String boundProof) {
            // The till's own sign key, seal key and identity proof are left null, so this shape
            // publishes no keys.
            this(nodeId, registerName, address, targetAddress, nonce, proof, joinKey, machineName,
                    boundProof, null, null, null);
        }

        /** The shape with only the nonce and proof. */
        public PairRequest(String nodeId, String registerName, String address, String targetAddress,
                           String nonce, String proof) {
            // Join key, machine name, bound proof and all three keys are null, leaving only the
            // nonce and proof to carry the request.
            this(nodeId, registerName, address, targetAddress, nonce, proof, null, null,
                    null, null, null, null);
        }
    }

    /**
     * The host's answer to a pair: {@code iv} and {@code data} carry the
     * sealed payload, {@code serverKey} the host's key when it has one.
     */
    public record PairResponse(String iv, String data, String serverKey) {

        /** The shape without a server key. */
        public PairResponse(String iv, String data) {
            // A null serverKey means the host sent no key of its own.
            this(iv, data, null);
        }
    }

    /**
     * One pairing request as the manager sees it, with its state and the
     * moment it disappears from {@link JoinApprovals}.
     */
    public record JoinRequestView(UUID id, String registerName, String machineName, String address,
                                  Instant askedAt, Instant expiresAt, String status) {
    }

    /**
     * A refusal of a pair with its message and a code naming the reason.
     */
    public record PairRefusal(String message, String code) {
    }

    /**
     * What a pair delivers: everything the joining till needs to become part
     * of the group, optionally with the peers' keys, the secret's epoch and
     * the time of a return after revocation.
     */
    public record PairingPayload(String clusterId, String secret, String nodeId, String address, UUID registerId,
                                 String registerName, List<PeerAddress> peers, List<PeerKey> identities,
                                 Integer secretEpoch, String returnedFromRevokedAt) {

        /** The payload without identities. */
        public PairingPayload(String clusterId, String secret, String nodeId, String address, UUID registerId,
                              String registerName, List<PeerAddress> peers) {
            // Identities, secret epoch and return time are null here, not an empty list or zero,
            // so a reader can tell "not sent" from "none".
            this(clusterId, secret, nodeId, address, registerId, registerName, peers, null, null, null);
        }

        /** The payload without a secret epoch. */
        public PairingPayload(String clusterId, String secret, String nodeId, String address, UUID registerId,
                              String registerName, List<PeerAddress> peers, List<PeerKey> identities) {
            // Only the secret epoch and return time stay null.
            this(clusterId, secret, nodeId, address, registerId, registerName, peers, identities, null, null);
        }

        /** The payload without the return time. */
        public PairingPayload(String clusterId, String secret, String nodeId, String address, UUID registerId,
                              String registerName, List<PeerAddress> peers, List<PeerKey> identities,
                              Integer secretEpoch) {
            // Only the return time stays null.
            this(clusterId, secret, nodeId, address, registerId, registerName, peers, identities, secretEpoch, null);
        }
    }

    /** One peer's published public keys. */
    public record PeerKey(String nodeId, String signKey, String sealKey, List<String> caps) {
    }

    /** What a till needs to find and name one peer of the group. */
    public record PeerAddress(String nodeId, String address, String registerName) {
    }

    /**
     * The address and code of a join as the caller gives them; force is passed through unchanged.
     */
    public record JoinRequest(String address, String code, String registerName, boolean force) {
    }

    /**
     * A till seen on the network; {@code sameCluster} tells whether it
     * claims to belong to this till's group.
     */
    public record DiscoveredTill(String nodeId, String name, String address, boolean sameCluster,
                                 Instant lastSeen) {
    }

    /**
     * A peer of the group, with its gateway address, when it was last seen
     * and its installed version where known.
     */
    public record PeerInfo(String nodeId, String address, String registerName, String gatewayUrl, Instant lastSeen, String version) {

        /** The shape without gateway, last seen and version. */
        public PeerInfo(String nodeId, String address, String registerName) {
            // Gateway, last seen and version are null, meaning unknown rather than empty.
            this(nodeId, address, registerName, null, null, null);
        }
    }

    /**
     * The state of the relay client: whether it is configured and connected,
     * the server, the public address and the last error.
     */
    public record RelayInfo(boolean configured, boolean connected, String server, String publicAddress,
                            Instant connectedSince, String lastError) {
    }

    /**
     * What this till knows about its group: its role, the peers, the tills
     * discovered on the network and the relay.
     */
    public record ClusterInfo(String nodeId, String clusterId, String role,
                              String registerName, List<PeerInfo> peers, List<DiscoveredTill> discovered,
                              boolean discoveryListening, RelayInfo relay) {
    }

    /**
     * Binds this till to the register with the given id and name.
     */
    public record BindRequest(UUID registerId, String name) {
    }

    /**
     * A single address sent for a peer.
     */
    public record PeerAddressRequest(String address) {
    }

    /**
     * A refused join, with the rows each party has authored.
     */
    public record JoinRefusal(String message, Map<String, Long> authoredRows) {
    }

    /**
     * The result of a join. When {@code waiting} is set, {@code message}
     * tells what the till waits for and the other fields are empty.
     */
    public record JoinResult(String clusterId, String registerName, int peerCount, boolean dataReset,
                             boolean waiting, String message) {

        /** A finished join. */
        public JoinResult(String clusterId, String registerName, int peerCount, boolean dataReset) {
            // A finished join never waits and carries no message.
            this(clusterId, registerName, peerCount, dataReset, false, null);
        }

        /** A join that waits, with no group connected yet. */
        static JoinResult waitingFor(String message) {
            // Package-private, so only this package builds a waiting result: no group id or name,
            // zero peers, no data reset.
            return new JoinResult(null, null, 0, false, true, message);
        }
    }

    /**
     * What a phone needs before the employees can log in: whether this till
     * belongs to a group, which register it is, the open shift if any, the
     * registers still unbound, the location and the cash at the last Z report.
     */
    public record LoginInfo(String nodeId, boolean joined, UUID registerId, String registerName, boolean shiftOpen,
                            UUID shiftId, String shiftOpenedBy, Instant shiftOpenedAt, BigDecimal startingCash,
                            BigDecimal expectedCash, List<RegisterChoice> unboundRegisters, UUID locationId,
                            BigDecimal cashAtLastZ) {

        /** The shape without the cash at the last Z report. */
        public LoginInfo(String nodeId, boolean joined, UUID registerId, String registerName, boolean shiftOpen,
                         UUID shiftId, String shiftOpenedBy, Instant shiftOpenedAt, BigDecimal startingCash,
                         BigDecimal expectedCash, List<RegisterChoice> unboundRegisters, UUID locationId) {
            // The cash at the last Z report is null rather than zero, so a missing report is not
            // read as an empty drawer.
            this(nodeId, joined, registerId, registerName, shiftOpen, shiftId, shiftOpenedBy, shiftOpenedAt,
                    startingCash, expectedCash, unboundRegisters, locationId, null);
        }
    }

    /**
     * One register still free to bind, as offered on the login screen.
     */
    public record RegisterChoice(UUID id, String name) {
    }
}
