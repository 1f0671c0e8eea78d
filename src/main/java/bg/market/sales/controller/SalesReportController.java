/*
 * Read-only report endpoints, all GET and all limited to ADMIN and WAREHOUSE. Each one forwards
 * its query parameters to one of six services and returns that service's DTO unchanged. Most take
 * optional from and to dates in ISO form (yyyy-MM-dd) plus an optional filter, passed as null when
 * absent. daily-bills, daily-demand and markdowns require both dates instead, so Spring rejects a
 * request missing either one before any service runs. The controller holds no state beyond the
 * injected services and does no date arithmetic itself.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.AccountingDtos;
import bg.market.sales.dto.CashReportDtos;
import bg.market.sales.dto.MarkdownSalesDtos;
import bg.market.sales.dto.OperatorTotalsDtos;
import bg.market.sales.dto.SalesDemandDtos;
import bg.market.sales.dto.SalesReportDtos;
import bg.market.sales.service.AccountingReportService;
import bg.market.sales.service.CashReportService;
import bg.market.sales.service.MarkdownSalesService;
import bg.market.sales.service.OperatorTotalsService;
import bg.market.sales.service.SalesDemandService;
import bg.market.sales.service.SalesReportService;

import java.time.LocalDate;
import java.util.UUID;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sales, accounting, demand, markdown, cash and operator reports for a date range. Dates left out
 * take each service's own defaults.
 */
@RestController
@RequestMapping("/api/sales/reports")
public class SalesReportController {

    private final SalesReportService salesReport;
    private final AccountingReportService accounting;
    private final SalesDemandService demand;
    private final MarkdownSalesService markdowns;
    private final CashReportService cashReport;
    private final OperatorTotalsService operatorTotals;

    /**
     * Constructor injection: all six services must be available for this controller bean to be
     * created.
     */
    public SalesReportController(SalesReportService salesReport, AccountingReportService accounting,
                                 SalesDemandService demand, MarkdownSalesService markdowns,
                                 CashReportService cashReport, OperatorTotalsService operatorTotals) {
        this.salesReport = salesReport;
        this.accounting = accounting;
        this.demand = demand;
        this.markdowns = markdowns;
        this.cashReport = cashReport;
        this.operatorTotals = operatorTotals;
    }

    /**
     * summary and by-article share the same three filters and the same service, and a missing
     * locationId passes through as null.
     */
    @GetMapping("/summary")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public SalesReportDtos.Summary summary(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return salesReport.summary(from, to, locationId);
    }

    @GetMapping("/by-article")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public SalesReportDtos.ArticleSales byArticle(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return salesReport.byArticle(from, to, locationId);
    }

    /**
     * The only endpoint with deviceSerial, an optional string forwarded as given, so this report
     * can also be narrowed by device serial. Arguments go in from, to, locationId, deviceSerial
     * order.
     */
    @GetMapping("/vat-by-rate")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public AccountingDtos.VatByRate vatByRate(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId,
            @RequestParam(value = "deviceSerial", required = false) String deviceSerial) {
        return accounting.vatByRate(from, to, locationId, deviceSerial);
    }

    /**
     * invoices, returns and shifts all go to the accounting service, with arguments in the same
     * from, to, locationId order.
     */
    @GetMapping("/invoices")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public AccountingDtos.Invoices invoices(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return accounting.invoices(from, to, locationId);
    }

    @GetMapping("/returns")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public AccountingDtos.Returns returns(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return accounting.returns(from, to, locationId);
    }

    @GetMapping("/shifts")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public AccountingDtos.Shifts shifts(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return accounting.shifts(from, to, locationId);
    }

    /**
     * Both dates are required here. The demand service takes locationId first and then from and
     * to, unlike the other services, so that order must be kept when this call is changed.
     */
    @GetMapping("/daily-bills")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public SalesDemandDtos.DailyBills dailyBills(
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return demand.dailyBills(locationId, from, to);
    }

    /**
     * Same required dates and the same locationId-first argument order as daily-bills.
     */
    @GetMapping("/daily-demand")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public SalesDemandDtos.DailyDemand dailyDemand(
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return demand.dailyDemand(locationId, from, to);
    }

    /**
     * Dates are required here too, but the markdown service takes from, to, locationId, like the
     * other services.
     */
    @GetMapping("/markdowns")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public MarkdownSalesDtos.Saved markdowns(
            @RequestParam("from") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam("to") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return markdowns.saved(from, to, locationId);
    }

    /**
     * Optional dates and location, forwarded in from, to, locationId order.
     */
    @GetMapping("/cash")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public CashReportDtos.CashReport cash(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "locationId", required = false) UUID locationId) {
        return cashReport.cash(from, to, locationId);
    }

    /**
     * Filtered by register rather than by location: registerId is optional and reaches the service
     * as null when absent.
     */
    @GetMapping("/operators")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public OperatorTotalsDtos.Report operators(
            @RequestParam(value = "from", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(value = "to", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(value = "registerId", required = false) UUID registerId) {
        // forPeriod receives its arguments in from, to, registerId order.
        return operatorTotals.forPeriod(from, to, registerId);
    }
}
