package bg.market.sales.cluster;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The queue of pending pairings on the host until the manager decides.
 *
 * <p>An entry is keyed by node id and key hash. A request lives at least
 * {@link #LEAST} from its creation, longer while the till keeps asking, but
 * never beyond {@link #MOST}.
 */
@Component
public class JoinApprovals {

    /** The shortest life of a request. */
    static final Duration LEAST = Duration.ofMinutes(15);
    /** The longest life of a request. */
    static final Duration MOST = Duration.ofHours(1);

    /** How long a request stays alive after the till last asked. */
    static final Duration AFTER_LAST_ASK = Duration.ofMinutes(2);

    /** How many requests may wait at the same time. */
    static final int MAX_WAITING = 10;

    public static final String AWAITING = "AWAITING_MANAGER";
    public static final String REJECTED = "REJECTED_BY_MANAGER";
    public static final String UPDATE_TILL = "UPDATE_TILL";

    public enum Status {WAITING, APPROVED, REJECTED}

    /**
     * One pairing request and the manager's decision on it.
     */
    public static final class Request {
        /**
         * A random id for the manager's screen and decide(), separate from the node-and-key map
         * key.
         */
        final UUID id = UUID.randomUUID();
        /** The joining till's id. */
        final String nodeId;
        /** The hash of the key the till asked with. */
        final String keyHash;
        final String registerName;
        final String machineName;
        final String address;
        final Instant created;
        /**
         * The status and decision fields are volatile because view() reads them from callers that
         * do not hold this queue's lock.
         */
        volatile Instant lastAsked;
        volatile Status status = Status.WAITING;
        volatile String decidedBy;
        /** The answer to hand to the till once it is ready. */
        volatile ClusterDtos.PairResponse answer;

        Request(String nodeId, String keyHash, String registerName, String machineName, String address, Instant now) {
            this.nodeId = nodeId;
            this.keyHash = keyHash;
            this.registerName = registerName;
            this.machineName = machineName;
            this.address = address;
            this.created = now;
            this.lastAsked = now;
        }

        /** The later of the minimum life and the last ask plus the grace, capped at the maximum life. */
        Instant expires() {
            // Example: created 10:00 and last asked 10:20 gives 10:22 (after 10:15, before 11:00).
            // Asking until 10:59 gives 11:01, which is capped to 11:00. Never asking again gives
            // 10:15.
            Instant byAsking = lastAsked.plus(AFTER_LAST_ASK);
            Instant least = created.plus(LEAST);
            Instant most = created.plus(MOST);
            Instant latest = byAsking.isAfter(least) ? byAsking : least;
            return latest.isAfter(most) ? most : latest;
        }

        ClusterDtos.JoinRequestView view() {
            return new ClusterDtos.JoinRequestView(id, registerName, machineName, address, created, expires(), status.name());
        }
    }

    /** A refusal with an HTTP status and a code naming the reason. */
    public static final class Refusal extends RuntimeException {
        private final int status;
        private final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        public int status() {return status;}

        public String code() {return code;}
    }

    /**
     * A LinkedHashMap is not thread-safe, so every access goes through a synchronized method.
     */
    private final Map<String, Request> requests = new LinkedHashMap<>();
    private final Clock clock;

    /**
     * Spring uses this constructor. The Clock constructor lets a fixed clock drive expiry.
     */
    @Autowired
    public JoinApprovals() {
        this(Clock.systemUTC());
    }

    JoinApprovals(Clock clock) {
        this.clock = clock;
    }

    private static String key(String nodeId, String keyHash) {
        // The same node asking with a new key hash gets a different entry.
        return nodeId + "|" + keyHash;
    }

    private void dropExpired(Instant now) {
        // A request is gone once now reaches expires(); at exactly its expiry it is already
        // dropped.
        requests.values().removeIf(r -> !now.isBefore(r.expires()));
    }

    /**
     * Files a request or renews the live one with the same key.
     *
     * <p>A rejected request of the same node is returned as it is. A new key
     * from the same node replaces that node's waiting request.
     */
    synchronized Request ask(String nodeId, String keyHash, String registerName, String machineName, String address) {
        Instant now = clock.instant();
        dropExpired(now);
        Request r = requests.get(key(nodeId, keyHash));
        if (r == null) {
            // A rejection blocks the node under any key until it expires, so the till keeps seeing
            // the refusal.
            for (Request refused : requests.values()) {
                if (refused.status == Status.REJECTED && refused.nodeId.equals(nodeId)) {
                    return refused;
                }
            }
            // The node's older waiting request is dropped before the cap is counted, so a till
            // that changes key never occupies two slots.
            requests.values().removeIf(old -> old.status == Status.WAITING && old.nodeId.equals(nodeId));
            // Only waiting requests count toward the cap. With 10 waiting, the 11th is refused
            // with 429.
            if (requests.values().stream().filter(x -> x.status == Status.WAITING).count() >= MAX_WAITING) {
                throw new Refusal(429, "TOO_MANY",
                        "Твърде много каси чакат одобрение. Опитайте пак след малко.");
            }
            r = new Request(nodeId, keyHash, registerName, machineName, address, now);
            requests.put(key(nodeId, keyHash), r);
        } else {
            // Renewing only extends the request's life; a decided status stays as it is.
            r.lastAsked = now;
        }
        return r;
    }

    public synchronized List<ClusterDtos.JoinRequestView> waiting() {
        dropExpired(clock.instant());
        List<ClusterDtos.JoinRequestView> out = new ArrayList<>();
        requests.values().stream()
                .filter(r -> r.status == Status.WAITING)
                .sorted(Comparator.comparing(r -> r.created))
                .forEach(r -> out.add(r.view()));
        return out;
    }

    /**
     * The manager's decision on a waiting request; null when no such request
     * is waiting any more.
     */
    public synchronized Request decide(UUID id, boolean approve, String by) {
        dropExpired(clock.instant());
        // Only a waiting request can be decided, so a second decision on the same id returns null.
        Request r = requests.values().stream()
                .filter(x -> x.id.equals(id) && x.status == Status.WAITING)
                .findFirst()
                .orElse(null);
        if (r != null) {
            r.status = approve ? Status.APPROVED : Status.REJECTED;
            r.decidedBy = by;
        }
        return r;
    }

    /** Stores the answer for the till that made the request. */
    synchronized void answered(Request r, ClusterDtos.PairResponse answer) {
        r.answer = answer;
    }
}
