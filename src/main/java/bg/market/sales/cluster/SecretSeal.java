/*
 * Seals a byte array, such as the group's secret, so that only the holder of one X25519 private
 * key can open it. seal makes a new ephemeral key pair for each call and derives an AES key from
 * the shared secret and the context string. open derives the same key from the recipient's private
 * key and the ephemeral public key. Both sides must pass the identical context, or opening fails.
 */
package bg.market.sales.cluster;

import bg.market.relay.protocol.RelayCrypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals the group's secret to one till's X25519 seal key: a fresh ephemeral
 * X25519 key pair for each seal, HKDF over the shared secret and the seal
 * context, then AES-GCM with the context as additional authenticated data.
 */
final class SecretSeal {

    /**
     * Three Base64 strings: the ephemeral public key in X.509 encoding, the 12-byte IV, and the
     * ciphertext with its 16-byte GCM tag appended.
     */
    record Sealed(String ephemeral, String iv, String data) {
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Joined to the context with "|" to form the HKDF info, which ties each derived key to one
     * seal context.
     */
    private static final byte[] INFO = "ctrl36-secret-seal-1".getBytes(StandardCharsets.UTF_8);

    private SecretSeal() {
    }

    static Sealed seal(String recipientSealKey, byte[] plaintext, String context) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
            KeyPair ephemeral = generator.generateKeyPair();
            // The ephemeral private key with the recipient's public key yields the same shared
            // secret that open gets from the recipient's private key and this ephemeral public
            // key.
            byte[] key = key(ephemeral.getPrivate(), publicKey(recipientSealKey), context);

            // A fresh random IV is used for each seal, though the key is already new each time
            // because the ephemeral pair is.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, iv));
            // The context is bound a second time as AAD, so any change to it makes decryption fail
            // its tag check.
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));

            Base64.Encoder b64 = Base64.getEncoder();
            return new Sealed(
                    b64.encodeToString(ephemeral.getPublic().getEncoded()),
                    b64.encodeToString(iv),
                    b64.encodeToString(cipher.doFinal(plaintext)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Covers a recipient key that is not valid Base64 (IllegalArgumentException) as well
            // as crypto failures.
            throw new IllegalStateException("Новият ключ не може да се запечата: " + e.getMessage(), e);
        }
    }

    /**
     * A wrong key, altered data or a different context throws GeneralSecurityException rather than
     * returning bytes.
     */
    static byte[] open(PrivateKey own, Sealed sealed, String context) throws GeneralSecurityException {
        try {
            Base64.Decoder b64 = Base64.getDecoder();
            byte[] key = key(own, publicKey(sealed.ephemeral()), context);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, b64.decode(sealed.iv())));
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(b64.decode(sealed.data()));
        } catch (IllegalArgumentException | NullPointerException unreadable) {
            // Malformed or missing seal fields count as a seal that cannot be opened.
            throw new GeneralSecurityException("unreadable seal", unreadable);
        }
    }

    private static byte[] key(PrivateKey own, PublicKey other, String context)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(own);
        agreement.doPhase(other, true);
        byte[] info = (new String(INFO, StandardCharsets.UTF_8) + "|" + context)
                .getBytes(StandardCharsets.UTF_8);
        // HKDF with no salt, 32 bytes of output, giving an AES-256 key.
        return RelayCrypto.hkdf(null, agreement.generateSecret(), info, 32);
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo; invalid Base64 throws
     * IllegalArgumentException.
     */
    private static PublicKey publicKey(String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("X25519").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(encoded)));
    }
}
