package bg.market.sales.cluster;

import bg.market.relay.protocol.StreamKind;
import bg.market.relay.protocol.TunneledHttp;
import bg.market.replication.ChangeLog;
import bg.market.replication.ClusterConfig;
import bg.market.replication.ClusterMembership;
import bg.market.replication.NodeIdentity;
import bg.market.replication.PeerDirectory;
import bg.market.replication.ReplicationJson;
import bg.market.replication.ReplicationPuller;
import bg.market.replication.ReplicationStore;
import bg.market.sales.cluster.relay.RelayAgent;
import bg.market.sales.cluster.relay.RelayException;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.ShiftRepository;
import bg.market.sales.service.PairingCodeService;
import bg.market.sales.service.ShiftService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Pairing: how a till enrols another machine and joins one.
 *
 * <p>Every pairing answer is sealed with a key derived from the code, so the
 * code never travels in the clear.
 */
@Service
public class ClusterService {

    private static final Logger log = LoggerFactory.getLogger(ClusterService.class);

    private final ClusterConfig clusterConfig;
    private final PeerDirectory peers;
    private final NodeIdentity nodeIdentity;
    private final ClusterMembership membership;
    private final ReplicationPuller puller;
    private final ChangeLog changeLog;
    private final PairingCodeService pairing;
    private final PairingAttempts attempts;
    private final TillBinding binding;
    private final RegisterRepository registers;
    private final ShiftRepository shifts;
    private final ShiftService shiftService;
    private final ClusterBeacon beacon;
    private final RelayAgent relay;
    private final JoinApprovals approvals;

    /**
     * Joining a different group would wipe rows this till authored itself;
     * carries how many there are, so the join can be confirmed knowingly.
     */
    public static final class JoinRefusedException extends RuntimeException {
        private final Map<String, Long> authoredRows;

        JoinRefusedException(Map<String, Long> authoredRows) {
            super("Тази каса има собствени данни, които ще бъдат изтрити при присъединяването.");
            this.authoredRows = authoredRows;
        }

        public Map<String, Long> authoredRows() {
            return authoredRows;
        }
    }

    /** Per-machine pairing identities. Optional, so every use is null-safe. */
    private PairingIdentities pairingIdentities;

    @Autowired(required = false)
    void setPairingIdentities(PairingIdentities pairingIdentities) {
        this.pairingIdentities = pairingIdentities;
    }

    /** Records a removed till rejoining its group. Optional, so every use is null-safe. */
    private ClusterRemovalLog removalLog;

    @Autowired(required = false)
    void setRemovalLog(ClusterRemovalLog removalLog) {
        this.removalLog = removalLog;
    }

    /**
     * Tells the answer to a pair request whether the joiner comes back from
     * removal. Optional, so every use is null-safe.
     */
    private RevokedNodes revokedNodes;

    @Autowired(required = false)
    void setRevokedNodes(RevokedNodes revokedNodes) {
        this.revokedNodes = revokedNodes;
    }

    /**
     * Serialises {@link #letIn}: two joins let in at once could both find no
     * stored answer and enrol twice, or overwrite each other's peer update.
     */
    private final Object letInLock = new Object();

    private final ReplicationStore replicationStore;
    private final int gatewayPort;
    private final String advertisedAddress;

    /**
     * Redirects are never followed, so a 3xx is a non-200 and is handled as a refusal. Connecting
     * is capped at 5 seconds; each pair request sets its own 30-second limit.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * The join this till is making, kept while it waits for the host's
     * manager, so a retry sends the same nonce and keys.
     */
    private PendingJoin pendingJoin;

    public ClusterService(final ClusterConfig clusterConfig,
                          final PeerDirectory peers,
                          final NodeIdentity nodeIdentity,
                          final ClusterMembership membership,
                          final ReplicationPuller puller,
                          final ChangeLog changeLog,
                          final PairingCodeService pairing,
                          final PairingAttempts attempts,
                          final TillBinding binding,
                          final RegisterRepository registers,
                          final ShiftRepository shifts,
                          final ShiftService shiftService,
                          final ClusterBeacon beacon,
                          final RelayAgent relay,
                          final ReplicationStore replicationStore,
                          final JoinApprovals approvals,
                          @Value("${cluster.gateway-port:8080}") final int gatewayPort,
                          @Value("${cluster.advertised-address:}") final String advertisedAddress) {
        this.clusterConfig = clusterConfig;
        this.peers = peers;
        this.nodeIdentity = nodeIdentity;
        this.membership = membership;
        this.puller = puller;
        this.changeLog = changeLog;
        this.pairing = pairing;
        this.attempts = attempts;
        this.binding = binding;
        this.registers = registers;
        this.shifts = shifts;
        this.shiftService = shiftService;
        this.beacon = beacon;
        this.relay = relay;
        this.replicationStore = replicationStore;
        this.approvals = approvals;
        this.gatewayPort = gatewayPort;
        this.advertisedAddress = advertisedAddress;
    }

