/*
 * Builds the company header lines for the PDF from the profile returned by the partner service
 * client. company() returns a cached profile while it is under ten minutes old. Otherwise it calls
 * the client on a dedicated thread with a freshly signed service token and waits up to five
 * seconds. format() turns a profile into lines and also decides whether a response is worth
 * caching. Failures are logged, and the result falls back to whatever was cached before, which may
 * be nothing.
 */
package bg.market.sales.pdf;

import bg.market.sales.client.PartnerServiceClient;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import jakarta.annotation.PreDestroy;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Заглавието на PDF-а — име, ЕИК, обект — от профила на фирмата в Partner. Без отговор PDF-ът
 * излиза без заглавие, но не гърми.
 */
@Component
public class CompanyHeader {

    private static final Logger log = LoggerFactory.getLogger(CompanyHeader.class);
    private static final UUID SERVICE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000f8");
    private static final Duration KEEP = Duration.ofMinutes(10);
    private static final long TOKEN_SECONDS = 300L;

    private final PartnerServiceClient partnerServiceClient;
    /**
     * The HMAC key is built from the configured secret at construction; jjwt rejects secrets
     * shorter than 256 bits, so a short secret fails startup.
     */
    private final SecretKey key;
    // Отделна нишка, за да може повикването да се чака с timeout.
    private final ExecutorService caller = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "food-safety-company");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These two fields are written together, and only after a non-empty response. They are
     * volatile so request threads see them without locking.
     */
    private volatile PartnerServiceClient.CompanyView lastKnown;
    private volatile Instant fetchedAt = Instant.EPOCH;

    public CompanyHeader(PartnerServiceClient partnerServiceClient,
                         @Value("${jwt.secret}") String secret) {
        this.partnerServiceClient = partnerServiceClient;
        this.key = Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8));
    }

    /** Заглавните редове. Празно — PDF-ът излиза без шапка, но излиза. */
    public List<String> lines() {
        return format(company());
    }

    public PartnerServiceClient.CompanyView company() {
        // Успешно прочетената фирма се пази 10 минути; празен отговор не се пази.
        PartnerServiceClient.CompanyView known = lastKnown;
        if (known != null && Instant.now().isBefore(fetchedAt.plus(KEEP))) {
            return known;
        }
        try {
            // Чака най-много 5 секунди.
            PartnerServiceClient.CompanyView company = caller
                    .submit(() -> partnerServiceClient.getCompanyProfile("Bearer " + token()))
                    .get(5, TimeUnit.SECONDS);
            // A profile without a name formats to no lines and is not stored, so a blank answer
            // never replaces an earlier good one.
            if (!format(company).isEmpty()) {
                lastKnown = company;
                fetchedAt = Instant.now();
            }
        } catch (Exception e) {
            log.info("Данните на фирмата не са достъпни ({}) - PDF-ът е без тях.", e.toString());
        }
        // Reached after a refresh, a failure or a timeout. After a failure this may be a value
        // older than KEEP, or null if no call has ever succeeded; format() turns null into an
        // empty list.
        return lastKnown;
    }

    static List<String> format(PartnerServiceClient.CompanyView company) {
        if (company == null || company.name() == null || company.name().isBlank()) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add(company.name()
                + (company.eik() != null && !company.eik().isBlank() ? ", ЕИК " + company.eik() : ""));
        // Joins only the non-blank parts: city „София" with a null address gives „Обект: София",
        // and with both blank no line is added.
        String address = Stream.of(company.city(), company.address())
                .filter(part -> part != null && !part.isBlank())
                .collect(Collectors.joining(", "));
        if (!address.isBlank()) {
            lines.add("Обект: " + address);
        }
        if (company.managerName() != null && !company.managerName().isBlank()) {
            lines.add("Управител: " + company.managerName());
        }
        return lines;
    }

    private String token() {
        // Builds a new token on each call, valid for TOKEN_SECONDS (five minutes) from now and
        // signed with the key.
        Instant now = Instant.now();
        return Jwts.builder()
                .subject(SERVICE_ID.toString())
                .claim("username", "sales-service")
                .claim("fullName", "Дневници ББХ")
                .claim("role", "WAREHOUSE")
                .issuedAt(Date.from(now))
                .expiration(Date.from(now.plusSeconds(TOKEN_SECONDS)))
                .signWith(key)
                .compact();
    }

    @PreDestroy
    void stop() {
        // Interrupts a call still in flight when the bean is destroyed.
        caller.shutdownNow();
    }
}
