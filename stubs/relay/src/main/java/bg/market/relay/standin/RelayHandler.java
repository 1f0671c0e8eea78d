// Plain stand-in for the relay server (the connection server at cluster.relay.url). The real relay
// checks the licence that each till shows in its HELLO before it lets the till in; this stand-in has
// no key to check a licence with and none may be made, so, like any stand-in for a licence check, it
// always refuses. It runs the signed sign-in (HELLO -> CHALLENGE -> AUTH, the signature checked with
// RelayCrypto) and then answers every till with ERROR FORBIDDEN, so the tills' relay code runs and
// backs off; pairing by code through a relay and the relay tunnel therefore cannot be used here.
// It keeps nothing. Not part of sales-service.
package bg.market.relay.standin;

import bg.market.relay.protocol.FailReason;
import bg.market.relay.protocol.Frame;
import bg.market.relay.protocol.FrameType;
import bg.market.relay.protocol.Ids;
import bg.market.relay.protocol.ProtocolException;
import bg.market.relay.protocol.RelayCrypto;
import bg.market.relay.protocol.RelayLimits;
import bg.market.relay.protocol.ServerFrames;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.BinaryMessage;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.handler.BinaryWebSocketHandler;
import org.springframework.web.socket.handler.ConcurrentWebSocketSessionDecorator;

/** The relay's sign-in, ending in the licence refusal. */
public class RelayHandler extends BinaryWebSocketHandler {

    private static final Logger log = LoggerFactory.getLogger(RelayHandler.class);
    /** Messages the relay itself writes start like this, so the till shows them as the relay's. */
    private static final String PREFIX = "Сървърът за свързване: ";

    /** One connected till. */
    private static final class Node {
        final WebSocketSession socket;
        volatile String nodeId;
        volatile String pubKey;
        volatile List<String> routingIds = List.of();
        volatile String nonce;

        Node(WebSocketSession socket) {
            this.socket = socket;
        }
    }

    private final Map<String, Node> bySocket = new ConcurrentHashMap<>();

    @Override
    public void afterConnectionEstablished(WebSocketSession session) {
        bySocket.put(session.getId(), new Node(new ConcurrentWebSocketSessionDecorator(session, 30_000,
                2 * RelayLimits.MAX_FRAME_BYTES)));
    }

    @Override
    protected void handleBinaryMessage(WebSocketSession session, BinaryMessage message) {
        Node node = bySocket.get(session.getId());
        if (node == null) {
            return;
        }
        ByteBuffer data = message.getPayload();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        try {
            signIn(node, Frame.fromBytes(bytes));
        } catch (ProtocolException unreadable) {
            refuse(node, FailReason.PROTOCOL, "неразбираемо съобщение (" + unreadable.getMessage() + ")");
        }
    }

    /** HELLO, then AUTH: the signature over the challenge must check with the key shown in HELLO. */
    private void signIn(Node node, Frame frame) {
        if (frame.type() == FrameType.HELLO && node.nonce == null) {
            String nodeId = frame.header().nodeId();
            if (!Ids.validNodeId(nodeId) || ServerFrames.pubKey(frame) == null) {
                refuse(node, FailReason.BAD_REQUEST, "непълно представяне на касата");
                return;
            }
            node.nodeId = nodeId;
            node.pubKey = ServerFrames.pubKey(frame);
            node.routingIds = List.copyOf(ServerFrames.routingIds(frame));
            node.nonce = Ids.newStreamId();
            send(node, ServerFrames.challenge(node.nonce));
            return;
        }
        if (frame.type() != FrameType.AUTH || node.nonce == null) {
            refuse(node, FailReason.BAD_REQUEST, "очаква се вход на касата");
            return;
        }
        byte[] signed = RelayCrypto.authPayload(node.nodeId, node.nonce, node.pubKey, node.routingIds);
        if (!RelayCrypto.verify(node.pubKey, signed, ServerFrames.signature(frame))) {
            log.info("Refused till {}: its signature does not check", node.nodeId);
            refuse(node, FailReason.AUTH_FAILED, "подписът на касата не е верен");
            return;
        }
        log.info("Refused till {}: no licence can be checked by this stand-in", node.nodeId);
        refuse(node, FailReason.FORBIDDEN, "лицензът не е приет");
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        bySocket.remove(session.getId());
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable error) {
        log.debug("Connection {} failed: {}", session.getId(), error.getMessage());
    }

    /** Tells the till why and closes its connection. */
    private void refuse(Node node, FailReason reason, String message) {
        send(node, ServerFrames.error(reason, PREFIX + message));
        try {
            node.socket.close(CloseStatus.POLICY_VIOLATION);
        } catch (IOException e) {
            log.debug("Could not close a connection: {}", e.getMessage());
        }
    }

    private void send(Node node, Frame frame) {
        try {
            node.socket.sendMessage(new BinaryMessage(frame.toBytes()));
        } catch (IOException | IllegalStateException e) {
            log.debug("Could not send {} to till {}: {}", frame.type(), node.nodeId, e.getMessage());
        }
    }
}
