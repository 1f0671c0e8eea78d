/*
 * Declares a Spring Cloud OpenFeign client for the service registered as "inventory-service", with
 * nested records as the JSON request and response bodies for single-article deductions and
 * returns, whole-sale deduction, release and reversal, markdown sticker lookups and location
 * listing. Most records carry extra constructors that fill their trailing optional fields with
 * null (or false) so callers can leave them out. The one-argument releaseSale is a default method
 * that forwards to the Feign-mapped overload with RELEASE_TIMEOUTS, so a release through it waits
 * at most 2 s to connect and 3 s for the reply.
 */
package bg.market.sales.client;

import feign.Request;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "inventory-service")
public interface InventoryServiceClient {

    /**
     * Body of a single-article deduction; locationId and batchId may be null, which the shorter
     * constructors below rely on.
     */
    record StockDeductionRequest(UUID articleId, BigDecimal quantity, String reference,
                                  UUID locationId, UUID batchId) {
        /**
         * Leaves locationId and batchId null.
         */
        public StockDeductionRequest(UUID articleId, BigDecimal quantity, String reference) {
            this(articleId, quantity, reference, null, null);
        }

        /**
         * Leaves only batchId null.
         */
        public StockDeductionRequest(UUID articleId, BigDecimal quantity, String reference,
                                      UUID locationId) {
            this(articleId, quantity, reference, locationId, null);
        }
    }

    /**
     * Body of a single-article return, shaped like StockDeductionRequest and with the same null
     * defaults.
     */
    record SaleReturnRequest(UUID articleId, BigDecimal quantity, String reference,
                              UUID locationId, UUID batchId) {
        public SaleReturnRequest(UUID articleId, BigDecimal quantity, String reference) {
            this(articleId, quantity, reference, null, null);
        }

        public SaleReturnRequest(UUID articleId, BigDecimal quantity, String reference,
                                  UUID locationId) {
            this(articleId, quantity, reference, locationId, null);
        }
    }

    /**
     * Reply to deductStock: the cost taken from batches, plus any quantity that was backordered.
     */
    record DeductionView(BigDecimal costOfBatches, BigDecimal backordered) {
    }

    /** One line of a batched, cost-aware decrement: a sale line, its article, qty. */
    record SaleDeductionLine(UUID lineId, UUID articleId, BigDecimal quantity, UUID batchId) {
        /**
         * Leaves batchId null.
         */
        public SaleDeductionLine(UUID lineId, UUID articleId, BigDecimal quantity) {
            this(lineId, articleId, quantity, null);
        }
    }

    /**
     * Asks inventory to book a whole sale's stock decrement in one call.
     */
    record SaleDeductionRequest(UUID saleId, UUID locationId, List<SaleDeductionLine> lines,
                                 Long revision) {
        /**
         * Leaves revision null.
         */
        public SaleDeductionRequest(UUID saleId, UUID locationId, List<SaleDeductionLine> lines) {
            this(saleId, locationId, lines, null);
        }
    }

    /** Cost consumed for one sale line, plus any backordered remainder. */
    record LineCostView(UUID lineId, BigDecimal costOfBatches, BigDecimal backordered) {
    }

    /**
     * Reply shared by deductSale and releaseSale: replayed and superseded flags, per-line costs
     * and a stored revision that may be null.
     */
    record SaleDeductionView(UUID saleId, boolean replayed, List<LineCostView> lines,
                             boolean superseded, Long storedRevision) {
        /**
         * Defaults superseded to false and storedRevision to null.
         */
        public SaleDeductionView(UUID saleId, boolean replayed, List<LineCostView> lines) {
            this(saleId, replayed, lines, false, null);
        }

        /**
         * Leaves only storedRevision null.
         */
        public SaleDeductionView(UUID saleId, boolean replayed, List<LineCostView> lines,
                                  boolean superseded) {
            this(saleId, replayed, lines, superseded, null);
        }
    }

    /**
     * Asks inventory to release a sale's stock claim in one call.
     */
    record SaleReleaseRequest(UUID saleId, UUID locationId, Long revision, String reason) {
        /**
         * Leaves revision and reason null.
         */
        public SaleReleaseRequest(UUID saleId, UUID locationId) {
            this(saleId, locationId, null, null);
        }

        /**
         * Leaves only reason null.
         */
        public SaleReleaseRequest(UUID saleId, UUID locationId, Long revision) {
            this(saleId, locationId, revision, null);
        }

        public static final String PARKED = "PARKED";

