/*
 * Exposes register shifts over /api/shifts, with each endpoint delegating to ShiftService or, for
 * the per-operator breakdown, to OperatorTotalsService. Opening, cash counts, cash movements and
 * closing record the caller's full name taken from the authenticated principal. The report,
 * cash-count and close responses all pass through BlindCash.forCaller with the caller and
 * BlindCash.either of the two optional blind-cash headers, so the same shaping applies to every
 * ShiftReportResponse this class returns. Cash movements name no shift in the path; the service
 * decides which shift, if any, takes them.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.CashCountRequest;
import bg.market.sales.dto.CashMovementRequest;
import bg.market.sales.dto.CloseShiftRequest;
import bg.market.sales.dto.OpenShiftRequest;
import bg.market.sales.dto.OperatorTotalsDtos;
import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.dto.ShiftResponse;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.BlindCash;
import bg.market.sales.service.OperatorTotalsService;
import bg.market.sales.service.ShiftService;

import jakarta.validation.Valid;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/shifts")
public class ShiftController {

    private final ShiftService shiftService;
    /**
     * Used only by the operators endpoint.
     */
    private final OperatorTotalsService operatorTotals;

    public ShiftController(ShiftService shiftService, OperatorTotalsService operatorTotals) {
        this.shiftService = shiftService;
        this.operatorTotals = operatorTotals;
    }

    /**
     * Answers 201 Created with the new shift.
     */
    @PostMapping
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<ShiftResponse> openShift(
            @Valid @RequestBody OpenShiftRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(shiftService.openShift(request, user.fullName()));
    }

    /** The register's open shift. */
    @GetMapping("/current")
    public ShiftResponse getCurrentOpenShift(@RequestParam("registerId") UUID registerId) {
        // registerId is a required query parameter, so a request without it is rejected by Spring
        // with 400 before this runs.
        return shiftService.getCurrentOpenShift(registerId);
    }

    @GetMapping("/{id}")
    public ShiftResponse getById(@PathVariable("id") UUID id) {
        return shiftService.getById(id);
    }

    @GetMapping("/{id}/report")
    public ShiftReportResponse getReport(@PathVariable("id") UUID id,
            @AuthenticationPrincipal AuthenticatedUser user,
            @RequestHeader(value = "X-Market-Blind-Cash", required = false) String blind,
            @RequestHeader(value = "X-CTRL36-Blind-Cash", required = false) String blindNew) {
        // Either header may be absent and arrive as null; both values go to BlindCash.either and
        // its result to forCaller together with the caller.
        return BlindCash.forCaller(shiftService.getReport(id), user, BlindCash.either(blind, blindNew));
    }

    /**
     * The per-operator breakdown of one shift.
     */
    @GetMapping("/{id}/operators")
    @PreAuthorize("hasAnyRole('ADMIN', 'WAREHOUSE')")
    public OperatorTotalsDtos.Report operators(@PathVariable("id") UUID id) {
        // Limited to ADMIN and WAREHOUSE, so a cashier cannot read the per-operator breakdown.
        return operatorTotals.forShift(id);
    }

    @PostMapping("/{id}/cash-counts")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<ShiftReportResponse> recordCashCount(
            @PathVariable("id") UUID id,
            @Valid @RequestBody CashCountRequest request,
            @AuthenticationPrincipal AuthenticatedUser user,
            @RequestHeader(value = "X-Market-Blind-Cash", required = false) String blind,
            @RequestHeader(value = "X-CTRL36-Blind-Cash", required = false) String blindNew) {
        // The count is recorded first, and only the report the service returns afterwards is
        // passed through BlindCash.
        return ResponseEntity.ok(BlindCash.forCaller(
                shiftService.recordCashCount(id, request, user.fullName()),
                user, BlindCash.either(blind, blindNew)));
    }

    /**
     * Records a drawer cash movement. The answer says whether a shift took it, and which one.
     */
    @PostMapping("/cash-movements")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN', 'WAREHOUSE')")
    public Map<String, Object> recordCashMovement(
            @Valid @RequestBody CashMovementRequest request,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // An empty Optional means no shift took the movement; the request is still answered
        // normally.
        Optional<UUID> shift = shiftService.recordCashMovement(request, user.fullName());
        Map<String, Object> answer = new LinkedHashMap<>();
        // Both keys are always present, so an unattached movement reads as attached false with
        // shiftId null rather than a missing field.
        answer.put("attached", shift.isPresent());
        answer.put("shiftId", shift.orElse(null));
        return answer;
    }

    @PostMapping("/{id}/close")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<ShiftReportResponse> closeShift(
            @PathVariable("id") UUID id,
            @Valid @RequestBody CloseShiftRequest request,
            @AuthenticationPrincipal AuthenticatedUser user,
            @RequestHeader(value = "X-Market-Blind-Cash", required = false) String blind,
            @RequestHeader(value = "X-CTRL36-Blind-Cash", required = false) String blindNew) {
        // Closing answers with the final report, shaped by the same BlindCash call as the report
        // and cash-count endpoints.
        return ResponseEntity.ok(BlindCash.forCaller(
                shiftService.closeShift(id, request, user.fullName()),
                user, BlindCash.either(blind, blindNew)));
    }
}