    /**
     * Find out which till this is. A failure is only logged, so the
     * application keeps starting.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void bindOnStart() {
        try {
            // ensureBound may also pick the till. Any failure is logged so startup goes on, and
            // loginInfo calls it again later.
            binding.ensureBound().ifPresent(register ->
                    log.info("This machine is till '{}'", register.getName()));
        } catch (RuntimeException e) {
            log.warn("Could not check which till this machine is: {}", e.getMessage());
        }
    }

    /**
     * What the login screen needs: is this machine joined to a cluster, which
     * till is this, and is that till's shift already open.
     */
    public ClusterDtos.LoginInfo loginInfo() {
        // An unbound machine gets the list of tills to choose from. A bound till with no open
        // shift gets the cash at its last Z, and with an open shift gets the expected cash from
        // that shift's report.
        final boolean joined = clusterConfig.current().joined();
        final Optional<Register> register = binding.ensureBound();
        if (register.isEmpty()) {
            final List<ClusterDtos.RegisterChoice> choices = binding.choices().stream()
                    .map(r -> new ClusterDtos.RegisterChoice(r.getId(), r.getName()))
                    .toList();
            return new ClusterDtos.LoginInfo(nodeIdentity.nodeId(), joined, null, null, false,
                    null, null, null, null, null, choices, null);
        }
        final Register till = register.get();
        final Optional<Shift> open = shifts.findByRegisterIdAndStatus(till.getId(), ShiftStatus.OPEN);
        if (open.isEmpty()) {
            return new ClusterDtos.LoginInfo(nodeIdentity.nodeId(), joined, till.getId(), till.getName(), false,
                    null, null, null, null, null, List.of(), till.getLocationId(),
                    shiftService.cashAtLastZ(till.getId()));
        }
        final Shift shift = open.get();
        final ShiftReportResponse report = shiftService.getReport(shift.getId());
        return new ClusterDtos.LoginInfo(nodeIdentity.nodeId(), joined, till.getId(), till.getName(), true,
                shift.getId(), shift.getOpenedBy(), shift.getOpenedAt(), shift.getStartingCashAmount(),
                report.expectedCashAmount(), List.of(), till.getLocationId());
    }

    /**
     * Accept a join request on the existing till: check the code's proof, get
     * a manager's approval and answer with the group's secret, sealed.
     */
    public ClusterDtos.PairResponse acceptPairing(final ClusterDtos.PairRequest request, final String remoteAddress) {
        // The node id is capped at 64 characters, and every field the proof context is built from
        // must be present.
        if (request == null || blank(request.nodeId()) || request.nodeId().length() > 64
                || blank(request.nonce()) || blank(request.proof())
                || blank(request.address()) || blank(request.targetAddress())) {
            throw new IllegalArgumentException("Непълна заявка за присъединяване.");
        }
        // A till cannot pair with itself; the node id is compared exactly as sent.
        if (request.nodeId().equals(nodeIdentity.nodeId())) {
            throw new IllegalArgumentException("Касата не може да се присъедини към себе си.");
        }
        final boolean viaRelay = "relay".equals(request.address());
        // Boolean != acts as exclusive or here: either both addresses are "relay" or neither is,
        // and a mixed pair is refused like any malformed request.
        if (viaRelay != "relay".equals(request.targetAddress())) {
            throw new IllegalArgumentException("Непълна заявка за присъединяване.");
        }
        // Runs before any key is derived from a pairing code. Only a proof that matches no code is
        // recorded as a failure, not the malformed requests rejected above.
        attempts.check(remoteAddress);

        byte[] nonce;
        try {
            nonce = Base64.getDecoder().decode(request.nonce());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Непълна заявка за присъединяване.");
        }
        // The decoded nonce must be 16 to 64 bytes. A string that is not Base64 gets the same
        // message as a missing field.
        if (nonce.length < 16 || nonce.length > 64) {
            throw new IllegalArgumentException("Непълна заявка за присъединяване.");
        }
        // Over the relay neither side has an address to dial, so both are
        // recorded as "relay".
        final String joinerAddress = viaRelay ? "relay" : normalizeAddress(request.address());
        final String ownAddress = viaRelay ? "relay" : normalizeAddress(request.targetAddress());
        // Built from the addresses exactly as they were sent, not their normalized forms, because
        // the joiner's proof covers the strings it sent.
        final String context = PairingCrypto.requestContext(request.nodeId(),
                request.nonce(), request.address(), request.targetAddress(), request.registerName());

        // Find the pairing code whose derived keys verify the joiner's proof.
        final Optional<PairingCodeService.Match<PairingCrypto.Keys>> matched =
                pairing.findMatching(
                        code -> PairingCrypto.derive(code, nonce),
                        keys -> PairingCrypto.proofMatches(keys, context, request.proof()));
        if (matched.isEmpty()) {
            attempts.failed(remoteAddress);
            throw new IllegalArgumentException("Кодът е грешен или изтекъл. "
                    + "Вземете текущия код от 'Добави каса' на другата каса.");
        }

        // The joiner's key needs a manager's approval before anything is
        // enrolled; a join that was already answered gets the stored answer.
        final JoinApprovals.Request approved = admit(request, context,
                matched.get().derived(), viaRelay ? null : joinerAddress);

        final ClusterDtos.PairResponse sealedAnswer;
        synchronized (letInLock) {
            sealedAnswer = letIn(request, matched.get(), approved, viaRelay, joinerAddress, ownAddress);
        }
        return sealedAnswer;
    }

