package bg.market.sales.cluster.relay;

import bg.market.relay.protocol.FailReason;

/** A request through the connection server that failed, with the reason and a message for the user. */
public class RelayException extends Exception {

    private final FailReason reason;
    private final boolean notConfigured;

    public RelayException(FailReason reason, String message) {
        this(reason, message, false);
    }

    private RelayException(FailReason reason, String message, boolean notConfigured) {
        super(message);
        this.reason = reason;
        this.notConfigured = notConfigured;
    }

    /** No connection server is set up on this till (cluster.relay.url). */
    public static RelayException notSetUp() {
        return new RelayException(FailReason.OFFLINE,
                "Сървърът за свързване не е настроен на тази каса (cluster.relay.url).", true);
    }

    public FailReason reason() {
        return reason;
    }

    public boolean isNotConfigured() {
        return notConfigured;
    }
}
