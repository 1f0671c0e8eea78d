/*
 * Two checks run on a request that arrived through the connection server, both keyed by the sender
 * id that server reports. foreignName compares that id with any node header the request carries.
 * refusal asks RevokedNodeCheck whether the sender is revoked and, if so, builds a ready 403
 * response. Neither method throws on an ordinary request; the caller decides what to do with a
 * non-null message or a present response.
 */
package bg.market.sales.cluster.relay;

import bg.market.relay.protocol.TunneledHttp;
import bg.market.replication.ReplicationJson;
import bg.market.replication.RevokedNodeCheck;
import bg.market.replication.web.ReplicationSigner;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Checks a tunnelled request against the till the connection server says sent it, before it
 * reaches the local API: it must not speak in another till's name, and a till dismissed from
 * the group gets the refusal it would get on the shop network.
 */
@Component
public class RelayRevokedGate {

    /**
     * Consulted afresh on every refusal call; this class keeps no revocation state of its own.
     */
    private final RevokedNodeCheck revokedNodes;

    public RelayRevokedGate(RevokedNodeCheck revokedNodes) {
        this.revokedNodes = revokedNodes;
    }

    /** A message when the request is signed in the name of another till than its sender, else null. */
    public String foreignName(String from, TunneledHttp.Request request) {
        if (request.headers() == null) {
            return null;
        }
        for (Map.Entry<String, String> header : request.headers().entrySet()) {
            // Header names are matched ignoring case, as HTTP treats them, but the value must
            // equal the sender exactly. A request with no node header passes, so only a
            // conflicting name is refused: from "A" with a node header of "B" returns the message.
            if (ReplicationSigner.NODE.equalsIgnoreCase(header.getKey()) && !from.equals(header.getValue())) {
                return "Заявката е от името на друга каса.";
            }
        }
        return null;
    }

    /** For a till dismissed from the group the refusal the peer filter gives it (403, revoked); else empty. */
    public Optional<TunneledHttp.Response> refusal(String from, TunneledHttp.Request request) {
        if (!revokedNodes.isRevoked(from)) {
            return Optional.empty();
        }
        byte[] body;
        try {
            body = ReplicationJson.mapper().writeValueAsBytes(Map.of("message", "Касата е премахната от групата."));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
        // The refused header name is lower-cased to match the form of content-type, and Map.of
        // rejects duplicate keys, so the two names must stay distinct.
        return Optional.of(new TunneledHttp.Response(403, Map.of("content-type", "application/json;charset=UTF-8",
                ReplicationSigner.REFUSED.toLowerCase(Locale.ROOT), "revoked"), body));
    }
}
