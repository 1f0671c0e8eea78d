package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;
import bg.market.replication.NodeIdentity;
import bg.market.replication.PeerClient;
import bg.market.replication.PeerDirectory;
import bg.market.replication.PeerRoutes;
import bg.market.replication.ReplicationJson;
import bg.market.replication.RowSnapshot;
import bg.market.replication.ServiceName;
import bg.market.sales.domain.Register;
import bg.market.sales.repository.RegisterRepository;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Announces this till by UDP broadcast every five seconds and listens on the same port. It records
 * the tills it hears and follows known peers to new addresses.
 */
@Component
public class ClusterBeacon {

    private static final Logger log = LoggerFactory.getLogger(ClusterBeacon.class);

    /** How often this till announces itself. */
    private static final long INTERVAL_SECONDS = 5;

    /**
     * A till not heard from within this window is no longer on the network.
     */
    private static final long FORGET_AFTER_SECONDS = 30;

    private final NodeIdentity nodeIdentity;
    private final ClusterConfig clusterConfig;
    private final PeerDirectory peers;
    private final RegisterRepository registers;
    private final PeerRoutes routes;
    private final PeerClient client;
    private final ServiceName serviceName;

    private final boolean enabled;
    /**
     * UDP port used for both sending and receiving. Every till must use the same value to hear the
     * others.
     */
    private final int port;
    /**
     * HTTP port advertised to other tills; it is not the beacon port.
     */
    private final int gatewayPort;

    /**
     * Everything this till has heard, keyed by node id, newest news overwriting
     * older.
     */
    private final Map<String, ClusterDtos.DiscoveredTill> discovered = new ConcurrentHashMap<>();

    /**
     * True once the listening socket is actually bound and reporting is
     * meaningful.
     */
    private volatile boolean listening;

    /**
     * Read by the listener thread, so it must stay volatile.
     */
    private volatile boolean running;
    /**
     * Assigned on the listener thread. Closing it in stop is what unblocks a pending receive.
     */
    private DatagramSocket receiver;
    private ScheduledExecutorService sender;

