package bg.market.sales.cluster;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The crypto of joining: the pairing code, salted with a nonce, is stretched with PBKDF2 into two independent keys - one
 * signs the proofs (HMAC), the other seals the secret (AES-GCM). Uses the JDK only (SHA-256, HMAC, PBKDF2, AES-GCM, X25519).
 */
final class PairingCrypto {

    /**
     * Both tills must use the same count. A different value derives different keys from the same
     * code, and every proof between the two then fails.
     */
    private static final int ITERATIONS = 200_000;
    /**
     * Part of every salt. Changing it changes every derived key, so both sides of a pairing must
     * use the same prefix.
     */
    private static final byte[] SALT_PREFIX = "market-pos-pairing-v1|".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The two keys: one for the proofs (a signature), one for the sealing of the secret. */
    record Keys(byte[] proof, byte[] seal) {}

    /** A sealed secret - what goes on the wire. */
    record Sealed(String iv, String data) {}

    private PairingCrypto() {}

    /**
     * 16 random bytes. Each call gives a fresh salt, so the same code yields different keys in
     * each handshake.
     */
    static byte[] nonce() {
        byte[] rnd = new byte[16];
        RANDOM.nextBytes(rnd);
        return rnd;
    }

    /** From the pairing code and the nonce - two keys (the nonce makes two handshakes different). */
    static Keys derive(String code, byte[] nonce) {
        try {
            // Salt is prefix followed by nonce. With a nonce from nonce(), that is 22 + 16 = 38
            // bytes.
            byte[] salt = new byte[SALT_PREFIX.length + nonce.length];
            System.arraycopy(SALT_PREFIX, 0, salt, 0, SALT_PREFIX.length);
            System.arraycopy(nonce, 0, salt, SALT_PREFIX.length, nonce.length);
            PBEKeySpec spec = new PBEKeySpec(code.toCharArray(), salt, ITERATIONS, 256);
            byte[] master = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            // Clears the spec's copy of the code as soon as the master key exists.
            spec.clearPassword();
            // Different labels turn one 256-bit master into two separate 32-byte keys. The seal
            // key is therefore an AES-256 key.
            return new Keys(hmac(master, "proof"), hmac(master, "seal"));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("PBKDF2 липсва в JVM", ex);
        }
    }

    /** The context of the joiner's proof - binds the node, the nonce, both addresses and the register name, so the
     *  proof cannot be attached to another request. Missing values go in as "". */
    static String requestContext(String nodeId, String nonce, String address, String targetAddress, String registerName) {
        // Fields are joined by "\n" in a fixed order, and both sides must build the identical
        // string. Because null becomes "", a null value and an empty one give the same proof.
        return String.join("\n", "pair-request", nodeId, nonce, nullToEmpty(address), nullToEmpty(targetAddress),
                nullToEmpty(registerName));
    }

    static String responseContext(String nodeId, String nonce) {
        // The leading label differs from "pair-request", so a request proof never checks as a
        // response proof for the same node and nonce.
        return String.join("\n", "pair-response", nodeId, nonce);
    }

    /** A signature by the pairing code. */
    static String proof(Keys keys, String context) {
        return Base64.getEncoder().encodeToString(hmac(keys.proof(), context));
    }

    /** Compares two proofs in constant time. */
    static boolean proofMatches(Keys keys, String context, String proof) {
        // Compares Base64 text: 32 HMAC bytes give 44 characters. A null proof becomes an empty
        // array, which never matches.
        byte[] expected = proof(keys, context).getBytes(StandardCharsets.UTF_8);
        byte[] actual = proof == null ? new byte[0] : proof.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, actual);
    }

    /** Seals the secret (AES-GCM; the context goes in as AAD - the response is bound to the request). */
    static Sealed seal(Keys keys, byte[] plaintext, String context) {
        try {
            // A fresh random 12-byte IV for every seal, because GCM must never reuse an IV under
            // the same key.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.seal(), "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
            // The data is the ciphertext followed by the 16-byte tag, so it is 16 bytes longer
            // than the plaintext.
            return new Sealed(Base64.getEncoder().encodeToString(iv),
                    Base64.getEncoder().encodeToString(cipher.doFinal(plaintext)));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("AES-GCM липсва в JVM", ex);
        }
    }

    /** Opens a sealed secret; throws if it was altered or sealed with another key or context. */
    static byte[] open(Keys keys, Sealed sealed, String context) throws GeneralSecurityException {
        // The context must be byte-for-byte the one used when sealing, or doFinal fails the tag
        // check. Malformed Base64 throws IllegalArgumentException.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys.seal(), "AES"),
                new GCMParameterSpec(128, Base64.getDecoder().decode(sealed.iv())));
        cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(Base64.getDecoder().decode(sealed.data()));
    }

    static KeyPair joinKeyPair() {
        try {
            return KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("X25519 липсва в JVM", ex);
        }
    }

    /** The public key as a Base64 string (the "join key"). */
    static String publicKey(KeyPair pair) {
        return Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** The SHA-256 of the key string, in hex. */
    static String keyHash(String publicKey) {
        try {
            // Hashes the UTF-8 bytes of the Base64 text, not the raw key. The result is 64 hex
            // characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("SHA-256 липсва в JVM", ex);
        }
    }

    /** The request context extended with the join key and the machine name. */
    static String boundContext(String requestContext, String joinKey, String machineName) {
        // Appends to the request context, so a proof over it also covers everything the request
        // proof covers.
        return String.join("\n", requestContext, "join-key", joinKey, nullToEmpty(machineName));
    }

    /** The context of both keys - binds them to the joining. */
    static String identityContext(String boundContext, String signKey, String sealKey) {
        return String.join("\n", boundContext, "identity", nullToEmpty(signKey), nullToEmpty(sealKey));
    }

    /** The seal key bound to an X25519 agreement: the shared secret is keyed by the code's seal key together with the
     *  join key, the server key and the nonce. The proof key stays the code's. */
    static Keys bound(Keys codeKeys, PrivateKey own, String peerPublic, String joinKey, String serverKey, String nonce) {
        try {
            PublicKey peer = KeyFactory.getInstance("X25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(peerPublic)));
            KeyAgreement agreement = KeyAgreement.getInstance("X25519");
            agreement.init(own);
            agreement.doPhase(peer, true);
            byte[] shared = agreement.generateSecret();
            Mac mac = Mac.getInstance("HmacSHA256");
            // New seal key = HMAC(code seal key, "join-key-seal", each part with its length, then
            // the shared secret). Both sides must feed the same parts in this order.
            mac.init(new SecretKeySpec(codeKeys.seal(), "HmacSHA256"));
            mac.update("join-key-seal".getBytes(StandardCharsets.UTF_8));
            // Each part goes in with its length, so the parts cannot be shifted into one another.
            for (String part : new String[] {joinKey, serverKey, nonce}) {
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                // 4-byte big-endian length. For example, "ab" goes in as 00 00 00 02 61 62.
                mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
                mac.update(bytes);
            }
            // Only sealing needs the agreement. Proofs still check against the code alone.
            return new Keys(codeKeys.proof(), mac.doFinal(shared));
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            // Every failure, including bad Base64, is reported as the same message, without the
            // cause.
            throw new IllegalArgumentException("Ключът за присъединяване е неправилен.");
        }
    }

    /** Whether the string is a valid public X25519 key. */
    static boolean isPublicKey(String publicKeyBase64) {
        try {
            KeyFactory.getInstance("X25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException ex) {
            return false;
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("HmacSHA256 липсва в JVM", ex);
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