    /**
     * Mint the answer to an approved join, or return the one already minted.
     * Runs under {@link #letInLock}.
     */
    private ClusterDtos.PairResponse letIn(final ClusterDtos.PairRequest request,
            final PairingCodeService.Match<PairingCrypto.Keys> matched,
            final JoinApprovals.Request approved,
            final boolean viaRelay, final String joinerAddress, final String ownAddress) {
        // A join that was already answered gets the stored answer unchanged. A retry with the same
        // nonce therefore enrols nothing twice, and the joiner can still open it with the keys of
        // its pending join.
        if (approved.answer != null) {
            return approved.answer;
        }
        // Enrol the joiner's register and record both addresses.
        final Register register = pairing.enrol(matched.code(), request.nodeId(),
                request.registerName(), joinerAddress);
        // Remember the joiner's public key.
        if (pairingIdentities != null) {
            // The bound context includes the join key and machine name, the same pair admit
            // verified the bound proof over.
            pairingIdentities.takeJoiner(request, matched.derived(),
                    PairingCrypto.boundContext(
                            PairingCrypto.requestContext(request.nodeId(),
                                    request.nonce(), request.address(),
                                    request.targetAddress(), request.registerName()),
                            request.joinKey(), request.machineName()));
        }
        // Over the relay the own address is "relay", and it is not stored as this till's address.
        if (!viaRelay) {
            binding.recordOwnAddress(ownAddress);
        }
        peers.addOrUpdate(request.nodeId(), joinerAddress);

        final ClusterConfig.Cluster cluster = clusterConfig.current();
        // restoredRemoval may be empty, which travels as null. The joiner passes it to
        // returnedFrom as is.
        final var payload = new ClusterDtos.PairingPayload(cluster.clusterId(),
                Base64.getEncoder().encodeToString(cluster.secret()),
                nodeIdentity.nodeId(), ownAddress, register.getId(), register.getName(),
                knownTills(request.nodeId()),
                pairingIdentities == null ? null
                        : pairingIdentities.forAnswer(request.nodeId()),
                clusterConfig.secretEpoch(),
                revokedNodes == null ? null
                        : revokedNodes.restoredRemoval(request.nodeId()).orElse(null));
        final byte[] plaintext;
        try {
            plaintext = ReplicationJson.mapper().writeValueAsBytes(payload);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Отговорът не може да се състави", e);
        }
        // Seal with keys bound to both join keys, so only this joiner can open it.
        final KeyPair ours = PairingCrypto.joinKeyPair();
        // The key arguments are ordered the same way on both sides: this side's private key, then
        // the peer's public key, then the joiner's key, then the host's key, then the nonce. The
        // joiner passes the host's key where this passes the join key, and changing the order on
        // one side alone makes every answer fail to open.
        final var sealed = PairingCrypto.seal(PairingCrypto.bound(matched.derived(),
                        ours.getPrivate(), request.joinKey(), request.joinKey(),
                        PairingCrypto.publicKey(ours), request.nonce()),
                plaintext, PairingCrypto.responseContext(request.nodeId(), request.nonce()));
        final var answer = new ClusterDtos.PairResponse(sealed.iv(), sealed.data(),
                PairingCrypto.publicKey(ours));
        // Stored against the approval, so the check at the top of letIn hands this same answer to
        // any retry.
        approvals.answered(approved, answer);
        puller.cycleSoon();
        log.info("Till {} {} joined as '{}' (approved by {})", request.nodeId(),
                viaRelay ? "through the connection server" : "at " + joinerAddress,
                register.getName(), approved.decidedBy);
        return answer;
    }

