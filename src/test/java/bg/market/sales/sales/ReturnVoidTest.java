/*
 * Checks that a completed bill can be returned or voided, and that either one sends the sold
 * quantities back through `inventory.returnSale`. It also checks who may do which. A return is
 * booked on the shift of the register named in the body. A cashier may return small bills, while
 * larger returns and all voids need an admin.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Returning and voiding a closed bill; both give the stock back. */
class ReturnVoidTest extends SoldBills {

    @Test
    void returnGivesStockBackAndNeedsAnAdminAboveTheThreshold() throws Exception {
        JsonNode shift = openShift();
        UUID cheese = product("Сирене краве", "12.50");
        // Quantity 1.000 at 12.50 gives 12.50, which is under the threshold; 2 at 12.50 gives
        // 25.00, which is above it.
        JsonNode small = sell(shift, cheese, "1.000");
        JsonNode large = sell(shift, cheese, "2");
        Map<String, Object> body = Map.of("registerId", registerOf(shift), "reason", "Развалено");

        JsonNode returned = call(CASHIER, HttpMethod.POST, "/api/sales/" + small.get("id").asText() + "/return", body, 200);
        assertThat(returned.get("status").asText()).isEqualTo("RETURNED");
        assertThat(returned.get("returnShiftId").asText()).isEqualTo(shift.get("id").asText());
        // The quantity is checked with `compareTo`, so 1.000 and 1 match whatever their scale. The
        // request must also carry exactly one line, of this article and this sale.
        verify(inventory).returnSale(argThat(r -> r.saleId().toString().equals(small.get("id").asText())
                && r.lines().size() == 1 && r.lines().get(0).articleId().equals(cheese)
                && r.lines().get(0).quantity().compareTo(BigDecimal.ONE) == 0));
        // Returned once only.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + small.get("id").asText() + "/return", body, 400);

        // 25 € is above the 20 € threshold: a cashier is refused and no stock moves; an admin may.
        String largeId = large.get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + largeId + "/return", body, 400);
        // This check runs before the admin call, so it covers only the refused cashier attempt.
        verify(inventory, never()).returnSale(argThat(r -> r.saleId().toString().equals(largeId)));
        call(ADMIN, HttpMethod.POST, "/api/sales/" + largeId + "/return", body, 200);
        // A plain `verify` means exactly one call, so the admin return sent stock back once.
        verify(inventory).returnSale(argThat(r -> r.saleId().toString().equals(largeId)));
    }

    @Test
    void voidIsForAdminsAndGivesStockBack() throws Exception {
        JsonNode shift = openShift();
        UUID milk = product("Мляко 3%", "2.10");
        String id = sell(shift, milk, "3").get("id").asText();

        // The checks run in this order: a cashier gets 403, a reason of only a space counts as
        // blank and gets 400, and only then does the admin void succeed.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/void", Map.of("reason", "Грешен бон"), 403);
        call(ADMIN, HttpMethod.POST, "/api/sales/" + id + "/void", Map.of("reason", " "), 400);
        JsonNode voided = call(ADMIN, HttpMethod.POST, "/api/sales/" + id + "/void", Map.of("reason", "Грешен бон"), 200);
        assertThat(voided.get("status").asText()).isEqualTo("VOIDED");
        assertThat(voided.get("voidReason").asText()).isEqualTo("Грешен бон");
        // The void sends back the full sold quantity of 3.
        verify(inventory).returnSale(argThat(r -> r.saleId().toString().equals(id)
                && r.lines().get(0).quantity().compareTo(new BigDecimal("3")) == 0));
    }
}
