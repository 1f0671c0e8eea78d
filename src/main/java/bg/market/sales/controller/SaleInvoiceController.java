/*
 * Issues a sale's invoice and serves the invoice PDF. The POST endpoint hands the sale id, the
 * validated buyer, the caller's full name and an optional register id to SaleInvoiceService.issue
 * and answers 201 with the resulting SaleResponse. The GET endpoint takes the PDF bytes and
 * invoice number from SaleInvoiceService.pdf and builds the download name with
 * SaleInvoiceService.fileName. A NoSuchElementException from that lookup becomes a 404 with a
 * small JSON body built by error.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.SaleResponse;
import bg.market.sales.dto.SetSaleBuyerRequest;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.service.SaleInvoiceService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.Valid;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Issues the invoice for a sale and serves it as an inline PDF.
 */
@RestController
@RequestMapping("/api/sales")
public class SaleInvoiceController {

    /**
     * Shared static mapper used by error to serialise the error map; ObjectMapper can be reused
     * across requests once configured.
     */
    private static final ObjectMapper ERROR_JSON = new ObjectMapper();

    private final SaleInvoiceService saleInvoiceService;

    public SaleInvoiceController(SaleInvoiceService saleInvoiceService) {
        this.saleInvoiceService = saleInvoiceService;
    }

    /** A buyer turns the sale into an invoice. */
    @PostMapping("/{id}/invoice")
    @PreAuthorize("hasAnyRole('CASHIER', 'ADMIN')")
    public ResponseEntity<SaleResponse> issue(@PathVariable("id") UUID id,
            @Valid @RequestBody SetSaleBuyerRequest buyer,
            @RequestParam(value = "registerId", required = false) UUID registerId,
            @AuthenticationPrincipal AuthenticatedUser user) {
        // Answers 201 Created rather than 200; registerId is null when the query parameter is
        // absent and is passed on as is.
        return ResponseEntity.status(HttpStatus.CREATED)
                .body(saleInvoiceService.issue(id, buyer, user.fullName(), registerId));
    }

    @GetMapping("/{id}/invoice.pdf")
    public ResponseEntity<byte[]> pdf(@PathVariable("id") UUID id,
            @RequestParam(value = "number", required = false) String number) {
        try {
            // The optional number parameter goes to the service unchanged and may be null; the
            // file name below comes from the number the service returns, not from the request.
            SaleInvoiceService.InvoicePdf invoice = saleInvoiceService.pdf(id, number);
            // Inline disposition lets a browser display the PDF instead of saving it, and giving a
            // UTF-8 charset makes Spring encode the name as filename*, so non-ASCII invoice
            // numbers survive.
            return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_PDF)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                    ContentDisposition.inline().filename(
                            SaleInvoiceService.fileName(invoice.number()),
                            StandardCharsets.UTF_8).build().toString())
                .body(invoice.bytes());
        } catch (NoSuchElementException e) {
            // Only NoSuchElementException is mapped here; any other exception from the service
            // propagates, and a null message is written as a JSON null.
            return error(HttpStatus.NOT_FOUND, e.getMessage());
        }
    }

    /**
     * Returns the JSON as raw bytes so the error fits the byte[] body type that pdf declares.
     */
    private static ResponseEntity<byte[]> error(HttpStatus status, String message) {
        // LinkedHashMap keeps timestamp ahead of message in the written JSON.
        Map<String, Object> body = new LinkedHashMap<>();
        // Instant.toString gives an ISO-8601 UTC instant ending in Z.
        body.put("timestamp", Instant.now().toString());
        body.put("message", message);
        try {
            return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(ERROR_JSON.writeValueAsBytes(body));
        } catch (JsonProcessingException e) {
            // Wraps the checked Jackson exception so error needs no throws clause.
            throw new IllegalStateException("The error body could not be written", e);
        }
    }
}
