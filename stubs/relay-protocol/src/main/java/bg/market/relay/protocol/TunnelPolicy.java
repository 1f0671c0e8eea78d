// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// which tunnelled requests a till may answer.
package bg.market.relay.protocol;

import java.util.regex.Pattern;

/**
 * What may pass through a stream: on CLUSTER streams only GET/POST to the replication peer API
 * (under /api/replication/, not its admin inbox), on PAIR streams only POST /api/cluster/pair.
 */
public final class TunnelPolicy {

    private static final String PEER_API = "/api/replication/";
    private static final String INBOX = "/api/replication/inbox";
    /** Plain segments only: no percent-encoding, no empty segments. */
    private static final Pattern PATH = Pattern.compile("/api/replication(/[A-Za-z0-9._~-]+)+");
    private static final Pattern QUERY = Pattern.compile("[A-Za-z0-9._~%&=+,:;-]{0,2048}");

    private TunnelPolicy() {
    }

    public static boolean allowed(StreamKind kind, String method, String path, String query) {
        if (kind == null || method == null || path == null) {
            return false;
        }
        String q = query == null ? "" : query;
        if (kind == StreamKind.PAIR) {
            return "POST".equals(method) && "/api/cluster/pair".equals(path) && q.isEmpty();
        }
        return ("GET".equals(method) || "POST".equals(method))
                && path.startsWith(PEER_API)
                && PATH.matcher(path).matches()
                && !path.contains("/./") && !path.contains("/../") && !path.endsWith("/.") && !path.endsWith("/..")
                && !path.equals(INBOX) && !path.startsWith(INBOX + "/")
                && QUERY.matcher(q).matches();
    }
}
