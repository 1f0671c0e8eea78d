package bg.market.sales.cluster;

import bg.market.relay.protocol.RelayCrypto;
import bg.market.sales.cluster.relay.NodeKeys;

import java.nio.charset.StandardCharsets;

/**
 * The group's new secret, sealed to one till's seal key and signed by the till that
 * changed it; answered with a signed {@link Confirmation}.
 */
public record SecretChange(String from, String to, int epoch, long issuedAt, SecretSeal.Sealed sealed, String sig) {

    public static SecretChange signed(String from, String to, int epoch, long issuedAt, SecretSeal.Sealed sealed,
                                      NodeKeys keys) {
        return new SecretChange(from, to, epoch, issuedAt, sealed,
                keys.sign(canonical(from, to, epoch, issuedAt, sealed)));
    }

    /** The seal context: sender, receiver, epoch and time, so a seal opens for this change only. */
    public static String sealContext(String from, String to, int epoch, long issuedAt) {
        return String.join("|", "secret-change-1", from, to, Integer.toString(epoch), Long.toString(issuedAt));
    }

    public String sealContext() {
        return sealContext(from, to, epoch, issuedAt);
    }

    public boolean verifies(String signKey) {
        if (from == null || to == null || sealed == null || sig == null) {
            return false;
        }
        return RelayCrypto.verify(signKey, canonical(from, to, epoch, issuedAt, sealed), sig);
    }

    private static byte[] canonical(String from, String to, int epoch, long issuedAt, SecretSeal.Sealed sealed) {
        return String.join("\n", sealContext(from, to, epoch, issuedAt),
                        sealed.ephemeral(), sealed.iv(), sealed.data())
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The receiver's signed word that it took the secret of the given epoch. */
    public record Confirmation(String from, String to, int epoch, String sig) {

        public static Confirmation signed(String from, String to, int epoch, NodeKeys keys) {
            return new Confirmation(from, to, epoch, keys.sign(canonical(from, to, epoch)));
        }

        public boolean verifies(String signKey) {
            return from != null && to != null && sig != null
                    && RelayCrypto.verify(signKey, canonical(from, to, epoch), sig);
        }

        private static byte[] canonical(String from, String to, int epoch) {
            return String.join("\n", "secret-confirmation-1", from, to, Integer.toString(epoch))
                    .getBytes(StandardCharsets.UTF_8);
        }
    }
}
