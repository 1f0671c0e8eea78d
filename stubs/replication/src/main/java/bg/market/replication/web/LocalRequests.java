// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.web;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.regex.Pattern;

/** Whether a request comes from this machine itself. */
public final class LocalRequests {

    private static final Pattern IP_LITERAL = Pattern.compile("[0-9A-Fa-f:.]+");

    private LocalRequests() {
    }

    /**
     * The request was made on this machine: its socket peer is this machine and so is every hop
     * named in {@code X-Forwarded-For} (a local proxy forwarding a remote caller does not count).
     */
    public static boolean isLocal(HttpServletRequest request) {
        if (!isThisMachine(request.getRemoteAddr())) {
            return false;
        }
        for (String header : Collections.list(request.getHeaders("X-Forwarded-For"))) {
            for (String hop : header.split(",")) {
                if (!hop.isBlank() && !isThisMachine(hop.trim())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The IP address is a loopback address or one of this machine's own interface addresses. */
    public static boolean isThisMachine(String ip) {
        if (ip == null) {
            return false;
        }
        String literal = ip.trim();
        if (literal.startsWith("[") && literal.endsWith("]")) {
            literal = literal.substring(1, literal.length() - 1);
        }
        int zone = literal.indexOf('%');
        if (zone > 0) {
            literal = literal.substring(0, zone);
        }
        // Only address literals are judged, so no name is ever looked up.
        if (literal.isEmpty() || !IP_LITERAL.matcher(literal).matches()) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(literal);
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (UnknownHostException | SocketException e) {
            return false;
        }
    }
}
