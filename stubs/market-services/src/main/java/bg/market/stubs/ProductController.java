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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * product-service's endpoints that sales-service calls. None needs a token; an Authorization
 * header is ignored.
 */
@RestController
public class ProductController {

    private final Catalogue catalogue;

    public ProductController(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /** Polled every second by sales-service without an Authorization header. */
    @GetMapping("/api/products/catalogue/version")
    public Catalogue.VersionView catalogueVersion() {
        return catalogue.version();
    }

    @GetMapping("/api/products/active")
    public List<Catalogue.ProductView> active() {
        return catalogue.active();
    }

    @GetMapping("/api/products/storage")
    public List<Catalogue.StorageView> storage(@RequestParam(value = "ids", required = false) List<UUID> ids) {
        return catalogue.storages(ids == null ? List.of() : ids);
    }

    @GetMapping("/api/products/merges/settled")
    public List<DataFile.Merge> settledMerges() {
        return catalogue.settledMerges();
    }

    @PostMapping("/api/products/merges/{id}/late")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void reportLateMerge(@PathVariable("id") UUID id, @RequestBody Catalogue.LateMergeReport report) {
        if (!catalogue.reportLate(id, report)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no settled merge " + id);
        }
    }

    /** The product with its storage settings (groupIds, storageTemperatureRegime) as well. */
    @GetMapping("/api/products/{id}")
    public Catalogue.ProductView product(@PathVariable("id") UUID id) {
        return catalogue.product(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "no product " + id));
    }

    @GetMapping("/api/article-groups")
    public List<DataFile.Group> articleGroups() {
        return catalogue.groups();
    }
}
