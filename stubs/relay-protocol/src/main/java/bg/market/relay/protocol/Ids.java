// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// stream ids and the shape of node and stream ids.
package bg.market.relay.protocol;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

/** Stream and request ids, and the allowed shape of ids on the wire. */
public final class Ids {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern STREAM_ID = Pattern.compile("[A-Za-z0-9_-]{16,64}");
    private static final Pattern NODE_ID = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,127}");

    private Ids() {
    }

    /** 128 random bits, Base64url without padding (22 characters). */
    public static String newStreamId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static boolean validStreamId(String id) {
        return id != null && STREAM_ID.matcher(id).matches();
    }

    public static boolean validNodeId(String id) {
        return id != null && NODE_ID.matcher(id).matches();
    }
}
