/*
 * Declares a Feign client for the service registered as "product-service", with records for
 * products, storage settings, article groups, settled merges and catalogue version. Some calls
 * take Request.Options, which Feign uses as that call's timeouts; the three constants give 1 s to
 * connect and 3 s (ARTICLE_TIMEOUTS) or 2 s (VERSION_TIMEOUTS, LOOKUP_TIMEOUTS) to read.
 * getStorage reads the same product endpoint as getById but binds the reply to ArticleStorageView.
 * Extra ProductView constructors fill the trailing fields with null or an empty group list.
 */
package bg.market.sales.client;

import feign.Request;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "product-service")
public interface ProductServiceClient {

    /**
     * Both shownName and firstGroupName tolerate a null displayName and null groupNames.
     */
    record ProductView(UUID id, String name, BigDecimal salePrice, boolean weighted,
                       boolean active, boolean loyaltyDiscountEligible,
                       BigDecimal activePromotionPercent, List<String> groupNames,
                       BigDecimal purchasePrice, BigDecimal vatPercent, String displayName) {

        /**
         * Leaves displayName null.
         */
        public ProductView(UUID id, String name, BigDecimal salePrice, boolean weighted,
                           boolean active, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent, List<String> groupNames,
                           BigDecimal purchasePrice, BigDecimal vatPercent) {
            this(id, name, salePrice, weighted, active, loyaltyDiscountEligible,
                    activePromotionPercent, groupNames, purchasePrice, vatPercent, null);
        }

        /**
         * Sets groupNames to an empty list and purchasePrice, vatPercent and displayName to null.
         */
        public ProductView(UUID id, String name, BigDecimal salePrice, boolean weighted,
                           boolean active, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent) {
            this(id, name, salePrice, weighted, active, loyaltyDiscountEligible,
                    activePromotionPercent, List.of(), null, null);
        }

        /**
         * Leaves vatPercent and displayName null.
         */
        public ProductView(UUID id, String name, BigDecimal salePrice, boolean weighted,
                           boolean active, boolean loyaltyDiscountEligible,
                           BigDecimal activePromotionPercent, List<String> groupNames,
                           BigDecimal purchasePrice) {
            this(id, name, salePrice, weighted, active, loyaltyDiscountEligible,
                    activePromotionPercent, groupNames, purchasePrice, null);
        }

        /**
         * The trimmed display name when one is set, otherwise the catalogue name.
         */
        public String shownName() {
            // Whitespace alone does not count as a display name: " Milk 1L " gives "Milk 1L", but
            // "   " or null falls back to name.
            return displayName != null && !displayName.isBlank() ? displayName.trim() : name;
        }

        public String firstGroupName() {
            // Gives null, not an exception, when groupNames is null or empty.
            return groupNames != null && !groupNames.isEmpty() ? groupNames.get(0) : null;
        }
    }

    /**
     * An article's storage settings: the groups it sits in and its temperature
     * regime.
     */
    record ArticleStorageView(UUID id, List<UUID> groupIds, List<String> groupNames,
                              String storageTemperatureRegime) {}

    record ArticleGroupView(UUID id, String name) {}

    /**
     * A settled merge of one article into another.
     */
    record SettledMergeView(UUID id, UUID targetArticleId, UUID mergedArticleId) {}

    /**
     * Body of reportLateMerge: the reporting service and a count per key in moved.
     */
    record LateMergeReport(String service, Map<String, Integer> moved) {}

    /**
     * Version position of the catalogue as the product service reports it.
     */
    record CatalogueVersionView(String logId, long tx, long seq, long maxSeq, String epoch) {}

    static final Request.Options ARTICLE_TIMEOUTS =
            new Request.Options(1, TimeUnit.SECONDS, 3, TimeUnit.SECONDS, true);

    static final Request.Options VERSION_TIMEOUTS =
            new Request.Options(1, TimeUnit.SECONDS, 2, TimeUnit.SECONDS, true);

    static final Request.Options LOOKUP_TIMEOUTS =
            new Request.Options(1, TimeUnit.SECONDS, 2, TimeUnit.SECONDS, true);

    @GetMapping("/api/products/merges/settled")
    java.util.List<SettledMergeView> settledMerges();

    @PostMapping("/api/products/merges/{id}/late")
    void reportLateMerge(@PathVariable("id") UUID id, @RequestBody LateMergeReport report);

    /**
     * Uses the client's default timeouts.
     */
    @GetMapping("/api/products/{id}")
    ProductView getById(@PathVariable("id") UUID id);

    /**
     * Same endpoint as the overload above, with this call's timeouts taken from options.
     */
    @GetMapping("/api/products/{id}")
    ProductView getById(@PathVariable("id") UUID id, Request.Options options);

    @GetMapping("/api/products/catalogue/version")
    CatalogueVersionView catalogueVersion(Request.Options options);

    @GetMapping("/api/products/active")
    List<ProductView> getAllActive();

    /**
     * One article's storage settings.
     */
    @GetMapping("/api/products/{id}")
    ArticleStorageView getStorage(@PathVariable("id") UUID id, Request.Options options);

    /**
     * Sends the ids list as the required query parameter "ids" and binds one ArticleStorageView
     * per entry returned.
     */
    @GetMapping("/api/products/storage")
    java.util.List<ArticleStorageView> getStorages(@RequestParam("ids") java.util.List<java.util.UUID> ids,
                                                   Request.Options options);

    /**
     * Lists article groups using the caller's timeouts.
     */
    @GetMapping("/api/article-groups")
    java.util.List<ArticleGroupView> getArticleGroups(Request.Options options);
}
