/*
 * Builds signed bearer tokens for the integration tests. The one-argument form uses SECRET and no
 * client id; the three-argument form lets a test choose the signing key and add a clientId claim.
 */
package bg.market.sales;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;

/** Signs test tokens the way the sign-in service does. */
public final class TestTokens {

    /**
     * Must match the jwt.secret the test application runs with, because SecurityTest expects 200
     * only for tokens signed with it.
     */
    public static final String SECRET = "development-only-jwt-secret-change-me-0123456789";

    private TestTokens() {
    }

    public static String bearer(String role) {
        return bearer(role, SECRET, null);
    }

    public static String bearer(String role, String secret, String clientId) {
        Instant now = Instant.now();
        // The subject is a name-based UUID of the role, so every token for one role names the same
        // user; fullName is a fixed prefix plus the role, which tests compare against updatedBy
        // and performedBy; the token expires an hour after issue.
        var builder = Jwts.builder()
                .subject(UUID.nameUUIDFromBytes(role.getBytes(StandardCharsets.UTF_8)).toString())
                .claim("username", role.toLowerCase())
                .claim("fullName", "Тест " + role)
                .claim("role", role)
                .claim("operatorCode", "7")
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(3600)));
        if (clientId != null) {
            builder.claim("clientId", clientId);
        }
        return "Bearer " + builder.signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
    }
}
