/*
 * A till's keys, signed with its own signing key. signed sorts the capabilities and signs the
 * canonical bytes. verifies rebuilds those bytes from the fields exactly as received and checks
 * sig against the signKey inside the record. So it proves the record is bound to the key it names,
 * not who owns that key.
 */
package bg.market.sales.cluster;

import bg.market.relay.protocol.RelayCrypto;
import bg.market.sales.cluster.relay.NodeKeys;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Ключовете на каса, подписани с нейния собствен ключ за подпис. */
public record PeerInfoRecord(String nodeId, List<String> caps, String signKey, String sealKey, String sig) {

    public static PeerInfoRecord signed(String nodeId, List<String> caps, NodeKeys keys, String sealKey) {
        // Sorting makes ["sig2","rot1"] sign as "rot1,sig2". verifies does not sort, so the list
        // must arrive in that order.
        List<String> sortedCaps = caps == null ? List.of() : caps.stream().sorted().toList();
        String signKey = keys.publicKey();
        return new PeerInfoRecord(nodeId, sortedCaps, signKey, sealKey, keys.sign(canonical(nodeId, sortedCaps, signKey, sealKey)));
    }

    public boolean verifies() {
        if (nodeId == null || signKey == null || sealKey == null || sig == null || caps == null) {
            return false;
        }
        try {
            // A malformed key or signature that throws counts as not verified.
            return RelayCrypto.verify(signKey, canonical(nodeId, caps, signKey, sealKey), sig);
        } catch (RuntimeException brokenKey) {
            return false;
        }
    }

    static byte[] canonical(String nodeId, List<String> caps, String signKey, String sealKey) {
        return String.join("\n", "peer-info-1", nodeId, String.join(",", caps), signKey, sealKey)
                .getBytes(StandardCharsets.UTF_8);
    }
}
