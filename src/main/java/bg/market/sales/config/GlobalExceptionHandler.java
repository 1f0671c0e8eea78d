/*
 * Turns exceptions that escape controllers into HTTP responses whose JSON body starts from body(),
 * an ordered map of timestamp then message. Some handlers add keys, such as alreadyCompleted,
 * status or invoiceNumber. Others replace the exception text with a fixed message or append the
 * root-cause message. When a thrown exception matches several handlers, Spring uses the one
 * declared for the closest type, not the first in the file. So the specific handlers here win for
 * their own types over the broad IllegalArgumentException/IllegalStateException handler.
 */
package bg.market.sales.config;

import bg.market.sales.cluster.RemovedFromGroup;
import bg.market.sales.service.CashierBills;
import bg.market.sales.service.InvoiceException;
import bg.market.sales.service.SaleAlreadyCompletedException;
import bg.market.sales.service.TillLayoutService;

import feign.FeignException;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Maps service-layer exceptions to clean HTTP responses with a JSON error body.
 *   - IllegalArgumentException  -> 400 (caller validation / business-rule violation)
 *   - NoSuchElementException    -> 404
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(NoSuchElementException.class)
    public ResponseEntity<Object> handleNotFound(NoSuchElementException ex) {
        // The exception message is used as is; a null message puts a null value under "message".
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(body(ex.getMessage()));
    }

    /**
     * Already-completed sale: 400 with {@code alreadyCompleted: true} plus the exception's {@code status} name
     * (key omitted when null).
     */
    @ExceptionHandler(SaleAlreadyCompletedException.class)
    public ResponseEntity<Object> handleAlreadyCompleted(SaleAlreadyCompletedException ex) {
        // body() returns a fresh mutable map, so extra keys can follow; the JSON order is
        // timestamp, message, alreadyCompleted, then status if present.
        Map<String, Object> body = body(ex.getMessage());
        body.put("alreadyCompleted", true);
        if (ex.status() != null) {
            body.put("status", ex.status().name());
        }
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body);
    }

    // Invoice failures — each gets its own status.

    /** Already invoiced: 409 with the issued invoice number. */
    @ExceptionHandler(InvoiceException.AlreadyIssued.class)
    public ResponseEntity<Object> handleInvoiceAlreadyIssued(InvoiceException.AlreadyIssued ex) {
        Map<String, Object> body = body(ex.getMessage());
        // Added after timestamp and message so the caller can show which invoice already exists.
        body.put("invoiceNumber", ex.invoiceNumber());
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body);
    }

    /** Receipt not invoiceable, or the invoice data is incomplete → 422. */
    @ExceptionHandler({InvoiceException.NotInvoiceable.class,
                       InvoiceException.Incomplete.class})
    public ResponseEntity<Object> handleNotInvoiceable(RuntimeException ex) {
        // The parameter is typed RuntimeException so that one method can take both invoice
        // exception types; both get 422 with their message.
        return ResponseEntity.status(HttpStatus.UNPROCESSABLE_ENTITY).body(body(ex.getMessage()));
    }

    /** Unknown seller → 503. */
    @ExceptionHandler(InvoiceException.SellerUnknown.class)
    public ResponseEntity<Object> handleSellerUnknown(RuntimeException ex) {
        // An unknown seller is reported as 503 rather than 400, with the exception message as the
        // body text.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(body(ex.getMessage()));
    }

    /**
     * Remaining caller-validation failures → 400.
     */
    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class})
    public ResponseEntity<Object> handleBadRequest(RuntimeException ex) {
        // Covers every IllegalArgumentException and IllegalStateException that has no more
        // specific handler here, answering 400 with the exception message.
        return ResponseEntity.status(HttpStatus.BAD_REQUEST).body(body(ex.getMessage()));
    }

    /**
     * Refused because of removal from the group → 409.
     */
    @ExceptionHandler(RemovedFromGroup.Refused.class)
    public ResponseEntity<Object> handleRemovedFromGroup(RuntimeException ex) {
        // Removal from the group answers 409 with the exception message.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /**
     * Cashier bill refused → 403.
     */
    @ExceptionHandler(CashierBills.Refused.class)
    public ResponseEntity<Object> handleCashierBills(RuntimeException ex) {
        // A refused cashier bill answers 403 with the exception message.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(body(ex.getMessage()));
    }

    /** Conflict on the till-screen layout (409). */
    @ExceptionHandler(TillLayoutService.ConflictException.class)
    public ResponseEntity<Object> handleLayoutConflict(RuntimeException ex) {
        // Shares 409 with the group-removal handler; the body text tells the two apart.
        return ResponseEntity.status(HttpStatus.CONFLICT).body(body(ex.getMessage()));
    }

    /** Layout payload too large (413). */
    @ExceptionHandler(TillLayoutService.TooLargeException.class)
    public ResponseEntity<Object> handleLayoutTooLarge(RuntimeException ex) {
        // Answers 413, the same status the relay tunnel uses for oversized bodies.
        return ResponseEntity.status(HttpStatus.PAYLOAD_TOO_LARGE).body(body(ex.getMessage()));
    }

    // Explicit 403 for access denied.
    @ExceptionHandler(AccessDeniedException.class)
    public ResponseEntity<Object> handleAccessDenied(AccessDeniedException ex) {
        // The exception message is not used: every denied action gets the same fixed text.
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(body("Нямаш права за това действие."));
    }

    // Bean Validation (@Valid @RequestBody) failure → 400 listing the failed fields.
    @ExceptionHandler(MethodArgumentNotValidException.class)
    public ResponseEntity<Object> handleValidation(MethodArgumentNotValidException ex) {
        // Only field errors are listed, joined as "field: message" with "; ", for example "qty:
        // must be positive; price: must not be null"; object-level errors are not included, and
        // with no field errors the detail is empty.
        String details = ex.getBindingResult().getFieldErrors().stream()
                .map(fe -> fe.getField() + ": " + fe.getDefaultMessage())
                .collect(Collectors.joining("; "));
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Невалидни данни в заявката: " + details));
    }

    // Unreadable request body → 400 with the root cause.
    @ExceptionHandler(HttpMessageNotReadableException.class)
    public ResponseEntity<Object> handleMalformedJson(HttpMessageNotReadableException ex) {
        // The root cause is usually the parser's own error, which points at the bad value; a null
        // root message is appended as "null".
        return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                .body(body("Невалиден формат на данните в тялото на заявката - провери UUID/дати. Детайл: "
                        + rootCauseMessage(ex)));
    }

    // Database constraint violation → 409 with the root cause, which names the violated constraint.
    @ExceptionHandler(DataIntegrityViolationException.class)
    public ResponseEntity<Object> handleDataIntegrityViolation(DataIntegrityViolationException ex) {
        // Uses the root cause because the outer Spring exception wraps the database driver's
        // error, which names the constraint.
        return ResponseEntity.status(HttpStatus.CONFLICT)
                .body(body("Записът нарушава ограничение в базата данни. Детайл: "
                        + rootCauseMessage(ex)));
    }

    // A downstream service answered 503 → 503 with Retry-After: 2.
    @ExceptionHandler(FeignException.ServiceUnavailable.class)
    public ResponseEntity<Object> handleServiceStarting(FeignException.ServiceUnavailable ex) {
        // Any 503 from a Feign call maps here; the downstream body is dropped and replaced by a
        // fixed message with Retry-After of 2 seconds.
        return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                .header(HttpHeaders.RETRY_AFTER, "2")
                .body(body("Касата довършва подготовката на данните след стартиране. "
                        + "Опитайте отново след няколко секунди."));
    }

    /** Walks to the deepest cause's message. */
    private String rootCauseMessage(Throwable ex) {
        // Follows getCause until it returns null; a throwable with no cause returns its own
        // message.
        Throwable cause = ex;
        while (cause.getCause() != null) cause = cause.getCause();
        return cause.getMessage();
    }

    private Map<String, Object> body(String message) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Instant.toString gives an ISO-8601 UTC time, taken when the error is handled.
        map.put("timestamp", Instant.now().toString());
        map.put("message", message);
        return map;
    }
}
