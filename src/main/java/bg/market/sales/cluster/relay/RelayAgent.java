/*
 * Keeps one long-lived connection to a relay server on a background thread. Through it, this till
 * sends requests to other tills and answers the requests other tills deliver to it. runLoop calls
 * session() over and over: session() opens the connection, runs the hello, challenge, auth and
 * welcome handshake by reading frames from a queue, then hands over to serve(). serve() checks on
 * each tick for a closed socket, a changed group or stale pairing handles. Outgoing calls put a
 * future into pending, keyed by stream or request id, before they send; dispatch completes that
 * future from the listener, and a session ending fails every future still waiting. The session
 * token and receiveLock keep frames from old sockets out, and keep frames that arrive before the
 * welcome apart from those that arrive after it.
 */
package bg.market.sales.cluster.relay;

import bg.market.relay.protocol.ChannelException;
import bg.market.relay.protocol.ClusterChannel;
import bg.market.relay.protocol.FailReason;
import bg.market.relay.protocol.Frame;
import bg.market.relay.protocol.FrameHeader;
import bg.market.relay.protocol.FrameType;
import bg.market.relay.protocol.Frames;
import bg.market.relay.protocol.HandleEntry;
import bg.market.relay.protocol.Ids;
import bg.market.relay.protocol.ProtocolException;
import bg.market.relay.protocol.RelayCrypto;
import bg.market.relay.protocol.RelayLimits;
import bg.market.relay.protocol.StreamKind;
import bg.market.relay.protocol.TunnelPolicy;
import bg.market.relay.protocol.TunneledHttp;
import bg.market.replication.ClusterConfig;
import bg.market.replication.NodeIdentity;
import bg.market.replication.ReplicationJson;
import bg.market.sales.domain.PairingCode;
import bg.market.sales.repository.PairingCodeRepository;
import bg.market.sales.service.PairingCodesChangedEvent;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Клиентът на сървъра за свързване.
 *
 * <p>Ако касата е настроена към сървър за свързване (cluster.relay.url), този агент държи
 * постоянна връзка към него и през нея:
 *
 * <ul>
 *   <li>изпраща заявки към другите каси — заявките в групата пътуват запечатани;</li>
 *   <li>отговаря на касите, които го викат, като препраща заявките им към локалния API.</li>
 * </ul>
 *
 * При прекъсване агентът се свързва наново с нарастващо изчакване. Без връзка
 * status() връща connected=false, а останалата част от програмата продължава да работи.
 */
@Component
public class RelayAgent {

    private static final Logger log = LoggerFactory.getLogger(RelayAgent.class);
    /** Интервал на проверките в активна сесия (в ms). */
    private static final long TICK_MILLIS = 2_000L;
    /**
     * Each handshake step (challenge, welcome) may wait this long for its frame in awaitHandshake;
     * past it the step throws IOException and runLoop treats the session as DROPPED.
     */
    private static final Duration HANDSHAKE_TIMEOUT = Duration.ofSeconds(15);
    /**
     * Used only for code lookups; exchange waits for the configurable requestTimeout instead.
     */
    private static final Duration LOOKUP_TIMEOUT = Duration.ofSeconds(20);
    /** Рефрешване на списъка с хендълите, дори без събитие (експирацията на кода). */
    private static final Duration HANDLES_REFRESH = Duration.ofSeconds(30);
    /** Сесия, продължила поне толкова, нулира backoff-а. */
    private static final Duration STABLE_SESSION = Duration.ofMinutes(1);
    /** Кодове, изтичащи в този срок, не се публикуват. */
    private static final long HANDLE_MARGIN_MILLIS = 5_000L;

    /** Ограничава повтарящите се предупреждения за отказани заявки. */
    private final RefusalLog refusals = new RefusalLog();

    private final NodeIdentity nodeIdentity;
    private final NodeKeys keys;
    private final ClusterConfig clusterConfig;
    private final PairingCodeRepository codes;
    private final InboundForwarder forwarder;
    private final RelayRevokedGate revokedGate;
    private final RelaySecrets secrets;

    /**
     * Null when the URL is empty or invalid. start, clusterChanged, status and requireReady all
     * treat null as "no relay configured".
     */
    private final URI server;
    private final Duration connectTimeout;
    private final Duration requestTimeout;
    /**
     * runLoop starts at minBackoff and doubles after each dropped session up to maxBackoff; with
     * the defaults the waits are 1s, 2s, 4s, 8s, 16s, 32s, 60s, 60s, before jitter.
     */
    private final Duration minBackoff;
    private final Duration maxBackoff;
    /** Версията на програмата, показвана на сървъра (вижте RelayLicenceFile.version). */
    private final String appVersion;

    /**
     * Built once with the connect timeout and handed to RelayConnection.open for every new
     * session.
     */
    private final HttpClient http;
    /** Входящите заявки, препратени към локалния API, се обработват от ОГРАНИЧЕН набор нишки. */
    private final ThreadPoolExecutor inbound;

