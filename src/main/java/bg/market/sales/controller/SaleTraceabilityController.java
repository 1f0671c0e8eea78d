/*
 * Thin REST layer over SaleTraceabilityService. Each endpoint has its caller's role checked by
 * method security, binds its parameters and passes them on unchanged. Reporting endpoints are
 * limited to ADMIN and WAREHOUSE, while recording a fiscal receipt is also open to CASHIER. Date
 * bounds left out arrive as null, and the service decides what null means.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.SaleTraceDtos;
import bg.market.sales.service.SaleTraceabilityService;

import jakarta.validation.Valid;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Tracing sales: headers by id, an article's sold lines, invoiced sales, and the fiscal receipt
 * number printed for a completed sale.
 */
@RestController
@RequestMapping("/api/sales")
public class SaleTraceabilityController {

    private final SaleTraceabilityService traceability;

    public SaleTraceabilityController(SaleTraceabilityService traceability) {
        this.traceability = traceability;
    }

    @PostMapping("/reports/lookup")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public List<SaleTraceDtos.SaleHeader> lookup(@Valid @RequestBody SaleTraceDtos.LookupRequest request) {
        return traceability.lookup(request.ids());
    }

    /**
     * Paged, with page defaulting to 0 and size to 100. Both are forwarded as given; no range is
     * checked in this method, so a negative page or a very large size reaches the service as is.
     */
    @GetMapping("/reports/articles/{articleId}/lines")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public SaleTraceDtos.ArticleSaleLinePage articleLines(
            @PathVariable("articleId") UUID articleId,
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "page", defaultValue = "0") int page,
            @RequestParam(value = "size", defaultValue = "100") int size) {
        return traceability.articleLines(articleId, from, to, page, size);
    }

    /**
     * All three filters are optional, and each one left out reaches the service as null.
     */
    @GetMapping("/reports/invoiced")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public List<SaleTraceDtos.InvoicedSale> invoiced(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "articleId", required = false) UUID articleId) {
        return traceability.invoiced(from, to, articleId);
    }

    /**
     * The path names the sale and the body carries the receipt data. The body is validated before
     * the service records it and returns the updated header.
     */
    @PostMapping("/{id}/fiscal-receipt")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleTraceDtos.SaleHeader recordFiscalReceipt(
            @PathVariable("id") UUID id,
            @Valid @RequestBody SaleTraceDtos.FiscalReceiptRequest request) {
        return traceability.recordFiscalReceipt(id, request);
    }
}
