/*
 * A single endpoint records a fiscal Z report for a shift, open to the CASHIER and ADMIN roles,
 * and delegates all the work to AccountingReportService.recordFiscalZ. It passes a fixed false for
 * the overwrite flag together with the authenticated user's full name. Who may record the report,
 * and whether an existing one is replaced, are therefore decided in the service, and the outcome
 * it returns goes back to the client unchanged.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.AccountingDtos;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.AccountingReportService;

import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Records the fiscal device's Z report against a closed shift. Only the cashier who closed the
 * shift may record it; the service decides, from the caller's full name.
 */
@RestController
@RequestMapping("/api/shifts")
public class ShiftFiscalZController {

    private final AccountingReportService accounting;

    public ShiftFiscalZController(AccountingReportService accounting) {
        this.accounting = accounting;
    }

    @PostMapping("/{id}/fiscal-z")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public AccountingReportService.FiscalZOutcome recordFiscalZ(
            @PathVariable("id") UUID id,
            @RequestBody AccountingDtos.FiscalZRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // No overwrite from this endpoint: the closing cashier check always applies.
        return accounting.recordFiscalZ(id, request, false, user.fullName());
    }
}