    /**
     * Put a join under manager approval.
     *
     * <p>A request that names no key is told to update; a key that is not one,
     * or one its bound proof does not verify, is refused outright.
     */
    private JoinApprovals.Request admit(final ClusterDtos.PairRequest request,
                                        final String context,
                                        final PairingCrypto.Keys keys,
                                        final String address) {
        // A request without a join key or bound proof gets 409 with code UPDATE_TILL rather than
        // the malformed-request message, so the joining till can show why it was turned away.
        if (blank(request.joinKey()) || blank(request.boundProof())) {
            throw new JoinApprovals.Refusal(409, "UPDATE_TILL",
                    "Обновете касата, която се присъединява, до последната версия, "
                            + "преди да я добавите - нова каса се добавя само с одобрение от CTRL36 Управител.");
        }
        // Caps: the join key is at most 200 characters, and the machine and register names at most
        // 64; a null name passes. The key must parse as a public key before its proof is checked.
        if (request.joinKey().length() > 200 || !PairingCrypto.isPublicKey(request.joinKey())
                || (request.machineName() != null && request.machineName().length() > 64)
                || (request.registerName() != null && request.registerName().length() > 64)
                // The key and machine name are bound into a proof under this
                // code's keys, so they cannot be swapped for others.
                || !PairingCrypto.proofMatches(keys,
                        PairingCrypto.boundContext(context, request.joinKey(), request.machineName()),
                        request.boundProof())) {
            throw new IllegalArgumentException("Непълна заявка за присъединяване.");
        }
        // Asked by the hash of the join key. The joiner reuses its key while its join is pending,
        // so repeat asks carry the same hash.
        final JoinApprovals.Request asked = approvals.ask(request.nodeId(),
                PairingCrypto.keyHash(request.joinKey()), request.registerName(),
                request.machineName(), address);
        // Every status ends here either with the approved request or with a refusal carrying the
        // code the joiner's refused() reads.
        return switch (asked.status) {
            case APPROVED -> asked;
            case WAITING -> throw new JoinApprovals.Refusal(409, "AWAITING_MANAGER",
                    "Чака одобрение от Управител - одобрете присъединяването на "
                            + "тази каса в CTRL36 Управител.");
            case REJECTED -> throw new JoinApprovals.Refusal(403, "REJECTED_BY_MANAGER",
                    "Управителят отказа присъединяването на тази каса.");
        };
    }

    /**
     * Every other till this one knows with an address, so the joiner can
     * reach them too.
     */
    private List<ClusterDtos.PeerAddress> knownTills(final String joiningNodeId) {
        // Keyed by machine id: a till row with an address takes the place of a
        // peer row for the same machine.
        final Map<String, ClusterDtos.PeerAddress> known = new LinkedHashMap<>();
        for (final var register : registers.findAll()) {
            final String machine = register.getMachineId();
            if (machine == null || register.getAddress() == null
                    || machine.equals(joiningNodeId) || machine.equals(nodeIdentity.nodeId())) {
                continue;
            }
            known.put(machine, new ClusterDtos.PeerAddress(machine,
                    register.getAddress(), register.getName()));
        }
        for (final PeerDirectory.Peer peer : peers.all()) {
            if (peer.address() == null || peer.nodeId().equals(joiningNodeId)) {
                continue;
            }
            known.putIfAbsent(peer.nodeId(), new ClusterDtos.PeerAddress(
                    peer.nodeId(), peer.address(), null));
        }
        return new ArrayList<>(known.values());
    }

    // ------------------------------------------------------- join (joiner)

