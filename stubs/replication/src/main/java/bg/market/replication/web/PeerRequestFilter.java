// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication.web;

import bg.market.replication.RevokedNodeCheck;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Checks a signed request of another till under {@code /api/replication/**} (the admin inbox
 * excepted): when it verifies, the sender's node id is put in the request attribute
 * {@code bg.market.replication.peer}; a bad signature gets 401, a dismissed till 403. Requests
 * without a signature pass unmarked (the endpoints that need a peer refuse them).
 */
@Component
public class PeerRequestFilter extends OncePerRequestFilter {

    /** Largest signed body read into memory. */
    static final int MAX_BODY = 8 * 1024 * 1024;

    private final ReplicationSigner signer;
    private final ObjectProvider<RevokedNodeCheck> revoked;

    public PeerRequestFilter(ReplicationSigner signer, ObjectProvider<RevokedNodeCheck> revoked) {
        this.signer = signer;
        this.revoked = revoked;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        String path = path(request);
        return !path.startsWith("/api/replication/") || path.startsWith("/api/replication/inbox/");
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        String sender = request.getHeader(ReplicationSigner.NODE);
        String signature = request.getHeader(ReplicationSigner.SIGNATURE);
        if (sender == null && signature == null) {
            chain.doFilter(request, response);
            return;
        }
        byte[] body = request.getInputStream().readNBytes(MAX_BODY + 1);
        if (body.length > MAX_BODY) {
            refuse(response, HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE, null, "Заявката е твърде голяма.");
            return;
        }
        List<String> signatures = new ArrayList<>();
        signatures.add(signature);
        signatures.add(request.getHeader(ReplicationSigner.SIGNATURE_PREVIOUS));
        String query = request.getQueryString();
        String verified = signer.verifyRequest(request.getMethod(), path(request) + (query == null ? "" : "?" + query),
                sender, request.getHeader(ReplicationSigner.TIME), signatures, body);
        if (verified == null) {
            refuse(response, HttpServletResponse.SC_UNAUTHORIZED, null,
                    "Заявката не е подписана с ключа на групата.");
            return;
        }
        RevokedNodeCheck check = revoked.getIfAvailable();
        if (check != null && check.isRevoked(verified)) {
            refuse(response, HttpServletResponse.SC_FORBIDDEN, "revoked", "Касата е премахната от групата.");
            return;
        }
        request.setAttribute(ReplicationSigner.PEER_ATTRIBUTE, verified);
        request.setAttribute(ReplicationSigner.REQUEST_SIGNATURE_ATTRIBUTE, signature);
        chain.doFilter(new CachedBody(request, body), response);
    }

    private static String path(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }

    private static void refuse(HttpServletResponse response, int status, String reason, String message)
            throws IOException {
        response.setStatus(status);
        if (reason != null) {
            response.setHeader(ReplicationSigner.REFUSED, reason);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getOutputStream().write(("{\"message\":\"" + message + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    /** The request with its body already read, readable again. */
    static final class CachedBody extends HttpServletRequestWrapper {

        private final byte[] body;

        CachedBody(HttpServletRequest request, byte[] body) {
            super(request);
            this.body = body;
        }

        @Override
        public ServletInputStream getInputStream() {
            ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setReadListener(ReadListener listener) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public int read(byte[] b, int off, int len) {
                    return in.read(b, off, len);
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            String encoding = getCharacterEncoding();
            return new BufferedReader(new InputStreamReader(getInputStream(),
                    encoding == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(encoding)));
        }

        @Override
        public int getContentLength() {
            return body.length;
        }

        @Override
        public long getContentLengthLong() {
            return body.length;
        }
    }
}
