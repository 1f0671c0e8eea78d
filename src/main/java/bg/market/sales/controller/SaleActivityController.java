/*
 * Gives ADMIN users a sale activity summary over a number of recent weeks, optionally for one
 * location, by passing both query values to SaleActivityService.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.SaleActivity;
import bg.market.sales.service.SaleActivityService;

import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sales")
public class SaleActivityController {

    private final SaleActivityService activity;

    public SaleActivityController(SaleActivityService activity) {
        this.activity = activity;
    }

    /** Sale activity over the last {@code weeks} weeks. ADMIN only. */
    @GetMapping("/activity")
    @PreAuthorize("hasRole('ADMIN')")
    public SaleActivity activity(@RequestParam(value = "weeks", defaultValue = "" + SaleActivityService.DEFAULT_WEEKS) int weeks,
                                 @RequestParam(value = "locationId", required = false) UUID locationId) {
        // weeks defaults to SaleActivityService.DEFAULT_WEEKS; the "" + concatenation turns it
        // into the String an annotation needs, which compiles only because it is a compile-time
        // constant. weeks gets no range check here.
        return activity.activity(weeks, locationId);
    }
}
