/*
 * Drives a sale through its life at the till over REST: start, line edits, repricing, discounts,
 * parking and resuming, completion, cancellation, returns, voids and UNP assignment, with every
 * change delegated to SaleService. Most writes need CASHIER or ADMIN and pass the caller's full
 * name, or the whole principal where the service weighs the user's rights. Starting a sale first
 * checks the register through RegisterLocationGuard. Listing and search depend on the role: users
 * accepted by CashierBills.seesAll get shop-wide results from SaleService, while others are
 * narrowed to their own bills through CashierBills.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.AddSaleLineRequest;
import bg.market.sales.dto.ApplyDiscountRequest;
import bg.market.sales.dto.BasketResponse;
import bg.market.sales.dto.CancelPaymentRequest;
import bg.market.sales.dto.CancelSaleRequest;
import bg.market.sales.dto.CompleteSaleRequest;
import bg.market.sales.dto.ParkSaleRequest;
import bg.market.sales.dto.ReopenSaleRequest;
import bg.market.sales.dto.ReturnSaleRequest;
import bg.market.sales.dto.SaleResponse;
import bg.market.sales.dto.SaleUnpRequest;
import bg.market.sales.dto.SetSaleBuyerRequest;
import bg.market.sales.dto.StartSaleRequest;
import bg.market.sales.dto.UpdateSaleLineQuantityRequest;
import bg.market.sales.dto.VoidSaleRequest;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.CashierBills;
import bg.market.sales.service.RegisterLocationGuard;
import bg.market.sales.service.SaleService;

import jakarta.validation.Valid;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sales")
public class SaleController {

    private final SaleService saleService;
    private final RegisterLocationGuard locationGuard;
    private final CashierBills cashierBills;

    public SaleController(SaleService saleService, RegisterLocationGuard locationGuard, CashierBills cashierBills) {
        this.saleService = saleService;
        this.locationGuard = locationGuard;
        this.cashierBills = cashierBills;
    }

    @PostMapping("/start")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<SaleResponse> startSale(@Valid @RequestBody StartSaleRequest request,
                                                  @AuthenticationPrincipal AuthenticatedUser user) {
        // The guard runs before the service is called, so the register is checked before any sale
        // is started for it.
        locationGuard.check(request.registerId());
        // The principal is dereferenced directly here and in most handlers below, so these routes
        // expect an authenticated caller; operatorCode travels with the full name to the new sale.
        SaleResponse response = saleService.startSale(request, user.fullName(), user.operatorCode());
        return ResponseEntity.status(HttpStatus.CREATED).body(response);
    }

    @PostMapping("/{id}/lines")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse addLine(@PathVariable("id") UUID id,
                                @Valid @RequestBody AddSaleLineRequest request,
                                @AuthenticationPrincipal AuthenticatedUser user) {
        // The sale comes from the path and the line from the validated body; the whole updated
        // sale is returned, not just the new line.
        return saleService.addLine(id, request, user.fullName());
    }

    /** Per-line quantity change. */
    @PatchMapping("/{id}/lines/{lineId}")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse updateLineQuantity(@PathVariable("id") UUID id,
                                           @PathVariable("lineId") UUID lineId,
                                           @Valid @RequestBody UpdateSaleLineQuantityRequest request,
                                           @AuthenticationPrincipal AuthenticatedUser user) {
        return saleService.updateLineQuantity(id, lineId, request, user.fullName());
    }

    /** Reprices one article of the sale. */
    @PostMapping("/{id}/articles/{articleId}/reprice")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse repriceArticle(@PathVariable("id") UUID id,
                                       @PathVariable("articleId") UUID articleId) {
        // No actor is passed here, unlike the other line edits.
        return saleService.repriceArticle(id, articleId);
    }

    @DeleteMapping("/{id}/lines/{lineId}")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse removeLine(@PathVariable("id") UUID id,
                                   @PathVariable("lineId") UUID lineId,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        return saleService.removeLine(id, lineId, user.fullName());
    }

    @PostMapping("/{id}/complete")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse completeSale(@PathVariable("id") UUID id,
                                     @Valid @RequestBody CompleteSaleRequest request,
                                     @AuthenticationPrincipal AuthenticatedUser user) {
        return saleService.completeSale(id, request, user.fullName());
    }

    // Manual discount: the service receives the whole user to check its rights.
    @PostMapping("/{id}/discount")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse applyDiscount(@PathVariable("id") UUID id,
                                      @Valid @RequestBody ApplyDiscountRequest request,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        return saleService.applyManualDiscount(id, request, user);
    }

    @DeleteMapping("/{id}/discount")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse removeDiscount(@PathVariable("id") UUID id,
                                       @AuthenticationPrincipal AuthenticatedUser user) {
        // Removing the discount passes only the full name, while applying it passes the whole
        // user.
        return saleService.removeManualDiscount(id, user.fullName());
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse cancelSale(@PathVariable("id") UUID id,
                                   @RequestBody(required = false) CancelSaleRequest request,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is optional.
        return saleService.cancelSale(id, request, user);
    }

    /** Admin-only: parked sales idle longer than {@code olderThanHours}. */
    @GetMapping("/parked/stale")
    @PreAuthorize("hasRole('ADMIN')")
    public List<SaleResponse> findStaleParked(@RequestParam(value = "olderThanHours", defaultValue = "2") int olderThanHours) {
        // olderThanHours defaults to 2 and is passed on without a range check.
        return saleService.findStaleParked(olderThanHours);
    }

    /** Records that the payment was cancelled. */
    @PostMapping("/{id}/payment-cancellation")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse cancelPayment(@PathVariable("id") UUID id,
                                      @Valid @RequestBody CancelPaymentRequest request,
                                      @AuthenticationPrincipal AuthenticatedUser user) {
        // The sale is named by the path id, while the cancellation details come from the validated
        // body.
        return saleService.recordPaymentCancelled(id, request, user.fullName());
    }

    /** Reopens a sale closed without a receipt, optionally parking it. */
    @PostMapping("/{id}/reopen")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse reopenWithoutReceipt(@PathVariable("id") UUID id,
                                             @Valid @RequestBody ReopenSaleRequest request,
                                             @AuthenticationPrincipal AuthenticatedUser user) {
        // Boolean.TRUE.equals maps a missing or false park to false, so only an explicit true
        // parks the reopened sale; registerId from the body is passed on as given.
        return saleService.reopenWithoutReceipt(id, request.reason(),
                Boolean.TRUE.equals(request.park()), request.registerId(), user.fullName());
    }

    /** Gives the sale its UNP, passing the active fiscal device and operator. */
    @PostMapping("/{id}/unp")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse giveUnp(@PathVariable("id") UUID id,
                                @Valid @RequestBody SaleUnpRequest request) {
        // No principal is used: the fiscal device serial, operator code, lastElsewhere and
        // deviceFloor all come from the client's body and are handed on unchanged.
        return saleService.giveUnp(id, request.fiscalDeviceSerial(),
                request.fiscalOperatorCode(), request.lastElsewhere(), request.deviceFloor());
    }

    @PostMapping("/{id}/park")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse parkSale(@PathVariable("id") UUID id,
                                 @RequestBody(required = false) @Valid ParkSaleRequest request,
                                 @AuthenticationPrincipal AuthenticatedUser user) {
        // The body is optional, so the request may reach the service as null; @Valid checks it
        // only when it is present.
        return saleService.parkSale(id, request, user.fullName());
    }

    @PostMapping("/{id}/resume")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse resumeSale(@PathVariable("id") UUID id,
                                   @AuthenticationPrincipal AuthenticatedUser user) {
        return saleService.resumeSale(id, user.fullName());
    }

    @PutMapping("/{id}/buyer")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse setBuyer(@PathVariable("id") UUID id,
                                 @Valid @RequestBody SetSaleBuyerRequest request) {
        // Setting and clearing the buyer pass no actor name, unlike the other sale edits.
        return saleService.setBuyer(id, request);
    }

    @DeleteMapping("/{id}/buyer")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleResponse clearBuyer(@PathVariable("id") UUID id) {
        return saleService.clearBuyer(id);
    }

    @GetMapping("/parked")
    public List<SaleResponse> listParked(@RequestParam("shiftId") UUID shiftId) {
        // shiftId is a required query parameter; this route has no role annotation of its own.
        return saleService.listParked(shiftId);
    }

    @GetMapping("/pending/stale")
    public List<SaleResponse> findStalePending(@RequestParam(value = "olderThanMinutes", defaultValue = "20") int olderThanMinutes) {
        // olderThanMinutes defaults to 20; unlike findStaleParked, which needs ADMIN, this route
        // has no role annotation.
        return saleService.findStalePending(olderThanMinutes);
    }

    @PostMapping("/{id}/return")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<SaleResponse> returnSale(@PathVariable("id") UUID id,
                                                   @Valid @RequestBody ReturnSaleRequest request,
                                                   @AuthenticationPrincipal AuthenticatedUser user) {
        SaleResponse response = saleService.returnSale(id, request, user);
        // Answers 200 with the updated sale; the whole principal is passed, as for discounts and
        // cancellation.
        return ResponseEntity.ok(response);
    }

    // ADMIN-only.
    @PostMapping("/{id}/void")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<SaleResponse> voidSale(@PathVariable("id") UUID id,
                                                 @Valid @RequestBody VoidSaleRequest request,
                                                 @AuthenticationPrincipal AuthenticatedUser user) {
        // Only the full name goes to the service, although the route itself is restricted to
        // ADMIN.
        SaleResponse response = saleService.voidSale(id, request, user.fullName());
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{id}")
    public SaleResponse getById(@PathVariable("id") UUID id) {
        return saleService.getById(id);
    }

    // ===== Basket feed =====

    /**
     * Basket metadata after the given cursor, at most {@code limit} entries.
     * ADMIN + WAREHOUSE.
     */
    @GetMapping("/baskets")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public List<BasketResponse> baskets(
            @RequestParam(value = "after", required = false) Instant after,
            @RequestParam(value = "limit", defaultValue = "500") int limit) {
        // after is optional, so the first page is requested with a null cursor; limit defaults to
        // 500 and is not capped here.
        return saleService.baskets(after, limit);
    }

    /**
     * Find receipts by query (q), by day (day), or both.
     *
     * Role-aware like {@link #listAll}: users who see all sales, or anyone
     * giving a query, get the shop-wide search; otherwise the search narrows
     * to the cashier's own bills for the day.
     */
    @GetMapping("/search")
    public List<SaleResponse> search(
            @RequestParam(value = "q", required = false) String q,
            @RequestParam(value = "day", required = false)
                @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
                LocalDate day,
            @RequestParam(value = "limit", defaultValue = "200") int limit,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // The implicit list (no query) stays narrowed for cashiers; an
        // explicit search or a user who sees all gets the shop-wide hit.
        boolean explicitSearch = (q != null && !q.isBlank()) || CashierBills.seesAll(user);
        // Example: a cashier with no q, or with q of only spaces, gets cashierBills.day(day,
        // limit), where day may be null; the same cashier with q "1234" gets the shop-wide
        // searchReceipts.
        if (!explicitSearch) return cashierBills.day(day, limit);
        // q may still be null or blank here when the caller is accepted by seesAll.
        return saleService.searchReceipts(q, day, limit);
    }

    /**
     * The 500 passed to today caps the narrowed list; callers accepted by seesAll get listAll,
     * with no limit set in this method.
     */
    @GetMapping
    public List<SaleResponse> listAll(@AuthenticationPrincipal AuthenticatedUser user) {
        // Users who see all get every sale; others only today's own bills.
        return CashierBills.seesAll(user) ? saleService.listAll() : cashierBills.today(500);
    }
}
