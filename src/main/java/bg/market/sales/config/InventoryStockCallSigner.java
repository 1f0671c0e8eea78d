package bg.market.sales.config;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stamps a signed service-call JWT header on outbound Feign calls to inventory-service on the stock paths
 * ({@code /api/inventory/stock/}) and the sale deduction/return paths. The token is signed with {@code jwt.secret}
 * and lives 5 minutes.
 */
@Component
public class InventoryStockCallSigner implements RequestInterceptor {

    public static final String SERVICE_CALL_HEADER = "X-Market-Service-Call";

    // The paths that carry the signed header.
    static final String STOCK_CALLS = "/api/inventory/stock/";
    static final List<String> SALE_WRITES = List.of("/api/inventory/deductions", "/api/inventory/returns");

    private static final String SERVICE = "sales-service";
    private static final long LIFETIME_SECONDS = 300;

    private final SecretKey key;
    private String token;
    /**
     * Together with the null token, this forces the first call to sign a new token.
     */
    private Instant validUntil = Instant.EPOCH;

    public InventoryStockCallSigner(@Value("${jwt.secret}") String secret) {
        // jjwt rejects a key under 256 bits, so a short secret fails bean creation at startup.
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void apply(RequestTemplate template) {
        // Skip calls whose target is another service; a template without a target is still considered.
        if (template.feignTarget() != null
                && !"inventory-service".equals(template.feignTarget().name()))
            return;
        // Stamp only the stock and deduction/return paths.
        String path = template.path();
        if (path == null
                || (!path.contains(STOCK_CALLS) && SALE_WRITES.stream().noneMatch(path::endsWith)))
            return;
        template.header(SERVICE_CALL_HEADER, current());
    }

    /** Cached signed token, renewed 30 s before it expires. */
    synchronized String current() {
        // With a 300 s lifetime and 30 s margin, each token is reused for at most about 270 s.
        if (token == null || Instant.now().isAfter(validUntil.minusSeconds(30))) {
            Instant now = Instant.now();
            Instant expires = now.plusSeconds(LIFETIME_SECONDS);
            token = Jwts.builder()
                    .subject(SERVICE)
                    .claim("svc", SERVICE)
                    .issuedAt(Date.from(now))
                    .expiration(Date.from(expires))
                    .signWith(key)
                    .compact();
            validUntil = expires;
        }
        return token;
    }
}