    /**
     * Join another till's group with the code it shows, either at its address
     * or through the connection server.
     */
    public ClusterDtos.JoinResult join(final ClusterDtos.JoinRequest request) {
        if (request == null || blank(request.code())) {
            throw new IllegalArgumentException("Въведи код от другата каса.");
        }
        // Empty address: reach the host through the connection server instead
        // of the local network.
        final boolean viaRelay = blank(request.address());
        final String code = request.code().trim();
        final String name = blank(request.registerName())
                ? "Каса " + ClusterBeacon.hostName() : request.registerName().trim();

        // While the host's manager has not decided, the same join is sent again
        // with the same nonce and keys.
        final PendingJoin p = pendingFor(code, viaRelay ? null : request.address(), name);
        final String joinKey = PairingCrypto.publicKey(p.joinKey());
        final String machine = ClusterBeacon.hostName();
        final String target;
        final ClusterDtos.PairResponse sealedAnswer;
        try {
            if (viaRelay) {
                final String host = findThroughRelay(code);
                // "relay" stands for both addresses, matching the host's rule that both or neither
                // are "relay".
                target = "relay";
                final String context = PairingCrypto.requestContext(nodeIdentity.nodeId(),
                        p.nonce(), "relay", "relay", name);
                sealedAnswer = sendThroughRelay(host,
                        pairRequest(p, name, "relay", "relay", context, joinKey, machine));
            } else {
                target = normalizeAddress(request.address());
                // The address we reach the host from is bound into the request,
                // and it is where the host will call back.
                final String own = ownAddressTowards(URI.create(target));
                final String context = PairingCrypto.requestContext(nodeIdentity.nodeId(),
                        p.nonce(), own, target, name);
                sealedAnswer = send(target,
                        pairRequest(p, name, own, target, context, joinKey, machine));
            }
        } catch (AwaitingManager waiting) {
            return ClusterDtos.JoinResult.waitingFor(waiting.getMessage());
        } catch (RefusedByManager refused) {
            // The manager said no: drop the pending join so a retry starts fresh.
            clearPending();
            // Only this refusal clears the pending join. Any other failure thrown while sending
            // leaves it in place for a retry.
            throw new IllegalArgumentException(refused.getMessage());
        }

        final ClusterDtos.PairingPayload payload;
        try {
            // When the host sent its own key, the answer is sealed with keys
            // bound to both join keys.
            final var keys = sealedAnswer.serverKey() == null ? p.keys()
                    : PairingCrypto.bound(p.keys(), p.joinKey().getPrivate(),
                    sealedAnswer.serverKey(), joinKey, sealedAnswer.serverKey(), p.nonce());
            final byte[] plaintext = PairingCrypto.open(keys,
                    new PairingCrypto.Sealed(sealedAnswer.iv(), sealedAnswer.data()),
                    PairingCrypto.responseContext(nodeIdentity.nodeId(), p.nonce()));
            payload = ReplicationJson.mapper().readValue(plaintext, ClusterDtos.PairingPayload.class);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // Wrong code -> wrong key -> the tag fails. Treat it like a
            // mistyped code, since that is overwhelmingly what happened.
            throw new IllegalArgumentException("Отговорът на другата каса не може да се разчете - кодът не съвпада.");
        }

        // Rejoining the same group resets nothing; only a different group
        // replaces this till's data.
        final boolean sameCluster = payload.clusterId().equals(clusterConfig.current().clusterId());
        if (!sameCluster && !request.force()) {
            // A till that has authored changes is not wiped unless the join
            // is forced.
            final var authored = changeLog.authoredBy(nodeIdentity.nodeId());
            // Counts are summed over every kind. An empty map or all zeros sums to 0 and lets the
            // join go ahead.
            if (authored.values().stream().mapToLong(Long::longValue).sum() > 0) {
                throw new JoinRefusedException(authored);
            }
        }

        final Map<String, String> addresses = new LinkedHashMap<>();
        // The host goes in first, so its own address wins over any peer entry for the same id.
        addresses.put(payload.nodeId(), payload.address());
        for (final var peer : payload.peers()) {
            // First address wins.
            addresses.putIfAbsent(peer.nodeId(), peer.address());
        }
        // Keep the per-machine keys the answer carries.
        if (pairingIdentities != null) {
            pairingIdentities.takeFromAnswer(payload.identities());
        }
        if (sameCluster) {
            // Only a till marked removed has the group secret applied again; a till still in its
            // group keeps the one it has.
            if (clusterConfig.current().removed()) {
                // The answer decrypted under this group's code, so the till is
                // wanted back.
                if (removalLog != null) {
                    removalLog.recordOnce();
                }
                clusterConfig.returnToGroup(Base64.getDecoder().decode(payload.secret()));
                log.warn("This till joined its group {} again after being removed - nothing reset, "
                        + "its data is exchanged again", payload.clusterId());
            }
            // Called on every same-group join, with null when the host sent no removal time.
            clusterConfig.returnedFrom(payload.returnedFromRevokedAt());
            // Same group, nothing adopted, nothing reset - only fresh addresses.
            addresses.forEach(peers::addOrUpdate);
        } else {
            clusterConfig.adoptJoined(payload.clusterId(), Base64.getDecoder().decode(payload.secret()));
            // A different group replaces the whole peer list, dropping every peer of the old
            // group.
            peers.replaceAll(addresses);
        }
        // An absent epoch leaves the current one unchanged.
        if (payload.secretEpoch() != null) {
            clusterConfig.adoptEpoch(payload.secretEpoch());
        }
        try {
            // Runs after the new group is adopted, so a failure here cannot undo the join.
            membership.ensureInitialised();
        } catch (RuntimeException resetFailed) {
            // The join itself stands; emptying the data is retried.
            log.error("Joined {}, but emptying this till's data failed - it will be retried",
                    payload.clusterId(), resetFailed);
        }
        // Let the relay connection follow the group this till is now part of.
        if (!sameCluster) {
            relay.clusterChanged(viaRelay);
        }
        // Cleared only once the answer is applied. Every failure above keeps the pending join for
        // a retry.
        clearPending();
        puller.cycleSoon();

        log.warn("Joined {} through {} as '{}' ({} tills known, data reset: {})",
                payload.clusterId(), viaRelay ? "the connection server" : target,
                payload.registerName(), addresses.size(), !sameCluster);
        return new ClusterDtos.JoinResult(payload.clusterId(), payload.registerName(),
                addresses.size(), !sameCluster);
    }