    /**
     * Defaults: beacon on, UDP 47801, gateway 8080.
     */
    public ClusterBeacon(NodeIdentity nodeIdentity, ClusterConfig clusterConfig, PeerDirectory peers,
                         RegisterRepository registers, PeerRoutes routes, PeerClient client, ServiceName serviceName,
                         @Value("${cluster.beacon.enabled:true}") boolean enabled,
                         @Value("${cluster.beacon.port:47801}") int port,
                         @Value("${cluster.gateway-port:8080}") int gatewayPort) {
        this.nodeIdentity = nodeIdentity;
        this.clusterConfig = clusterConfig;
        this.peers = peers;
        this.registers = registers;
        this.routes = routes;
        this.client = client;
        this.serviceName = serviceName;
        this.enabled = enabled;
        this.port = port;
        this.gatewayPort = gatewayPort;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // A second ready event must not start a second listener and sender.
        if (!enabled || running) {
            return;
        }
        running = true;

        // receive blocks, so listening needs its own thread. Daemon threads do not keep the JVM
        // alive at shutdown.
        Thread listener = new Thread(this::listen, "cluster-beacon-listener");
        listener.setDaemon(true);
        listener.start();

        sender = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "cluster-beacon-sender");
            thread.setDaemon(true);
            return thread;
        });
        // The first announcement goes out after 2 s. After that there is a 5 s gap after each run
        // ends, so a slow send never overlaps the next.
        sender.scheduleWithFixedDelay(this::announce, 2, INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    @PreDestroy
    void stop() {
        // The flag is cleared before closing so the listener treats the resulting socket exception
        // as shutdown and does not log it.
        running = false;
        if (sender != null) {
            sender.shutdownNow();
        }
        if (receiver != null) {
            receiver.close();
        }
    }

    /**
     * Whether this till can hear other tills at all.
     */
    public boolean listening() {
        return listening;
    }

    /**
     * Tills heard recently, sorted by name.
     */
    public List<ClusterDtos.DiscoveredTill> discovered() {
        // Entries are pruned only here, on read. Last seen at 10:00:00 and read at 10:00:31 means
        // dropped, which is about six missed announcements.
        Instant cutoff = Instant.now().minusSeconds(FORGET_AFTER_SECONDS);
        discovered.values().removeIf(till -> till.lastSeen().isBefore(cutoff));
        return discovered.values().stream()
                .sorted(Comparator.comparing(ClusterDtos.DiscoveredTill::name, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    private void announce() {
        // A removed till stops telling the world it exists.
        if (clusterConfig.current().removed()) {
            return;
        }
        try {
            // The listener reads nodeId, port, name and clusterTag; handle never checks "v".
            byte[] payload = ReplicationJson.mapper().writeValueAsBytes(Map.of(
                    "v", 1,
                    "nodeId", nodeIdentity.nodeId(),
                    "name", ownName(),
                    "port", gatewayPort,
                    "clusterTag", clusterTag(clusterConfig.current().clusterId())));
            // One datagram per network this till is on: UDP broadcast does not
            // cross subnets, so on a multi-NIC till a single global broadcast
            // reaches only whichever network the OS picks.
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setBroadcast(true);
                // Addresses are recomputed on every announcement, so interfaces that come up or go
                // down are picked up.
                for (InetAddress broadcast : broadcastAddresses()) {
                    try {
                        socket.send(new DatagramPacket(payload, payload.length, broadcast, port));
                    } catch (Exception e) {
                        // One failing subnet must not cost the rest their announcement.
                    }
                }
            }
        } catch (Exception e) {
            // The network being down is not an error worth reporting every five seconds.
            log.debug("Beacon announcement failed: {}", e.getMessage());
        }
    }

    private void listen() {
        try {
            // The socket is created unbound so SO_REUSEADDR can be set before bind. Its effect
            // after bind is not defined.
            receiver = new DatagramSocket(null);
            receiver.setReuseAddress(true);
            receiver.bind(new InetSocketAddress(port));
            // Set only after bind succeeds; a failed bind leaves it false.
            listening = true;
        } catch (SocketException e) {
            // Discovery degrades to manual joining, it does not crash.
            log.warn("Cannot listen for other tills on UDP {} ({}) - tills can still be joined by address",
                    port, e.getMessage());
            return;
        }
        // Longer datagrams are truncated to 2048 bytes, fail to parse, and are dropped. The buffer
        // is reused safely because handle completes before the next receive.
        byte[] buffer = new byte[2048];
        while (running) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                receiver.receive(packet);
                handle(packet);
            } catch (Exception e) {
                // After stop, the exception from the closed socket is expected.
                if (running) {
                    log.debug("Beacon packet ignored: {}", e.getMessage());
                }
            }
        }
    }

    private void handle(DatagramPacket packet) throws IOException {
        JsonNode json = ReplicationJson.mapper().readTree(
                new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        // A missing nodeId reads as "" and is dropped. So is our own broadcast echoed back, and
        // any port outside 1..65535.
        String nodeId = json.path("nodeId").asText("");
        int gateway = json.path("port").asInt(0);
        if (nodeId.isBlank() || nodeId.equals(nodeIdentity.nodeId()) || gateway <= 0 || gateway > 65535) {
            return;
        }

        String host = packet.getAddress().getHostAddress();
        // Only IPv6 addresses contain ':'. They need brackets in a URL, e.g. fe80::1%eth0 becomes
        // [fe80::1].
        if (host.contains(":")) {
            // Link-local IPv6 carries a zone (fe80…%eth0) that is scoped to the interface it was
            // heard on and means nothing to a browser; strip it.
            int scope = host.indexOf('%');
            host = "[" + (scope > 0 ? host.substring(0, scope) : host) + "]";
        }
        String address = "http://" + host + ":" + gateway;

        // A missing tag reads as "", which never equals a 12-character tag, so the sender counts
        // as another cluster.
        boolean sameCluster = clusterTag(clusterConfig.current().clusterId())
                .equals(json.path("clusterTag").asText(""));
        // Falls back to the node id when the sender gives no name.
        String name = json.path("name").asText(nodeId);

        // Names are cut to 100 characters. Each packet overwrites the entry and refreshes
        // lastSeen.
        discovered.put(nodeId, new ClusterDtos.DiscoveredTill(
                nodeId, name.length() > 100 ? name.substring(0, 100) : name, address, sameCluster, Instant.now()));

        // Our cluster's tills move around: follow a known peer to its new
        // address, or every later push aims at an address nobody answers at.
        if (sameCluster) {
            // Only peers already known with an address are moved, and only when the till at the new
            // address answers signed as that peer: anyone can send the datagram. Unknown nodes are
            // never added here.
            peers.find(nodeId).filter(peer -> peer.address() != null && !peer.address().equals(address))
                    .filter(peer -> answersAt(nodeId, address))
                    .ifPresent(peer -> {
                        log.info("Till {} is now at {} (was {})", nodeId, address, peer.address());
                        peers.addOrUpdate(nodeId, address);
                    });
        }
    }

    /**
     * Whether the till at {@code address} answers peer-info signed as {@code nodeId}.
     */
    private boolean answersAt(String nodeId, String address) {
        try {
            routes.call(new PeerDirectory.Peer(nodeId, address), serviceName.value(),
                    baseUrl -> client.peerInfo(nodeId, baseUrl));
            return true;
        } catch (Exception e) {
            log.debug("Till {} is not confirmed at {}: {}", nodeId, address, e.getMessage());
            return false;
        }
    }

    /**
     * Our own till's name, as it announces itself to the others.
     */
    private String ownName() {
        try {
            return registers.findByMachineId(nodeIdentity.nodeId())
                    .map(Register::getName)
                    .orElseGet(ClusterBeacon::hostName);
        } catch (RuntimeException databaseUnavailable) {
            // A till that boots faster than its database must still announce itself.
            return hostName();
        }
    }

    /**
     * Falls back to a fixed name when the local host name cannot be resolved.
     */
    static String hostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "Каса";
        }
    }

    /**
     * A short, non-secret tag telling "same cluster" apart on the shared
     * network. Derived from the cluster id so the beacon itself never carries
     * the id.
     */
    static String clusterTag(String clusterId) {
        // The first 12 characters of the hash. Every till with the same cluster id derives the
        // same tag. A null id hashes the text "null".
        return RowSnapshot.sha256(("cluster-tag|" + clusterId).getBytes(StandardCharsets.UTF_8))
                .substring(0, 12);
    }

    /**
     * Directed broadcast addresses of every active non-loopback interface,
     * deduplicated.
     */
    private static Set<InetAddress> broadcastAddresses() throws SocketException {
        // Interfaces on the same subnet share a broadcast address; the set sends to it once, in
        // first-seen order.
        Set<InetAddress> addresses = new LinkedHashSet<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) {
                continue;
            }
            for (InterfaceAddress address : network.getInterfaceAddresses()) {
                // getBroadcast is null for IPv6 addresses, so IPv6-only interfaces get no
                // announcement.
                if (address.getBroadcast() != null) {
                    addresses.add(address.getBroadcast());
                }
            }
        }
        return addresses;
    }
}