    /**
     * Maps a stream id (exchange) or request id (findTillByCode) to the future waiting for its
     * answer. Entries are removed by complete, by failPending, or by await's finally block,
     * whichever runs first.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Frame>> pending = new ConcurrentHashMap<>();
    /**
     * Frames received while ready is false land here. awaitHandshake polls this queue, and
     * anything still in it after the welcome is drained and dispatched.
     */
    private final LinkedBlockingQueue<Frame> handshakeFrames = new LinkedBlockingQueue<>();
    /** Кеш на хендълите на кодовете за свързване по id на кода. */
    private final ConcurrentHashMap<UUID, String> handleCache = new ConcurrentHashMap<>();
    /**
     * Starts with no permits. stop, clusterChanged, onPairingCodesChanged and disconnected each
     * release one to cut short the timed waits in serve and pause. Extra permits only end a wait
     * early, and both loops recheck their conditions afterwards.
     */
    private final Semaphore wake = new Semaphore(0);
    /**
     * Set by clusterChanged. serve consumes it with getAndSet, and pause clears it so one request
     * causes one reconnect.
     */
    private final AtomicBoolean reconnectRequested = new AtomicBoolean();
    /**
     * Starts true, and session sets it again after each welcome, so the first pass of serve always
     * publishes handles.
     */
    private final AtomicBoolean handlesDirty = new AtomicBoolean(true);
    /**
     * Guards the switch of ready together with the handshake queue. A frame arriving around the
     * welcome is then either queued before the drain or dispatched directly, and never left in the
     * queue unread.
     */
    private final Object receiveLock = new Object();

    private volatile boolean running;
    /**
     * True only between a completed welcome and the start of session teardown. requireReady,
     * status and sendQuietly refuse to use the connection while it is false.
     */
    private volatile boolean ready;
    /** Маркер на текущото свързване — frame-ове от по-стари сокети се подминават. */
    private volatile Object sessionToken;
    /**
     * The connection of the current session, set right after open and cleared in session's
     * finally; null between sessions.
     */
    private volatile RelayConnection connection;
    /**
     * The cluster generation the current session was opened with; clusterChanged waits until this
     * matches the generation it read.
     */
    private volatile String sessionGeneration;
    private volatile String observedIp;
    private volatile Instant connectedSince;
    private volatile String lastError;
    /** Причината за последното затваряне на връзката. */
    private volatile String closedReason;
    /**
     * The reason from the server's last ERROR frame. runLoop resets it before each attempt and
     * passes it to waitAfter to choose the pause.
     */
    private volatile FailReason lastRefusal;
    /**
     * The last handle list the server accepted without an IOException on send. It is null at the
     * start of each session, so the list is sent again on the new socket.
     */
    private volatile List<HandleEntry> sentHandles;

    /**
     * observedIp and connectedSince are filled only while connected, and lastError only while not
     * connected.
     */
    public record Status(boolean configured,
                         boolean connected,
                         String server,
                         String observedIp,
                         Instant connectedSince,
                         String lastError) {}

    /**
     * DROPPED waits with backoff before reconnecting, RECONNECT reconnects at once with the
     * backoff reset, and STOPPED ends runLoop.
     */
    private enum SessionEnd {
        DROPPED, RECONNECT, STOPPED
    }

