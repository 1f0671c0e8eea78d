/*
 * Declares a Feign client for the service registered as "partner-service", covering the company
 * profile, which takes the caller's Authorization header explicitly, and loyalty card lookup by
 * card number. CARD_TIMEOUTS holds 1 s connect and 3 s read timeouts with redirects followed.
 */
package bg.market.sales.client;

import feign.Request;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;

@FeignClient(name = "partner-service")
public interface PartnerServiceClient {

    record LoyaltyCardView(UUID id, UUID partnerId, BigDecimal discountPercent) {}

    /**
     * The operator-set company identity.
     */
    record CompanyView(String name, String eik, String vatNumber, String address,
                       String city, String phone, String email, String managerName) {}

    /** The authorization token is passed explicitly by the caller. */
    @GetMapping("/api/company-profile")
    CompanyView getCompanyProfile(@RequestHeader("Authorization") String authorization);

    /**
     * Bounded timeouts for resolving a scanned card number.
     */
    static final Request.Options CARD_TIMEOUTS = new Request.Options(1, TimeUnit.SECONDS, 3, TimeUnit.SECONDS, true);

    /**
     * Feign uses the Request.Options argument as this call's timeouts, for example CARD_TIMEOUTS,
     * instead of the client's defaults.
     */
    @GetMapping("/api/loyalty-cards/by-number/{cardNumber}")
    PartnerServiceClient.LoyaltyCardView getByCardNumber(@PathVariable("cardNumber") String cardNumber,
                                                         Request.Options options);
}
