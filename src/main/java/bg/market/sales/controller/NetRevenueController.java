/*
 * Serves the net revenue report to ADMIN and WAREHOUSE users: it binds a date range and an
 * optional location from the query string and leaves the whole calculation to NetRevenueService.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.NetRevenueDtos;
import bg.market.sales.service.NetRevenueService;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Net revenue report for a date range, optionally for one location.
 */
@RestController
@RequestMapping("/api/sales/reports")
public class NetRevenueController {

    private final NetRevenueService netRevenue;

    public NetRevenueController(NetRevenueService netRevenue) {
        this.netRevenue = netRevenue;
    }

    @GetMapping("/net-revenue")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public NetRevenueDtos.NetRevenue netRevenue(
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        // from and to are required ISO dates in yyyy-MM-dd form; a missing locationId reaches the
        // service as null, and this method does not compare from with to.
        return netRevenue.netRevenue(from, to, locationId);
    }
}