    /**
     * Opens no connection; start begins connecting once the application is ready.
     */
    public RelayAgent(NodeIdentity nodeIdentity,
                      NodeKeys keys,
                      ClusterConfig clusterConfig,
                      PairingCodeRepository codes,
                      InboundForwarder forwarder,
                      RelayRevokedGate revokedGate,
                      RelaySecrets secrets,
                      @Value("${cluster.relay.url:}") String url,
                      @Value("${cluster.relay.connect-timeout:10s}") Duration connectTimeout,
                      @Value("${cluster.relay.request-timeout:75s}") Duration requestTimeout,
                      @Value("${cluster.relay.min-backoff:1s}") Duration minBackoff,
                      @Value("${cluster.relay.max-backoff:60s}") Duration maxBackoff) {
        this.nodeIdentity = nodeIdentity;
        this.keys = keys;
        this.clusterConfig = clusterConfig;
        this.codes = codes;
        this.forwarder = forwarder;
        this.revokedGate = revokedGate;
        this.secrets = secrets;
        // May set lastError and yield null when the URL is malformed; start uses that to skip its
        // "not set up" message.
        this.server = parseServer(url);
        this.connectTimeout = connectTimeout;
        this.requestTimeout = requestTimeout;
        this.minBackoff = minBackoff;
        this.maxBackoff = maxBackoff;
        // The version text comes from the first environment variable when it is set, otherwise
        // from the second. The package's implementation version, or "dev", is passed alongside it.
        this.appVersion = RelayLicenceFile.version(
                System.getenv("CTRL36_APP_VERSION") != null
                        ? System.getenv("CTRL36_APP_VERSION")
                        : System.getenv("MARKET_APP_VERSION"),
                Optional.ofNullable(RelayAgent.class.getPackage().getImplementationVersion())
                        .orElse("dev"));
        this.http = HttpClient.newBuilder().connectTimeout(connectTimeout).build();
        // A ThreadPoolExecutor starts threads beyond the 2 core ones only when the 32-slot queue
        // is full. At most 8 requests therefore run and 32 wait, and the 41st in flight is
        // rejected, which accept answers with RATE_LIMITED. Extra threads end after 30s idle.
        this.inbound = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), daemonThreads("relay-inbound"));
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // Makes a second ready event a no-op while the loop thread is running.
        if (running) {
            return;
        }
        if (server == null) {
            // An invalid URL has already been logged as an error by parseServer and left lastError
            // set, so this info line appears only when no URL was given.
            if (lastError == null) {
                log.info("No connection server set up (cluster.relay.url) - tills are reached "
                        + "on the shop network only");
            }
            return;
        }
        running = true;
        // A single daemon thread runs all sessions one after another; only session teardown and
        // dispatch's ERROR handling close the connection besides stop.
        Thread loop = new Thread(this::runLoop, "relay-agent");
        loop.setDaemon(true);
        loop.start();
    }

    @PreDestroy
    void stop() {
        // Order matters: running goes false first, so that the wake-up and the closed socket make
        // serve and pause return and runLoop exit instead of reconnecting.
        running = false;
        wake.release();
        RelayConnection current = connection;
        if (current != null) {
            current.close();
        }
        // Interrupts workers still forwarding requests; after this, accept's execute is rejected
        // and it tries to answer RATE_LIMITED.
        inbound.shutdownNow();
    }

    /**
     * Групата на касите се промени — agent-ът прекратява текущата сесия и се свързва наново с
     * актуалния routing-id. При waitForConnection чака до 20 s, докато новата сесия е готова.
     */
    public void clusterChanged(boolean waitForConnection) {
        // Does nothing when no relay is configured or the loop has not started, so it never blocks
        // on a connection that cannot come.
        if (server == null || !running) {
            return;
        }
        reconnectRequested.set(true);
        wake.release();
        if (!waitForConnection) {
            return;
        }
        // Reads the generation after asking for the reconnect, then polls every 100ms until a
        // ready session carries it. After 20s it returns silently, and the caller cannot tell a
        // timeout from success.
        String generation = clusterConfig.current().generation();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (System.nanoTime() < deadline) {
            if (ready && generation.equals(sessionGeneration)) {
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns early without waiting for the new
                // session.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Нов/анулиран код за свързване — рефрешваме списъка с публикуваните хендъли. */
    @TransactionalEventListener(fallbackExecution = true)
    public void onPairingCodesChanged(PairingCodesChangedEvent event) {
        // Runs after the transaction commits, or at once when there is no transaction. The wake
        // lets serve publish on its next pass instead of after a full 2s tick.
        handlesDirty.set(true);
        wake.release();
    }

    public Status status() {
        // ready is read once so that connected and the fields chosen from it agree with each
        // other.
        boolean connected = ready;
        return new Status(server != null, connected,
                server == null ? null : server.getHost(),
                connected ? observedIp : null,
                connected ? connectedSince : null,
                connected ? null : lastError);
    }

    /**
     * Търси касата, която е публикувала даден код за свързване.
     *
     * @throws RelayException когато няма връзка със сървъра (OFFLINE), при твърде много
     *                        опити (RATE_LIMITED) или когато сървърът отказва заявката
     */
    public Optional<String> findTillByCode(String code) throws RelayException {
        // The code itself is not sent: only RelayCrypto.pairingHandle(code) goes to the server,
        // and the answer comes back as LOOKUP_RESULT matched by requestId.
        RelayConnection current = requireReady();
        String requestId = Ids.newStreamId();
        Frame lookup = Frames.lookup(requestId, RelayCrypto.pairingHandle(code));
        Frame answer = await(requestId, current, lookup, LOOKUP_TIMEOUT);
        if (answer.type() == FrameType.FAIL) {
            throw new RelayException(answer.header().reason(),
                    answer.header().reason() == FailReason.RATE_LIMITED
                            ? "Твърде много опити за код през сървъра за свързване - "
                                + "изчакайте минута."
                            : failureMessage(answer.header()));
        }
        // An empty result means the server answered without a node id, so no till has published
        // that handle.
        return Optional.ofNullable(answer.header().nodeId());
    }

    /**
     * Изпраща заявка към касата (cluster тунел или join заявка) и връща нейния отговор.
     *
     * @throws RelayException при невъзможност за достигане или при отказ (напр. заявка над
     *                        лимита на размер, която не тръгва)
     */
    public TunneledHttp.Response exchange(String to, StreamKind kind, TunneledHttp.Request request)
            throws RelayException {
        RelayConnection current = requireReady();
        // A fresh stream id serves as the pending key and is also bound into the seal, so a
        // response can only be opened for the same stream.
        String streamId = Ids.newStreamId();
        // Cluster заявките се запечатват, join заявките пътуват без запечатване.
        ClusterChannel seal = kind == StreamKind.CLUSTER ? secrets.forSending(to) : null;
        byte[] payload;
        try {
            byte[] plain = request.toBytes();
            // Seals with this node as sender, the target as recipient, the stream id and the
            // REQUEST direction; answerCluster on the other till opens with the same values.
            payload = seal == null ? plain : seal.seal(nodeIdentity.nodeId(), to, streamId,
                    ClusterChannel.Direction.REQUEST, plain);
        } catch (ProtocolException e) {
            // Заявката не може да се кодира в кадър (напр. над размерния лимит).
            throw new RelayException(FailReason.TOO_LARGE,
                    "Заявката не може да се изпрати през сървъра за свързване: " + e.getMessage());
        }
        Frame send = Frames.send(streamId, to, kind, payload);
        Frame answer = await(streamId, current, send, requestTimeout);
        if (answer.type() == FrameType.FAIL) {
            // A FAIL frame without a reason is reported as PROTOCOL.
            throw new RelayException(
                    answer.header().reason() == null ? FailReason.PROTOCOL : answer.header().reason(),
                    failureMessage(answer.header()));
        }
        // The reply must name the till it was addressed to; a reply from any other till is
        // rejected before its payload is opened.
        if (!to.equals(answer.header().from())) {
            throw new RelayException(FailReason.PROTOCOL,
                    "Отговорът дойде от друга каса.");
        }
        try {
            // Opens with sender and recipient swapped and the RESPONSE direction, mirroring how
            // answerCluster seals its reply.
            byte[] plain = seal == null ? answer.payload() : seal.open(to, nodeIdentity.nodeId(),
                    streamId, ClusterChannel.Direction.RESPONSE, answer.payload());
            return TunneledHttp.Response.fromBytes(plain);
        } catch (ChannelException e) {
            // A payload that the channel cannot open is reported as FORBIDDEN, the same outcome as
            // a till outside the group.
            throw new RelayException(FailReason.FORBIDDEN,
                    "Отговорът на другата каса не може да се разчете - касите не са от една група.");
        } catch (ProtocolException e) {
            throw new RelayException(FailReason.PROTOCOL,
                    "Неразбираем отговор от другата каса.");
        }
    }

    private RelayConnection requireReady() throws RelayException {
        if (server == null) {
            // Not configured is kept apart from OFFLINE so callers can tell "no relay set up" from
            // "relay down".
            throw RelayException.notSetUp();
        }
        // connection is read once, so the caller keeps working on this one object even if a new
        // session replaces it in the meantime.
        RelayConnection current = connection;
        if (!ready || current == null) {
            String why = lastError;
            throw new RelayException(FailReason.OFFLINE,
                    "Няма връзка със сървъра за свързване" + (why == null ? "." : ": " + why));
        }
        return current;
    }

    /**
     * Регистрира pending заявка ПРЕДИ изпращането и чака отговора по нейния идентификатор.
     */
    private Frame await(String id, RelayConnection current, Frame frame, Duration timeout)
            throws RelayException {
        // The future is put into pending before sending; a reply that arrives on the listener
        // thread right after send therefore finds it and is not dropped.
        CompletableFuture<Frame> answer = new CompletableFuture<>();
        pending.put(id, answer);
        try {
            // An IOException on send means the socket is already unusable and becomes OFFLINE.
            current.send(frame);
            return answer.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            throw new RelayException(FailReason.OFFLINE,
                    "Няма връзка със сървъра за свързване.");
        } catch (ExecutionException e) {
            // An ExecutionException comes from failPending when the session ended during the wait;
            // its cause carries the close reason.
            throw new RelayException(FailReason.OFFLINE, RelayConnection.describe(e.getCause()));
        } catch (TimeoutException e) {
            throw new RelayException(FailReason.TIMEOUT,
                    "Другата каса не отговори навреме.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RelayException(FailReason.SHUTTING_DOWN, "Прекъснато.");
        } finally {
            // Removing the entry here means a reply arriving after a timeout finds no waiter and
            // is ignored by complete.
            pending.remove(id);
        }
    }

    private void runLoop() {
        // The backoff lives only in this loop and grows only after DROPPED sessions.
        Duration backoff = minBackoff;
        // Holds the last error text written to the log, so the same text is not logged again on
        // later failed attempts.
        String reported = null;
        while (running) {
            // Cleared so that a refusal from an earlier attempt does not stretch the wait after
            // this one.
            lastRefusal = null;
            long started = System.nanoTime();
            SessionEnd end;
            try {
                end = session();
            } catch (IOException e) {
                // Handshake failures and timeouts arrive as IOException; their message becomes the
                // status error.
                lastError = e.getMessage();
                end = SessionEnd.DROPPED;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException e) {
                lastError = "Грешка във връзката със сървъра за свързване: " + e.getMessage();
                log.error("Connection server session failed", e);
                end = SessionEnd.DROPPED;
            }
            if (end == SessionEnd.STOPPED || !running) {
                return;
            }
            if (end == SessionEnd.RECONNECT) {
                // A requested reconnect skips the pause and resets the backoff, so the new group's
                // session starts at once.
                backoff = minBackoff;
                continue;
            }
            // След "стабилна" сесия backoff-ът започва отначало.
            if (System.nanoTime() - started > STABLE_SESSION.toNanos()) {
                backoff = minBackoff;
            }
            // A refusal can replace the backoff with a longer wait, but it does not change the
            // value that gets doubled below.
            Duration wait = waitAfter(lastRefusal, backoff);
            if (lastError != null && !lastError.equals(reported)) {
                // Всяка нова грешка се записва веднъж.
                log.warn("Connection server: {} - trying again in {}s", lastError, wait.toSeconds());
                reported = lastError;
            }
            // A false result means the agent is stopping or the thread was interrupted.
            if (!pause(wait)) {
                return;
            }
            // Удвояване на backoff-а до максимума.
            backoff = backoff.multipliedBy(2).compareTo(maxBackoff) > 0 ? maxBackoff : backoff.multipliedBy(2);
        }
    }

    /**
     * Чака преди следващия опит (±20% разсейване); прекъсва се при заявка за ново свързване
     * или при спиране.
     */
    private boolean pause(Duration wait) {
        // Jitter of -20% to +20%: a 10s wait becomes anything from 8000ms up to, but not
        // including, 12000ms.
        long millis = (long) (wait.toMillis() * ThreadLocalRandom.current().nextDouble(0.8, 1.2));
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        try {
            // Waits in slices of at most one second, so running and reconnectRequested are
            // rechecked at least once a second even when nothing releases wake.
            while (running && !reconnectRequested.get()
                    && TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()) > 0) {
                wake.tryAcquire(Math.min(TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()), 1_000),
                        TimeUnit.MILLISECONDS);
            }
            // Clears a reconnect request made during the pause; the next session already satisfies
            // it, and serve must not treat it as a second request.
            reconnectRequested.set(false);
            return running;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Колко да чака след последния отказ на сървъра:
     *
     * <ul>
     *   <li>KEY_MISMATCH/AUTH_FAILED → 10 мин;</li>
     *   <li>PROTOCOL → 1 ч;</li>
     *   <li>REPLACED → поне 30 s;</li>
     *   <li>останалите → обичайният backoff.</li>
     * </ul>
     */
    static Duration waitAfter(FailReason refusal, Duration backoff) {
        // Worked example: REPLACED with a 4s backoff waits 30s, and with a 60s backoff waits 60s.
        // KEY_MISMATCH waits 10 minutes whatever the backoff is.
        if (refusal == null) {
            return backoff;
        }
        return switch (refusal) {
            case KEY_MISMATCH, AUTH_FAILED -> Duration.ofMinutes(10);
            case PROTOCOL -> Duration.ofHours(1);
            case REPLACED -> backoff.compareTo(Duration.ofSeconds(30)) > 0
                    ? backoff : Duration.ofSeconds(30);
            default -> backoff;
        };
    }

    private SessionEnd session() throws IOException, InterruptedException {
        // The cluster and routing ids are read once. The hello carries these values, and serve
        // compares later values against them to notice a change.
        ClusterConfig.Cluster cluster = clusterConfig.current();
        List<String> routingIds = secrets.routingIds();
        // A new identity per session; the listener closures capture it, so receive and
        // disconnected ignore callbacks from earlier sockets.
        Object token = new Object();
        // Reset before opening, so frames from the new socket go to the handshake queue and a
        // close reason from the last session is forgotten.
        synchronized (receiveLock) {
            ready = false;
            handshakeFrames.clear();
            sessionToken = token;
            closedReason = null;
        }
        RelayConnection current = RelayConnection.open(http, server, connectTimeout,
                new RelayConnection.Listener() {
                    @Override
                    public void onFrame(Frame frame) {
                        receive(token, frame);
                    }

                    @Override
                    public void onClosed(String reason) {
                        disconnected(token, reason);
                    }
                });
        // Published before the handshake finishes; requireReady and sendQuietly still refuse it
        // until ready is set.
        connection = current;
        try {
            // The licence file path comes from an environment variable and is read again for every
            // session.
            RelayLicenceFile.Shown licence = RelayLicenceFile.read(
                    System.getenv("LICENSE_FILE"));
            current.send(Frames.hello(nodeIdentity.nodeId(), keys.publicKey(), routingIds,
                    appVersion, licence.document(), licence.signature()));
            String nonce = awaitHandshake(FrameType.CHALLENGE).header().nonce();
            // The signed payload ties this node id to the server's nonce, the public key and the
            // routing ids announced in the hello.
            current.send(Frames.auth(keys.sign(
                    RelayCrypto.authPayload(nodeIdentity.nodeId(), nonce, keys.publicKey(),
                            routingIds))));
            FrameHeader welcome = awaitHandshake(FrameType.WELCOME).header();
            observedIp = welcome.observedIp();
            connectedSince = Instant.now();
            sessionGeneration = cluster.generation();
            // A null sentHandles together with a dirty flag makes serve send the full handle list
            // again on the new socket.
            sentHandles = null;
            handlesDirty.set(true);
            // The error is cleared only after a full welcome, so status keeps showing the last
            // failure while handshakes keep failing.
            lastError = null;
            List<Frame> early = new ArrayList<>();
            // Switching ready and draining under one lock means every frame received before this
            // point is in early, and every later one goes straight to dispatch.
            synchronized (receiveLock) {
                ready = true;
                handshakeFrames.drainTo(early);
            }
            log.info("Connected to the connection server {} as till {} (public address {})",
                    server.getHost(), nodeIdentity.nodeId(), observedIp);
            // Early frames are dispatched outside the lock, in the order they arrived.
            early.forEach(this::dispatch);
            return serve(current, cluster.generation(), routingIds);
        } finally {
            synchronized (receiveLock) {
                ready = false;
            }
            connection = null;
            current.close();
            failPending(closedReason != null ? closedReason
                    : "Връзката със сървъра за свързване прекъсна.");
        }
    }

    private Frame awaitHandshake(FrameType expected) throws IOException, InterruptedException {
        // disconnected also pushes an ERROR frame into this queue, so a socket that closes during
        // the handshake ends the wait at once instead of after 15s.
        Frame frame = handshakeFrames.poll(HANDSHAKE_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
        if (frame == null) {
            throw new IOException("Сървърът за свързване не довърши влизането навреме.");
        }
        if (frame.type() == FrameType.ERROR) {
            if (frame.header().reason() != null) {
                // Remembering the refusal lets runLoop pick the longer wait from waitAfter for
                // this failure.
                lastRefusal = frame.header().reason();
            }
            throw new IOException(describe(frame.header()));
        }
        // Any other frame type at this step, such as a WELCOME before the challenge, fails the
        // handshake.
        if (frame.type() != expected) {
            throw new IOException("Неочаквано съобщение от сървъра за свързване: "
                    + frame.type());
        }
        return frame;
    }

    private SessionEnd serve(RelayConnection current, String generation, List<String> routingIds) {
        // The handle refresh timer starts when the session starts serving.
        long handlesPublishedAt = System.nanoTime();
        while (running) {
            if (current.isClosed()) {
                // An error already recorded by dispatch's ERROR handling is kept in preference to
                // the plainer socket close reason.
                if (lastError == null) {
                    lastError = closedReason;
                }
                return SessionEnd.DROPPED;
            }
            // Besides an explicit request, a change in the cluster generation or in the routing
            // ids from secrets also forces a new session, because the hello announced the old
            // values.
            if (reconnectRequested.getAndSet(false)
                    || !generation.equals(clusterConfig.current().generation())
                    || !routingIds.equals(secrets.routingIds())) {
                log.info("This till's group of tills changed - reconnecting to the "
                        + "connection server with its new routing id");
                return SessionEnd.RECONNECT;
            }
            // Publishes on a change event or every 30s. The periodic run makes codes that are
            // about to expire drop out of the list without any event.
            if (handlesDirty.getAndSet(false)
                    || System.nanoTime() - handlesPublishedAt > HANDLES_REFRESH.toNanos()) {
                // Updated before publishing, so a failed database read is retried only on the next
                // event or after another 30s.
                handlesPublishedAt = System.nanoTime();
                publishHandles(current);
            }
            try {
                // Sleeps up to the 2s tick; a wake release ends the sleep early so closures and
                // events are handled promptly.
                wake.tryAcquire(TICK_MILLIS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return SessionEnd.STOPPED;
            }
        }
        return SessionEnd.STOPPED;
    }

    private void publishHandles(RelayConnection current) {
        List<HandleEntry> entries;
        try {
            long now = System.currentTimeMillis();
            // Only codes valid past now plus 5s are read; a code that expires in 3s is left out so
            // the server is not sent a handle that is about to lapse.
            List<PairingCode> valid = new ArrayList<>(
                    codes.findByRevokedFalseAndValidUntilAfter(
                            Instant.ofEpochMilli(now + HANDLE_MARGIN_MILLIS)));
            // Първо кодовете с най-късен срок; лимитът реже останалите.
            valid.sort(Comparator.comparing(PairingCode::getValidUntil).reversed());
            // Sorted by latest expiry first, so when more than 8 codes are valid the ones that
            // expire soonest are cut.
            entries = valid.stream().limit(8)
                    .map(code -> new HandleEntry(
                            handleCache.computeIfAbsent(code.getId(),
                                    id -> RelayCrypto.pairingHandle(code.getCode())),
                            // Срокът на хендъла не надхвърля максимума на протокола.
                            Math.min(code.getValidUntil().toEpochMilli(),
                                    now + RelayLimits.MAX_HANDLE_TTL_MILLIS)))
                    .toList();
            // Кешът пази само хендъли на още валидни кодове.
            Set<UUID> stillValid = valid.stream().map(PairingCode::getId).collect(Collectors.toSet());
            // Entries are kept for every still-valid code, including those past the limit of 8, so
            // handles are not recomputed when those codes move into the top 8.
            handleCache.keySet().retainAll(stillValid);
        } catch (RuntimeException databaseUnavailable) {
            log.debug("Could not read the pairing codes to register: {}",
                    databaseUnavailable.getMessage());
            return;
        }
        List<HandleEntry> previous = sentHandles;
        // An unchanged list is not resent. An empty list at the start of a session is not sent
        // either, since nothing has been registered on this socket yet.
        if (entries.equals(previous) || (previous == null && entries.isEmpty())) {
            return;
        }
        try {
            current.send(Frames.handles(entries));
            // Recorded only after a send that did not throw, so a failed send is retried on the
            // next publish.
            sentHandles = entries;
        } catch (IOException e) {
            // Списъкът не е отбелязан като изпратен — следващото публикуване ще опита наново.
            log.debug("Could not register pairing codes: {}", e.getMessage());
        }
    }

    private void receive(Object token, Frame frame) {
        // Frames from a socket that an older session opened are dropped before any locking.
        if (token != sessionToken) {
            return;
        }
        synchronized (receiveLock) {
            // Checked under receiveLock so this check cannot interleave with session's switch to
            // ready and its drain.
            if (!ready) {
                handshakeFrames.add(frame);
                return;
            }
        }
        // Dispatch runs outside the lock; DELIVER handling moves to the pool, so the listener is
        // not held up by local API calls.
        dispatch(frame);
    }

    private void disconnected(Object token, String reason) {
        if (token != sessionToken) {
            return;
        }
        // Saved for serve, which copies it into lastError, and for session's finally block, which
        // uses it to fail pending calls.
        closedReason = reason;
        // Wakes a handshake that is waiting for its next frame, so it fails with this reason at
        // once.
        handshakeFrames.add(new Frame(new FrameHeader(FrameType.ERROR).message(reason)));
        // Waiting callers fail at once instead of sitting out their full timeout.
        failPending(reason);
        wake.release();
    }

    private void dispatch(Frame frame) {
        FrameHeader header = frame.header();
        switch (frame.type()) {
            // Replies to exchange are matched by stream id and lookup results by request id, the
            // same keys await registered.
            case REPLY -> complete(header.streamId(), frame);
            case LOOKUP_RESULT -> complete(header.requestId(), frame);
            case FAIL -> {
                // A FAIL without a stream id answers no request of ours, so it is only logged.
                if (header.streamId() == null) {
                    log.warn("The connection server refused a request: {}", header.message());
                } else {
                    complete(header.streamId(), frame);
                }
            }
            case DELIVER -> accept(frame);
            case HANDLES -> log.debug("Pairing codes registered on the connection server: {}",
                    header.handles() == null ? 0 : header.handles().size());
            case ERROR -> {
                // Сървърът затваря връзката — запомняме причината и затваряме и ние.
                if (header.reason() != null) {
                    lastRefusal = header.reason();
                    lastError = describe(header);
                    log.warn("The connection server closed the connection: {}", lastError);
                }
                RelayConnection current = connection;
                if (current != null) {
                    current.close();
                }
            }
            default -> log.debug("Ignoring {} from the connection server", frame.type());
        }
    }

    private void complete(String id, Frame frame) {
        // Removing before completing means only the first frame for an id reaches the waiter;
        // unknown, late and null ids are ignored.
        CompletableFuture<Frame> waiting = id == null ? null : pending.remove(id);
        if (waiting != null) {
            waiting.complete(frame);
        }
    }

    private void failPending(String reason) {
        // One IOException is shared by all waiters; await sees it as the cause of an
        // ExecutionException and reports OFFLINE with RelayConnection.describe of it.
        IOException failure = new IOException(reason);
        // ConcurrentHashMap's iterator allows removal while await's finally removes the same keys
        // on other threads.
        var it = pending.entrySet().iterator();
        while (it.hasNext()) {
            it.next().getValue().completeExceptionally(failure);
            it.remove();
        }
    }

    /**
     * Приема препратена заявка от сървъра: тя не бива да спъва приемането на следващите,
     * затова минава през ограничена опашка — при препълване отговаря с RATE_LIMITED.
     */
    private void accept(Frame deliver) {
        try {
            // A worker computes the answer and sends it. A null answer sends nothing, and the
            // calling till sees its own timeout.
            inbound.execute(() -> {
                Frame answer = respond(deliver);
                if (answer != null) {
                    sendQuietly(answer);
                }
            });
        } catch (RejectedExecutionException busy) {
            // Runs when the 8 workers and the 32 queue slots are taken, or after stop has shut the
            // pool; the refusal is sent from the listener thread.
            sendQuietly(Frames.failTo(deliver.header().streamId(), deliver.header().from(),
                    FailReason.RATE_LIMITED, "Касата е заета - опитайте отново."));
        }
    }

    private void sendQuietly(Frame frame) {
        RelayConnection current = connection;
        // Frames are dropped when no ready session exists, for example when the session ended
        // while a worker was still forwarding.
        if (current == null || !ready) {
            return;
        }
        try {
            current.send(frame);
        } catch (IOException e) {
            // Сесията се счупи — заявката от другия край ще изтече сама.
            log.debug("Could not send {} to the connection server: {}", frame.type(), e.getMessage());
        }
    }

    /**
     * Изпълнява препратена заявка през локалния API. Връща готов frame (FAIL за заявки,
     * които не бива да минават) или null, ако кадърът е невалиден и не заслужава отговор.
     */
    Frame respond(Frame deliver) {
        FrameHeader header = deliver.header();
        String streamId = header.streamId();
        String from = header.from();
        // Frames without a valid stream id, sender id or kind get no reply at all.
        if (!Ids.validStreamId(streamId) || !Ids.validNodeId(from) || header.kind() == null) {
            return null;
        }
        try {
            // The switch covers both kinds, and each exception type maps to its own FAIL reason
            // sent back to the calling till.
            return switch (header.kind()) {
                case CLUSTER -> answerCluster(streamId, from, header.fromIp(), deliver.payload());
                case PAIR -> answerPairing(streamId, from, header.fromIp(), deliver.payload());
            };
        } catch (ChannelException unreadable) {
            log.warn("Refused a request from till {} through the connection server: {}",
                    from, unreadable.getMessage());
            return Frames.failTo(streamId, from, FailReason.FORBIDDEN,
                    "Заявката не може да се разчете - касите не са от една група.");
        } catch (ProtocolException malformed) {
            return Frames.failTo(streamId, from, FailReason.BAD_REQUEST,
                    "Неразбираема заявка.");
        } catch (InboundForwarder.TooLargeException tooLarge) {
            return Frames.failTo(streamId, from, FailReason.TOO_LARGE,
                    "Отговорът е твърде голям за пренос през сървъра.");
        } catch (IOException unavailable) {
            log.warn("Could not answer till {} through the connection server: {}",
                    from, unavailable.getMessage());
            return Frames.failTo(streamId, from, FailReason.OFFLINE,
                    "Услугата на касата не отговаря.");
        }
    }

    private Frame answerCluster(String streamId, String from, String fromIp, byte[] sealed)
            throws ChannelException, ProtocolException, IOException {
        // Opening comes first: a request that cannot be opened with the sender's channel fails
        // with ChannelException before any policy or gate check.
        RelaySecrets.Opened opened = secrets.open(from, nodeIdentity.nodeId(), streamId,
                ClusterChannel.Direction.REQUEST, sealed);
        ClusterChannel seal = opened.channel();
        TunneledHttp.Request request = TunneledHttp.Request.fromBytes(opened.plain());
        // The policy decides by method, path and query; refusals are returned as unsealed FAIL
        // frames.
        if (!TunnelPolicy.allowed(StreamKind.CLUSTER, request.method(), request.path(), request.query())) {
            if (refusals.shouldWarn(from, request.path())) {
                log.warn("Refused {} {} from till {} - not allowed through the connection server",
                        request.method(), request.path(), from);
            }
            return Frames.failTo(streamId, from, FailReason.FORBIDDEN,
                    "Заявката не е позволена през сървъра за свързване.");
        }
        // A non-null name from the gate refuses the request, using that name as the message.
        String foreign = revokedGate.foreignName(from, request);
        if (foreign != null) {
            return Frames.failTo(streamId, from, FailReason.FORBIDDEN, foreign);
        }
        // revokedGate може да върне готов отказ вместо препращане към локалния API.
        Optional<TunneledHttp.Response> refused = revokedGate.refusal(from, request);
        // A ready-made refusal from the gate is sealed and returned like a normal response;
        // otherwise the request goes to the local API along with the caller's address.
        TunneledHttp.Response response = refused.isPresent()
                ? refused.get()
                : forwarder.forward(request, fromIp);
        // Sealed with the same channel and stream id in the RESPONSE direction, which is what
        // exchange opens on the calling side.
        return Frames.reply(streamId, from,
                seal.seal(nodeIdentity.nodeId(), from, streamId,
                        ClusterChannel.Direction.RESPONSE, response.toBytes()));
    }

    private Frame answerPairing(String streamId, String from, String fromIp, byte[] payload)
            throws ProtocolException, IOException {
        // PAIR payloads are plain, so they are parsed directly with no channel.
        TunneledHttp.Request request = TunneledHttp.Request.fromBytes(payload);
        if (!TunnelPolicy.allowed(StreamKind.PAIR, request.method(), request.path(), request.query())) {
            log.warn("Refused {} {} from till {} as a join request",
                    request.method(), request.path(), from);
            return Frames.failTo(streamId, from, FailReason.FORBIDDEN,
                    "Заявката не е позволена през сървъра за свързване.");
        }
        // Заявката носи самообявения nodeId — той трябва да съвпада с автентикираното име.
        String claimed;
        try {
            // A missing or non-text nodeId field yields an empty string, which is then compared
            // with the sender's id like any other value.
            claimed = ReplicationJson.mapper().readTree(request.body()).path("nodeId").asText("");
        } catch (IOException unreadable) {
            return Frames.failTo(streamId, from, FailReason.BAD_REQUEST,
                    "Неразбираема заявка за присъединяване.");
        }
        if (!from.equals(claimed)) {
            log.warn("Refused a join request through the connection server: "
                    + "till {} asked in the name of {}", from, claimed);
            return Frames.failTo(streamId, from, FailReason.FORBIDDEN,
                    "Заявката за присъединяване не е от името на изпращащата каса.");
        }
        // The local API's response is returned unsealed, matching how exchange reads PAIR replies.
        return Frames.reply(streamId, from, forwarder.forward(request, fromIp).toBytes());
    }

    private URI parseServer(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(url.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (uri.getHost() == null || !(scheme.equals("ws") || scheme.equals("wss"))) {
                throw new IllegalArgumentException("scheme must be ws or wss");
            }
            // Plain ws is still accepted for any host; for a host that is not loopback, only a
            // warning is logged.
            if (scheme.equals("ws") && !isLoopback(uri.getHost())) {
                // Без TLS е допустимо само за тестове на локалната машина.
                log.warn("The connection server {} is reached without TLS (ws://) - use wss:// "
                        + "outside of testing", uri.getHost());
            }
            return uri;
        } catch (IllegalArgumentException e) {
            // Recorded so that status and requireReady show why no relay is used.
            lastError = "Невалиден адрес на сървъра за свързване: " + url;
            log.error("{} ({})", lastError, e.getMessage());
            return null;
        }
    }

    private static boolean isLoopback(String host) {
        try {
            // May trigger a DNS lookup. A name that cannot be resolved counts as not loopback, so
            // the warning is logged.
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /** Потребителско съобщение за отказ или затваряне на връзката от сървъра. */
    static String describe(FrameHeader error) {
        FailReason reason = error.reason();
        // Without a reason, the server's message is shown as it stands, or a generic "connection
        // dropped" text when there is none.
        if (reason == null) {
            return error.message() == null
                    ? "Връзката със сървъра за свързване прекъсна."
                    : error.message();
        }
        return switch (reason) {
            case KEY_MISMATCH -> "Сървърът за свързване познава тази каса с друг ключ "
                    + "(преинсталирана каса?) - администраторът на сървъра трябва да освободи "
                    + "старата ѝ регистрация.";
            case AUTH_FAILED -> "Сървърът за свързване не прие подписа на касата.";
            case PROTOCOL -> "Сървърът за свързване изисква по-нова версия на програмата.";
            case REPLACED -> "Същата каса се свърза към сървъра от друго място - програмата работи "
                    + "два пъти или папката на касата (.ctrl36 или .market-pos) е копирана на друг компютър.";
            case RATE_LIMITED -> "Сървърът за свързване е претоварен - нов опит след малко.";
            case TIMEOUT -> "Сървърът за свързване прекъсна връзката - касата не отговори навреме.";
            default -> "Сървърът за свързване отказа връзката (" + reason + ").";
        };
    }

    /** Потребителско съобщение за отказана заявка */
    static String failureMessage(FrameHeader fail) {
        // A missing reason is handled as PROTOCOL, which falls to the default branch.
        FailReason reason = fail.reason() == null ? FailReason.PROTOCOL : fail.reason();
        // Вече готовите съобщения на сървъра се показват без промяна.
        if (fail.message() != null
                && fail.message().startsWith("Сървърът за свързване: ")) {
            return fail.message();
        }
        // Съобщение на кирилица се приема за текст от другата каса.
        String fromTill = fail.message() != null && fail.message().chars()
                .anyMatch(c -> Character.UnicodeBlock.of(c)
                        == Character.UnicodeBlock.CYRILLIC) ? fail.message() : null;
        return switch (reason) {
            case RATE_LIMITED -> "Сървърът за свързване ограничи заявките - нов опит след малко.";
            case TIMEOUT -> "Другата каса не отговори навреме.";
            case OFFLINE -> fromTill != null ? "Другата каса: " + fromTill
                    : "Другата каса не е свързана към сървъра за свързване.";
            case FORBIDDEN -> fromTill != null ? "Другата каса отказа: " + fromTill
                    : "Сървърът за свързване не позволи заявката.";
            case TOO_LARGE -> "Данните са твърде големи за пренос през сървъра за свързване.";
            default -> fromTill != null ? "Другата каса: " + fromTill
                    : "Заявката не премина през сървъра за свързване (" + reason + ").";
        };
    }

    private static ThreadFactory daemonThreads(String name) {
        // Threads are numbered relay-inbound-1, relay-inbound-2 and so on; as daemons, they do not
        // keep the JVM alive.
        AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
