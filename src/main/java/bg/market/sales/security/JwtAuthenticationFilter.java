/*
 * Authenticates each request from its bearer token. The token's signature is checked with an HMAC
 * key built from jwt.secret. Its claims become an AuthenticatedUser with a ROLE_ authority that is
 * placed in the security context. Any parse, signature, claim or role error clears the context
 * instead of failing the request. The request always continues down the chain, so access rules
 * further on decide what an unauthenticated caller gets.
 */
package bg.market.sales.security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Reads the bearer JWT that the sign-in service issued and makes its {@link AuthenticatedUser}
 * the principal. A missing or bad token leaves the request unauthenticated.
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {

    /** The claim that names the client app; {@link AuthenticatedUser#MANAGER_PHONE} marks the manager's phone. */
    static final String CLIENT_ID = "clientId";

    /**
     * Built once in the constructor and reused for every request.
     */
    private final JwtParser parser;

    public JwtAuthenticationFilter(@Value("${jwt.secret}") String secret) {
        // hmacShaKeyFor rejects keys shorter than 256 bits, so a secret under 32 UTF-8 bytes stops
        // the filter bean from being created at startup.
        this.parser = Jwts.parser().verifyWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).build();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain chain) throws ServletException, IOException {
        String header = request.getHeader("Authorization");
        // The prefix match is case-sensitive, and any other scheme is passed on untouched.
        if (header != null && header.startsWith("Bearer ")) {
            try {
                // substring(7) drops "Bearer ". parseSignedClaims rejects unsigned, badly signed
                // and expired tokens with a JwtException.
                Claims claims = parser.parseSignedClaims(header.substring(7).trim()).getPayload();
                // A missing role makes valueOf throw NullPointerException and an unknown role
                // throws IllegalArgumentException; both are caught below.
                UserRole role = UserRole.valueOf(claims.get("role", String.class));
                AuthenticatedUser user = new AuthenticatedUser(userId(claims.getSubject()),
                        claims.get("username", String.class), claims.get("fullName", String.class), role,
                        claims.get("operatorCode", String.class),
                        AuthenticatedUser.MANAGER_PHONE.equals(claims.get(CLIENT_ID, String.class)));
                SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(
                        user, null, List.of(new SimpleGrantedAuthority("ROLE_" + role.name()))));
            } catch (JwtException | IllegalArgumentException | NullPointerException e) {
                // Clearing the context drops any partial state, so the request goes on as
                // anonymous.
                SecurityContextHolder.clearContext();
            }
        }
        chain.doFilter(request, response);
    }

    /** Error pages are dispatched again through the security chain, so the caller is read there too. */
    @Override
    protected boolean shouldNotFilterErrorDispatch() {
        // Returning false makes the error dispatch pass through this filter as well.
        return false;
    }

    private static UUID userId(String subject) {
        try {
            return UUID.fromString(subject);
        } catch (IllegalArgumentException | NullPointerException e) {
            // A subject that is not a UUID becomes a name-based UUID, so the same subject always
            // maps to the same id. A missing subject leaves the id null.
            return subject == null ? null : UUID.nameUUIDFromBytes(subject.getBytes(StandardCharsets.UTF_8));
        }
    }
}