    /** A join in progress: what was asked and the keys used for it. */
    record PendingJoin(String code, String address, String name, String nonce,
                       PairingCrypto.Keys keys, KeyPair joinKey,
                       Instant created) {
    }

    /**
     * The host's manager has not decided yet, told apart from a refusal by
     * the code in the host's answer.
     */
    static final class AwaitingManager extends RuntimeException {
        AwaitingManager(String message) {
            super(message);
        }
    }

    /** The manager said no. */
    static final class RefusedByManager extends RuntimeException {
        RefusedByManager(String message) {
            super(message);
        }
    }

    /**
     * The pending join for this exact ask - creating it if there is none. A
     * different code, address or name replaces it: each of those is a
     * different ask.
     */
    private synchronized PendingJoin pendingFor(final String code, final String address,
                                                final String name) {
        PendingJoin p = pendingJoin;
        // Reused only when the code, address and name all match and it is within
        // JoinApprovals.MOST of its creation. The same code with another name, for example, mints
        // a new join.
        if (p != null && p.code().equals(code)
                && Objects.equals(p.address(), address)
                && p.name().equals(name)
                // Re-minted once it is older than the longest approval wait.
                && !Instant.now().isAfter(p.created().plus(JoinApprovals.MOST))) {
            return p;
        }
        // Each mint takes a new nonce, new code-derived keys and a new join key pair, so the host
        // sees a new key hash and a new ask.
        final byte[] nonce = PairingCrypto.nonce();
        p = new PendingJoin(code, address, name,
                Base64.getEncoder().encodeToString(nonce),
                PairingCrypto.derive(code, nonce),
                PairingCrypto.joinKeyPair(), Instant.now());
        pendingJoin = p;
        return p;
    }

    private synchronized void clearPending() {
        pendingJoin = null;
    }

    /**
     * The pair request for a pending join, with the proof of the code and a
     * second proof that also covers the join key and machine name.
     */
    private ClusterDtos.PairRequest pairRequest(PendingJoin p, String name, String own, String target,
                                                String context, String joinKey, String machine) {
        final String bound = PairingCrypto.boundContext(context, joinKey, machine);
        final var request = new ClusterDtos.PairRequest(nodeIdentity.nodeId(), name,
                own, target, p.nonce(), PairingCrypto.proof(p.keys(), context),
                joinKey, machine, PairingCrypto.proof(p.keys(), bound));
        return pairingIdentities == null ? request
                : pairingIdentities.withKeys(request, p.keys(), bound);
    }

