// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * inventory-service's endpoints that sales-service calls. None needs a token; the Authorization
 * and X-Market-Service-Call headers are ignored.
 */
@RestController
public class InventoryController {

    private final Inventory inventory;

    public InventoryController(Inventory inventory) {
        this.inventory = inventory;
    }

    @PostMapping("/api/inventory/stock/deduct-sale")
    public Inventory.SaleStockView deductSale(@RequestBody Inventory.DeductSaleRequest request) {
        return inventory.deductSale(request);
    }

    @PostMapping("/api/inventory/deductions")
    public Inventory.DeductionView deduct(@RequestBody Inventory.DeductionRequest request) {
        return inventory.deduct(request);
    }

    @PostMapping("/api/inventory/stock/release-sale")
    public Inventory.SaleStockView releaseSale(@RequestBody Inventory.ReleaseSaleRequest request) {
        return inventory.releaseSale(request);
    }

    @PostMapping("/api/inventory/stock/return-sale")
    public Inventory.ReturnSaleView returnSale(@RequestBody Inventory.ReturnSaleRequest request) {
        return inventory.returnSale(request);
    }

    @GetMapping("/api/inventory/markdowns/by-code/{code}")
    public Inventory.StickerView markdownByCode(@PathVariable("code") String code,
                                                @RequestParam(value = "saleId", required = false) UUID saleId) {
        return inventory.markdownByCode(code, saleId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no markdown with code " + code));
    }

    @GetMapping("/api/inventory/markdowns/by-id/{id}")
    public Inventory.StickerView markdownById(@PathVariable("id") UUID id,
                                              @RequestParam(value = "saleId", required = false) UUID saleId) {
        return inventory.markdownById(id, saleId)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no markdown " + id));
    }

    /** all=true lists inactive locations too. */
    @GetMapping("/api/inventory/locations")
    public List<DataFile.Location> locations(@RequestParam(value = "all", defaultValue = "false") boolean all) {
        return inventory.locations(all);
    }
}
