/*
 * Exchanges the tills' signing and sealing public keys while a till joins the group. The joining
 * till calls withKeys to add its own two keys and an identity proof to the request. The host calls
 * takeJoiner, which records those keys only if the proof matches, and answers with forAnswer. The
 * joining till then stores the answer's keys with takeFromAnswer. The proof is an HMAC made with
 * the proof key derived from the pairing code, so both sides must pass the same codeKeys and
 * boundContext for it to match.
 */
package bg.market.sales.cluster;

import bg.market.replication.NodeIdentity;
import bg.market.replication.PeerIdentities;
import bg.market.sales.cluster.relay.NodeKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/** Ключовете на касите в групата, разменени при присъединяване. */
@Component
public class PairingIdentities {

    private static final Logger log = LoggerFactory.getLogger(PairingIdentities.class);

    private final NodeIdentity nodeIdentity;
    private final NodeKeys nodeKeys;
    private final SealKeys sealKeys;
    private final PeerIdentities identities;

    public PairingIdentities(NodeIdentity nodeIdentity, NodeKeys nodeKeys, SealKeys sealKeys,
                                PeerIdentities identities) {
        this.nodeIdentity = nodeIdentity;
        this.nodeKeys = nodeKeys;
        this.sealKeys = sealKeys;
        this.identities = identities;
    }

    /** Присъединяващата се каса добавя своите ключове към заявката, под доказателство с кода. */
    ClusterDtos.PairRequest withKeys(ClusterDtos.PairRequest req, PairingCrypto.Keys codeKeys, String boundContext) {
        // Each key is read once and used both in the request and in the proof, so the proof covers
        // exactly the values sent.
        String signKey = nodeKeys.publicKey();
        String sealKey = sealKeys.publicKey();
        // Every other request field is copied unchanged. The new identity proof signs the bound
        // context plus both keys, so a swapped key, or a proof reused with another join's context,
        // fails the host's check.
        return new ClusterDtos.PairRequest(req.nodeId(), req.registerName(), req.address(), req.targetAddress(),
                req.nonce(), req.proof(), req.joinKey(), req.machineName(), req.boundProof(),
                signKey, sealKey,
                PairingCrypto.proof(codeKeys, PairingCrypto.identityContext(boundContext, signKey, sealKey)));
    }

    /** На приемащата каса: ключовете на новата каса, приети само ако доказателството им с кода съвпада. */
    void takeJoiner(ClusterDtos.PairRequest req, PairingCrypto.Keys codeKeys, String boundContext) {
        // A request without keys or proof records nothing here, so the host keeps no entry for
        // this till from the pairing.
        if (req.signKey() == null || req.sealKey() == null || req.identityProof() == null) {
            return;
        }
        if (!PairingCrypto.proofMatches(codeKeys,
                PairingCrypto.identityContext(boundContext, req.signKey(), req.sealKey()), req.identityProof())) {
            log.warn("The keys of joining till {} are not under its proof - not taken (peer-info will be asked)",
                    req.nodeId());
            return;
        }
        // The request carries no capability list, so the entry is recorded with an empty set.
        replace(req.nodeId(), req.signKey(), req.sealKey(), Set.of());
    }

    /** Ключовете на тази каса, изпращани в отговора към присъединяващата се. */
    List<ClusterDtos.PeerKey> forAnswer(String joiningNodeId) {
        List<ClusterDtos.PeerKey> keys = new ArrayList<>();
        // The list holds one entry: this till's node id, both public keys and the capability list
        // that peer-info also advertises.
        keys.add(new ClusterDtos.PeerKey(nodeIdentity.nodeId(), nodeKeys.publicKey(), sealKeys.publicKey(),
                PeerInfoController.CAPS));
        return keys;
    }

    /** На присъединилата се каса: записва ключовете от отговора (без собствените). */
    void takeFromAnswer(List<ClusterDtos.PeerKey> peerKeys) {
        if (peerKeys == null) {
            return;
        }
        for (ClusterDtos.PeerKey key : peerKeys) {
            // Null entries, entries without a node id and this till's own entry are skipped, so an
            // answer that lists the receiver cannot overwrite its own identity.
            if (key == null || key.nodeId() == null || key.nodeId().equals(nodeIdentity.nodeId())) {
                continue;
            }
            // A null caps list is stored as an empty set. Set.copyOf also collapses duplicate
            // capability names.
            replace(key.nodeId(), key.signKey(), key.sealKey(), key.caps() == null ? Set.of() : Set.copyOf(key.caps()));
        }
    }

    /** Забравя стария запис на касата и записва новите ключове. */
    private void replace(String nodeId, String signKey, String sealKey, Set<String> caps) {
        // PeerIdentityRefresh treats a false result from record as a different key already on
        // file. Forgetting first lets keys exchanged under the pairing code replace the old entry.
        identities.forget(nodeId);
        identities.record(nodeId, signKey, sealKey, caps);
    }
}
