// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// the types of frames exchanged with the relay server.
package bg.market.relay.protocol;

/** Frame types; the first group is sent by a till, the second by the relay server. */
public enum FrameType {
    HELLO, AUTH, HANDLES, LOOKUP, SEND, REPLY, FAIL,
    CHALLENGE, WELCOME, ERROR, LOOKUP_RESULT, DELIVER
}
