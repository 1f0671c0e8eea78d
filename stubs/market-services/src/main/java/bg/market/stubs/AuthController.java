// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * The sign-in service's stand-in: issues a token for whoever asks, with no password, signed
 * with the {@code jwt.secret} sales-service shares. sub is a UUID made from the username, so the
 * same name is always the same user.
 */
@RestController
public class AuthController {

    private static final Set<String> ROLES = Set.of("ADMIN", "CASHIER", "WAREHOUSE");
    private static final Duration LIFETIME = Duration.ofHours(12);

    /** clientId is {@code manager-phone} for the manager's phone. */
    public record TokenRequest(String username, String fullName, String role, String operatorCode,
                               String clientId) {
    }

    public record TokenView(String token) {
    }

    private final SecretKey key;

    public AuthController(@Value("${jwt.secret}") String secret) {
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @PostMapping("/api/auth/token")
    public TokenView token(@RequestBody TokenRequest request) {
        if (request.username() == null || request.username().isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "username is required");
        }
        if (request.role() == null || !ROLES.contains(request.role())) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "role must be one of " + ROLES);
        }
        String username = request.username().strip();
        Instant now = Instant.now();
        JwtBuilder jwt = Jwts.builder()
                .subject(UUID.nameUUIDFromBytes(username.getBytes(StandardCharsets.UTF_8)).toString())
                .claim("username", username)
                .claim("fullName", request.fullName() == null || request.fullName().isBlank()
                        ? username : request.fullName().strip())
                .claim("role", request.role())
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plus(LIFETIME)));
        if (request.operatorCode() != null && !request.operatorCode().isBlank()) {
            jwt.claim("operatorCode", request.operatorCode().strip());
        }
        if (request.clientId() != null && !request.clientId().isBlank()) {
            jwt.claim("clientId", request.clientId().strip());
        }
        return new TokenView(jwt.signWith(key, Jwts.SIG.HS256).compact());
    }
}
