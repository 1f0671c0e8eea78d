// Replacement of the relay protocol library (bg.market.relay.protocol) for this service:
// why the relay or the other till refused or ended something.
package bg.market.relay.protocol;

/** Why the relay or the other till refused a request or closed the connection. */
public enum FailReason {
    KEY_MISMATCH, AUTH_FAILED, PROTOCOL, REPLACED, RATE_LIMITED, TIMEOUT, OFFLINE, FORBIDDEN, TOO_LARGE,
    SHUTTING_DOWN, BAD_REQUEST
}
