// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// sealing of the payloads exchanged between tills of one group.
package bg.market.relay.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals stream payloads with a key shared by the group. Each payload gets its own AES-256-GCM
 * key, derived with HKDF from the channel key and the sender, receiver, stream id and direction,
 * which are also the authenticated data; so a payload cannot be replayed to another till, stream
 * or direction. Sealed form: version byte, 12-byte IV, ciphertext with tag.
 */
public final class ClusterChannel {

    public enum Direction {
        REQUEST, RESPONSE
    }

    private static final byte VERSION = 1;
    private static final int IV_BYTES = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] key;

    /** @param key the group's channel key (at least 32 bytes) */
    public ClusterChannel(byte[] key) {
        if (key == null || key.length < 32) {
            throw new IllegalArgumentException("channel key must have at least 32 bytes");
        }
        this.key = key.clone();
    }

    public byte[] seal(String from, String to, String streamId, Direction direction, byte[] plain)
            throws ProtocolException {
        if (plain.length > RelayLimits.MAX_BODY_BYTES + 128 * 1024) {
            throw new ProtocolException("payload too large to seal");
        }
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        byte[] context = context(from, to, streamId, direction);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, context, iv).doFinal(plain);
            return ByteBuffer.allocate(1 + IV_BYTES + sealed.length).put(VERSION).put(iv).put(sealed).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] open(String from, String to, String streamId, Direction direction, byte[] sealed)
            throws ChannelException {
        if (sealed == null || sealed.length < 1 + IV_BYTES + 16 || sealed[0] != VERSION) {
            throw new ChannelException("not a sealed payload");
        }
        byte[] iv = Arrays.copyOfRange(sealed, 1, 1 + IV_BYTES);
        try {
            return cipher(Cipher.DECRYPT_MODE, context(from, to, streamId, direction), iv)
                    .doFinal(sealed, 1 + IV_BYTES, sealed.length - 1 - IV_BYTES);
        } catch (GeneralSecurityException e) {
            throw new ChannelException("sealed payload does not open with this group's key");
        }
    }

    private Cipher cipher(int mode, byte[] context, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(RelayCrypto.hkdf(null, key, context, 32), "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(context);
        return cipher;
    }

    private static byte[] context(String from, String to, String streamId, Direction direction) {
        return String.join("\n", "cluster-channel-1", from, to, streamId, direction.name())
                .getBytes(StandardCharsets.UTF_8);
    }
}
