// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// signatures, key derivation and the hashed forms of pairing codes and logins.
package bg.market.relay.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Cryptography shared by tills and the relay server. */
public final class RelayCrypto {

    private RelayCrypto() {
    }

    /**
     * The handle a pairing code is published under: SHA-256 of the code with a fixed prefix,
     * Base64url, so the relay server never sees the code itself.
     */
    public static String pairingHandle(String code) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("relay-pairing-handle-1\n" + code).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes a till signs to answer the server's challenge. */
    public static byte[] authPayload(String nodeId, String nonce, String pubKey, List<String> routingIds) {
        return String.join("\n", "relay-auth-1", nodeId, nonce, pubKey, String.join(",", routingIds))
                .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Checks an Ed25519 signature. The key is Base64 of its X.509 form, the signature Base64.
     * Anything unreadable is a failed check.
     */
    public static boolean verify(String pubKey, byte[] data, String sig) {
        if (pubKey == null || data == null || sig == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pubKey))));
            verifier.update(data);
            return verifier.verify(Base64.getDecoder().decode(sig));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** HKDF with HMAC-SHA256 (RFC 5869); a null salt is 32 zero bytes. */
    public static byte[] hkdf(byte[] salt, byte[] ikm, byte[] info, int len) {
        if (len < 1 || len > 255 * 32) {
            throw new IllegalArgumentException("bad HKDF length " + len);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            byte[] out = new byte[len];
            byte[] block = new byte[0];
            for (int done = 0, i = 1; done < len; i++) {
                mac.update(block);
                mac.update(info == null ? new byte[0] : info);
                mac.update((byte) i);
                block = mac.doFinal();
                int n = Math.min(block.length, len - done);
                System.arraycopy(block, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
