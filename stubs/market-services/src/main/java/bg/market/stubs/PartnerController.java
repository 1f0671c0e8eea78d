// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * partner-service's endpoints that sales-service calls: loyalty cards by number and the company
 * profile. The Authorization header the company-profile call carries is not checked.
 */
@RestController
public class PartnerController {

    /** The card as sales-service reads it. */
    public record LoyaltyCardView(UUID id, UUID partnerId, BigDecimal discountPercent) {
    }

    private final DataFile dataFile;

    public PartnerController(DataFile dataFile) {
        this.dataFile = dataFile;
    }

    /** Only an active card is found; an unknown or blocked number answers 404. */
    @GetMapping("/api/loyalty-cards/by-number/{cardNumber}")
    public LoyaltyCardView byNumber(@PathVariable("cardNumber") String cardNumber) {
        String wanted = cardNumber.strip();
        return dataFile.current().data().loyaltyCards().stream()
                .filter(c -> c.active() && wanted.equals(c.cardNumber()))
                .findFirst()
                .map(c -> new LoyaltyCardView(c.id(), c.partnerId(), c.discountPercent()))
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND,
                        "no active loyalty card " + wanted));
    }

    @GetMapping("/api/company-profile")
    public DataFile.Company companyProfile() {
        DataFile.Company company = dataFile.current().data().companyProfile();
        if (company == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no company profile");
        }
        return company;
    }
}
