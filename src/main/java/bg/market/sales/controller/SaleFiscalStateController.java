/*
 * Lets cashiers and admins mark or unmark a sale as waiting for its fiscal transaction, and list
 * the sales still waiting on a register, both through SaleFiscalState. The flag has its own route,
 * apart from parking, and setting it returns the resulting state from the service.
 */
package bg.market.sales.controller;

import bg.market.sales.service.SaleFiscalState;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.UUID;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Fiscal-pending state of a sale.
 *
 * <p>Separate from {@code SaleController#parkSale} ({@code POST /{id}/park}).
 */
@RestController
@RequestMapping("/api/sales")
public class SaleFiscalStateController {

    private final SaleFiscalState fiscalState;

    public SaleFiscalStateController(SaleFiscalState fiscalState) {
        this.fiscalState = fiscalState;
    }

    public record FiscalStateRequest(@NotNull Boolean pending) {}

    @PutMapping("/{id}/fiscal-state")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public SaleFiscalState.State set(@PathVariable("id") UUID id,
                                     @Valid @RequestBody FiscalStateRequest request) {
        return fiscalState.set(id, request.pending());
    }

    /**
     * Sales still waiting for their fiscal transaction on the given register.
     */
    @GetMapping("/fiscal-pending")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public List<SaleFiscalState.Waiting> waiting(@RequestParam("registerId") UUID registerId) {
        // registerId is a required query parameter, so a request without it fails binding before
        // the service is called.
        return fiscalState.waiting(registerId);
    }
}