    /**
     * Map a refusal to the exception that carries its parsed code; a code we
     * do not know is a plain refusal.
     */
    private static RuntimeException refused(int status, byte[] body, String prefix) {
        // A body that is not JSON is ignored here and reported through message().
        try {
            final JsonNode json = ReplicationJson.mapper().readTree(body);
            // Missing fields read as empty strings, so a body without a known code ends up as a
            // plain refusal.
            final String code = json.path("code").asText("");
            final String message = json.path("message").asText("");
            if ("AWAITING_MANAGER".equals(code)) {
                return new AwaitingManager(message);
            }
            if ("REJECTED_BY_MANAGER".equals(code)) {
                return new RefusedByManager(message);
            }
        } catch (IOException | RuntimeException ignored) {
            // not our error body - fall through to the body's message
        }
        return new IllegalArgumentException(prefix + message(body));
    }

    /** The host showing this code, looked up through our own relay connection. */
    private String findThroughRelay(final String code) {
        final RelayAgent.Status status = relay.status();
        if (!status.configured()) {
            throw new IllegalArgumentException("Въведи адреса на другата каса - "
                    + "свързването през интернет не е настроено на тази каса.");
        }
        if (!status.connected()) {
            throw new IllegalArgumentException("Няма връзка със сървъра за свързване"
                    + (status.lastError() == null ? "" : " (" + status.lastError() + ")")
                    + ". Провери интернета или въведи адреса на другата каса.");
        }
        try {
            return relay.findTillByCode(code)
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Не е намерена каса с този код. Провери кода и дали другата каса "
                            + "е включена, свързана към интернет и показва кода в \"Добави каса\"."));
        } catch (RelayException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private ClusterDtos.PairResponse sendThroughRelay(final String host, final ClusterDtos.PairRequest pair) {
        final TunneledHttp.Response response;
        try {
            response = relay.exchange(host, StreamKind.PAIR,
                    new TunneledHttp.Request("POST", "/api/cluster/pair", "",
                            Map.of("content-type", "application/json; charset=UTF-8",
                                    "accept", "application/json"),
                            ReplicationJson.mapper().writeValueAsBytes(pair)));
        } catch (RelayException e) {
            throw new IllegalArgumentException(e.getMessage());
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Заявката не може да се състави", e);
        }
        if (response.status() != 200) {
            throw refused(response.status(), response.body(), "Другата каса отказа: ");
        }
        try {
            return ReplicationJson.mapper().readValue(response.body(), ClusterDtos.PairResponse.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("Другата каса върна неразбираем отговор.");
        }
    }

    private ClusterDtos.PairResponse send(final String target, final ClusterDtos.PairRequest pair) {
        final HttpResponse<byte[]> response;
        try {
            final HttpRequest request = HttpRequest.newBuilder(URI.create(target + "/api/cluster/pair"))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(ReplicationJson.mapper().writeValueAsBytes(pair)))
                    .build();
            response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("Касата на " + target + " не отговаря: " + e.getMessage());
        } catch (InterruptedException e) {
            // Catching InterruptedException clears the thread's interrupt flag; this sets it again
            // for the caller.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Прекъснато");
        }
        if (response.statusCode() != 200) {
            throw refused(response.statusCode(), response.body(),
                    "Касата на " + target + " отказа: ");
        }
        try {
            return ReplicationJson.mapper().readValue(response.body(), ClusterDtos.PairResponse.class);
        } catch (IOException e) {
            throw new IllegalArgumentException("На " + target + " не отговаря каса от тази система.");
        }
    }

    // ------------------------------------------------------------- inspect

    /** This till's group, its peers and the relay connection. */
    public ClusterDtos.ClusterInfo info() {
        final ClusterConfig.Cluster cluster = clusterConfig.current();
        final Map<String, String> names = new HashMap<>();
        registers.findAll().stream()
                .filter(r -> r.getMachineId() != null)
                .forEach(r -> names.put(r.getMachineId(), r.getName()));
        final List<ClusterDtos.PeerInfo> known =
                peerInfo(peers.all(), names, this::lastSeen);
        final RelayAgent.Status status = relay.status();
        final var relayInfo = new ClusterDtos.RelayInfo(status.configured(), status.connected(),
                status.server(), status.observedIp(), status.connectedSince(), status.lastError());
        return new ClusterDtos.ClusterInfo(nodeIdentity.nodeId(), cluster.clusterId(),
                cluster.role(),
                binding.bound().map(Register::getName).orElse(null),
                known, beacon.discovered(), beacon.listening(), relayInfo);
    }

    /**
     * Turn stored peers into what the settings page shows. A peer without a
     * direct address gets no URL.
     */
    static List<ClusterDtos.PeerInfo> peerInfo(
            final List<PeerDirectory.Peer> all,
            final Map<String, String> names,
            final Function<String, Instant> lastSeen) {
        return all.stream().map(peer -> new ClusterDtos.PeerInfo(peer.nodeId(),
                peer.address(), names.get(peer.nodeId()),
                peer.hasDirectAddress() ? trimSlash(peer.address()) : null,
                lastSeen.apply(peer.nodeId()), null)).toList();
    }

    /** When replication with a peer last succeeded, or null if unknown. */
    private Instant lastSeen(final String nodeId) {
        try {
            // Any failure reading the cursor shows as an unknown last-seen time rather than
            // failing the whole page.
            return replicationStore.cursor(nodeId).lastSuccessAt();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String trimSlash(final String url) {
        final String trimmed = url.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /**
     * Set a manual address for a peer - for networks where it cannot be
     * discovered and the admin knows it (or to pin a known-good address).
     */
    public void setPeerAddress(final String nodeId, final String address) {
        // Only a peer already known can be given an address; this never adds a new one.
        if (peers.find(nodeId).isEmpty()) {
            throw new NoSuchElementException("Няма такава каса.");
        }
        peers.addOrUpdate(nodeId, normalizeAddress(address));
        puller.cycleSoon();
    }

    // ------------------------------------------------------------- helpers

    /**
     * Accept a bare host, an address with a path, or a full URL; the result
     * is scheme://host:port.
     */
    String normalizeAddress(final String raw) {
        if (blank(raw)) {
            throw new IllegalArgumentException("Липсва адрес на каса.");
        }
        String text = raw.trim();
        if (!text.contains("://")) {
            text = "http://" + text;
        }
        final URI uri;
        try {
            uri = URI.create(text);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Невалиден адрес: " + raw);
        }
        // Only http and https are accepted. A URI whose host the parser cannot read as a server
        // name has a null host and is refused.
        if (uri.getHost() == null || uri.getScheme() == null
                || !(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("Невалиден адрес: " + raw);
        }
        // An address may carry a path (or even user info); the base URL is
        // scheme://host:port and nothing else.
        final int port = uri.getPort() == -1 ? gatewayPort : uri.getPort();
        return uri.getScheme().toLowerCase() + "://" + uri.getHost() + ":" + port;
    }

    /**
     * The address this machine reaches {@code target} with - used both as
     * the address the remote calls us back on and as the handshake binding.
     * {@code cluster.advertised-address} overrides it when a till is
     * reachable on an address other than the one it routes with.
     */
    private String ownAddressTowards(final URI target) {
        if (!blank(advertisedAddress)) {
            return normalizeAddress(advertisedAddress);
        }
        // An IPv6 host comes bracketed from the URI, but InetAddress.getByName wants it bare.
        final String host = target.getHost().replace("[", "").replace("]", "");
        try (DatagramSocket socket = new DatagramSocket()) {
            // A UDP connect sends nothing; it only selects the outgoing
            // interface the OS would use to reach the target.
            socket.connect(InetAddress.getByName(host), target.getPort() == -1 ? 80 : target.getPort());
            InetAddress local = socket.getLocalAddress();
            // When the OS reports no specific local address, the machine's own host address is
            // used instead.
            if (local == null || local.isAnyLocalAddress()) {
                local = InetAddress.getLocalHost();
            }
            // Drop an IPv6 zone suffix; it means nothing on the other machine.
            String literal = local.getHostAddress();
            final int scope = literal.indexOf('%');
            if (scope > 0) {
                literal = literal.substring(0, scope);
            }
            if (local instanceof Inet6Address) {
                // An IPv6 literal needs brackets inside a URL.
                literal = "[" + literal + "]";
            }
            // Always http on this till's gateway port, whatever scheme and port the target uses.
            return "http://" + literal + ":" + gatewayPort;
        } catch (IOException e) {
            throw new IllegalArgumentException("Адресът " + target.getHost() + " не може да бъде достигнат: " + e.getMessage());
        }
    }

    private static String message(final byte[] body) {
        final String text = new String(body, StandardCharsets.UTF_8);
        try {
            final var node = ReplicationJson.mapper().readTree(text);
            if (node != null && node.hasNonNull("message")) {
                return node.get("message").asText();
            }
        } catch (IOException ignored) {
            // not JSON - show the raw text below
        }
        // A body that is not JSON, or has no message, is shown raw and cut to 300 characters.
        return text.length() > 300 ? text.substring(0, 300) : text;
    }

    private static boolean blank(final String text) {
        return text == null || text.isBlank();
    }

}
