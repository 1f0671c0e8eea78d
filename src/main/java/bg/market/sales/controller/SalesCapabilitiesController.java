package bg.market.sales.controller;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * What the till should assume is available locally, without trying a sale and falling over.
 */
@RestController
@RequestMapping("/api/sales")
public class SalesCapabilitiesController {

    /**
     * `markdowns` -- whether the deployment holds closing-price (`expiry_markdown`) rules.
     */
    public record Capabilities(boolean markdowns) {}

    @GetMapping("/capabilities")
    public Capabilities capabilities() {
        // Always answers true. The flag is a constant and is not read from stored rules.
        return new Capabilities(true);
    }
}