        public static final String CANCELLED = "CANCELLED";
    }

    /**
     * Reverses a completed sale's stock in one call.
     */
    record SaleReturnSaleRequest(UUID saleId, UUID locationId, List<SaleReturnSaleRequest.Line> lines) {
        /**
         * One returned article; markdownBatchId is a field of the line, so each line can name its
         * own markdown batch.
         */
        public record Line(UUID articleId, BigDecimal quantity, UUID markdownBatchId) {
        }
    }

    /**
     * Reply to returnSale: the sale id and whether the call was replayed.
     */
    record SaleReturnSaleView(UUID saleId, boolean replayed) {
    }

    /**
     * Bounded timeouts for releasing a sale's stock claim.
     */
    static final Request.Options RELEASE_TIMEOUTS = new Request.Options(2, TimeUnit.SECONDS, 3, TimeUnit.SECONDS, true);

    /**
     * Posts one StockDeductionRequest and returns the batch cost and backordered quantity.
     */
    @PostMapping("/api/inventory/deductions")
    InventoryServiceClient.DeductionView deductStock(@RequestBody InventoryServiceClient.StockDeductionRequest request);

    /**
     * Books the whole settled sale's stock decrement in one call; inventory
     * reports the cost it consumed per line.
     */
    @PostMapping("/api/inventory/stock/deduct-sale")
    InventoryServiceClient.SaleDeductionView deductSale(@RequestBody InventoryServiceClient.SaleDeductionRequest request);

    /**
     * Forwards to the overload below with RELEASE_TIMEOUTS, which Feign takes as the options for
     * this one request.
     */
    default SaleDeductionView releaseSale(SaleReleaseRequest request) {
        return releaseSale(request, RELEASE_TIMEOUTS);
    }

    /**
     * The Request.Options argument is not sent in the body; Feign uses it as this call's connect
     * and read timeouts.
     */
    @PostMapping("/api/inventory/stock/release-sale")
    InventoryServiceClient.SaleDeductionView releaseSale(@RequestBody SaleReleaseRequest request, Request.Options timeouts);

    /**
     * Reverses a completed sale's stock for the lines in the request.
     */
    @PostMapping("/api/inventory/stock/return-sale")
    InventoryServiceClient.SaleReturnSaleView returnSale(@RequestBody SaleReturnSaleRequest request);

    /**
     * Has no response body.
     */
    @PostMapping("/api/inventory/returns")
    void recordSaleReturn(@RequestBody InventoryServiceClient.SaleReturnRequest request);

    /**
     * The saleId query parameter is optional, so the same endpoint serves lookups with and without
     * a sale.
     */
    @GetMapping("/api/inventory/markdowns/by-code/{code}")
    InventoryServiceClient.StickerView markdownByCode(@PathVariable("code") String code,
                                                      @RequestParam(value = "saleId", required = false) UUID saleId);

    @GetMapping("/api/inventory/markdowns/by-id/{id}")
    InventoryServiceClient.StickerView markdownById(@PathVariable("id") UUID id,
                                                    @RequestParam(value = "saleId", required = false) UUID saleId);

    /**
     * The all flag goes out as the required query parameter "all".
     */
    @GetMapping("/api/inventory/locations")
    List<InventoryServiceClient.LocationView> locations(@RequestParam("all") boolean all);

    record LocationView(UUID id, boolean isDefault, boolean active) {
    }

    record MarkdownView(UUID id, UUID batchId, UUID articleId, String articleName,
                         java.math.BigDecimal previousPrice, java.math.BigDecimal newPrice,
                         java.math.BigDecimal percent, java.time.LocalDate validUntil,
                         java.time.LocalDate expiryDate, String expiryDateType,
                         String status, UUID locationId, java.math.BigDecimal remainingQuantity) {

        /**
         * Leaves locationId and remainingQuantity null.
         */
        public MarkdownView(UUID id, UUID batchId, UUID articleId, String articleName,
                             java.math.BigDecimal previousPrice, java.math.BigDecimal newPrice,
                             java.math.BigDecimal percent, java.time.LocalDate validUntil,
                             java.time.LocalDate expiryDate, String expiryDateType, String status) {
            this(id, batchId, articleId, articleName, previousPrice, newPrice,
                    percent, validUntil, expiryDate, expiryDateType, status, null, null);
        }
    }

    /** Wire shape of the inventory sticker lookup. */
    record StickerView(String code, MarkdownView markdown, boolean usable, String refusal,
                        boolean pastBestBefore, String confirmText) {
    }
}
