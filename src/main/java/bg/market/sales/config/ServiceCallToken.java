package bg.market.sales.config;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Signs a token on this service's behalf with the shared JWT secret, so that
 * calls this service makes to other services can carry its own identity
 * instead of an operator's.
 */
@Component
public class ServiceCallToken {

    /** The service's own identity, used as the token subject. */
    static final UUID SERVICE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000f5");

    /**
     * Token lifetime in seconds. With the 30-second renewal margin in bearer(), one token is
     * handed out for at most 270 seconds.
     */
    private static final long LIFETIME_SECONDS = 300;

    /**
     * The flag is per thread, so it only covers code that runs on the thread calling asService.
     * Work handed to other threads does not see it.
     */
    private static final ThreadLocal<Boolean> AS_SERVICE = new ThreadLocal<>();

    /**
     * Runs {@code work} with the service flag set on the current thread, so calls
     * made inside it can be signed with this service's own token. The previous
     * flag is restored afterwards.
     */
    public static <T> T asService(Supplier<T> work) {
        // The flag is saved so that nested asService calls leave the outer call's flag in place
        // when they finish.
        Boolean before = AS_SERVICE.get();
        AS_SERVICE.set(Boolean.TRUE);
        try {
            return work.get();
        } finally {
            if (before == null) {
                // When there was no flag before, the entry is removed rather than set back, which
                // leaves pooled threads with no stale entry.
                AS_SERVICE.remove();
            } else {
                AS_SERVICE.set(before);
            }
        }
    }

    public static boolean active() {
        // A flag that was never set reads as not active.
        return Boolean.TRUE.equals(AS_SERVICE.get());
    }

    private final SecretKey key;

    private String token;
    private Instant validUntil = Instant.EPOCH;

    public ServiceCallToken(@Value("${jwt.secret}") String secret) {
        // The UTF-8 bytes of the secret are the HMAC key. Keys.hmacShaKeyFor rejects keys shorter
        // than 256 bits, so a short secret fails when the bean is created.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /** A current token, renewed when fewer than 30 seconds of it remain. */
    public synchronized String bearer() {
        // The token is renewed 30 seconds before it expires, so a token handed out still has time
        // to be used. For example, a token issued at t expires at t+300 and is replaced once now
        // passes t+270.
        if (token == null || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            Instant now = Instant.now();
            Instant expires = now.plusSeconds(LIFETIME_SECONDS);
            token = Jwts.builder()
                    .subject(SERVICE_ID.toString())
                    .claim("username", "sales-service")
                    .claim("fullName", "Продажби")
                    .claim("role", "WAREHOUSE")
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(expires))
                    .signWith(key)
                    .compact();
            // validUntil changes only after signing has succeeded, so a failure keeps the previous
            // token and expiry together.
            validUntil = expires;
        }
        return "Bearer " + token;
    }
}
