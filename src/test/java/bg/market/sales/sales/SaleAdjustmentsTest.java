/*
 * Exercises changes to a pending bill before and at payment. These are manual discounts by percent
 * or amount, with a cashier limit and admin approval, a loyalty-card discount with a split
 * payment, cancelling a bill, and logging an abandoned payment dialog. Every test starts from
 * `openBill`, which opens a fresh shift and a bill with one line priced at the given amount, so
 * every total traces from that one price. Card lookups are stubbed on `partners`, and stock
 * release is verified on `inventory`.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import bg.market.sales.IntegrationTest;
import bg.market.sales.client.PartnerServiceClient;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Manual discounts, loyalty card, split payment, cancelling a bill and a cancelled payment dialog. */
class SaleAdjustmentsTest extends IntegrationTest {

    @Test
    void manualDiscountByPercentAndByAmountThenRemoved() throws Exception {
        String sale = openBill("20.00");

        JsonNode bill = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/discount",
                Map.of("percent", "10", "reason", "Редовен клиент"), 200);
        // 10 % of 20.00 is 2.00, leaving 18.00. `manualDiscountBy` is the caller's display name.
        assertThat(bill.get("manualDiscountApplied").decimalValue()).isEqualByComparingTo("2.00");
        assertThat(bill.get("totalAmount").decimalValue()).isEqualByComparingTo("18.00");
        assertThat(bill.get("manualDiscountBy").asText()).isEqualTo("Тест CASHIER");

        // A new discount replaces the old one. The percent is cleared and 1.50 off 20.00 leaves
        // 18.50, not 16.50.
        bill = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/discount",
                Map.of("amount", "1.50", "reason", "Смачкана опаковка"), 200);
        assertThat(bill.get("manualDiscountPercent").isNull()).isTrue();
        assertThat(bill.get("totalAmount").decimalValue()).isEqualByComparingTo("18.50");

        // Removing the discount clears its amount and reason and puts the total back to the line
        // price.
        bill = call(CASHIER, HttpMethod.DELETE, "/api/sales/" + sale + "/discount", null, 200);
        assertThat(bill.get("manualDiscountAmount").isNull()).isTrue();
        assertThat(bill.get("manualDiscountReason").isNull()).isTrue();
        assertThat(bill.get("totalAmount").decimalValue()).isEqualByComparingTo("20.00");
    }

    @Test
    void discountAboveTheCashierLimitNeedsAnAdmin() throws Exception {
        String sale = openBill("20.00");
        String url = "/api/sales/" + sale + "/discount";

        // 10.5 % is just over the cashier's 10 % limit.
        call(CASHIER, HttpMethod.POST, url, Map.of("percent", "10.5", "reason", "x"), 400);
        // 2.50 of 20.00 is 12.5 %, above the cashier's 10 %.
        assertThat(call(CASHIER, HttpMethod.POST, url, Map.of("amount", "2.50", "reason", "x"), 400)
                .get("message").asText()).contains("управител");
        // An amount above the 20.00 bill is refused. So is a body with both percent and amount,
        // and a body with no reason.
        call(CASHIER, HttpMethod.POST, url, Map.of("amount", "20.01", "reason", "x"), 400);
        call(CASHIER, HttpMethod.POST, url, Map.of("percent", "5", "amount", "1", "reason", "x"), 400);
        call(CASHIER, HttpMethod.POST, url, Map.of("percent", "5"), 400);

        // An admin may go past the limit: 25 % of 20.00 leaves 15.00. `requestedBy` is stored as
        // the author of the discount, and the admin caller as its approver.
        JsonNode bill = call(ADMIN, HttpMethod.POST, url,
                Map.of("percent", "25", "reason", "Брак", "requestedBy", "Мария"), 200);
        assertThat(bill.get("totalAmount").decimalValue()).isEqualByComparingTo("15.00");
        assertThat(bill.get("manualDiscountBy").asText()).isEqualTo("Мария");
        assertThat(bill.get("manualDiscountApprovedBy").asText()).isEqualTo("Тест ADMIN");
    }

    @Test
    void loyaltyCardAndSplitPayment() throws Exception {
        UUID cardId = UUID.randomUUID();
        // The card is looked up by its number. The 5 acts as a percent, since it yields a 1.00
        // discount on the 20.00 line.
        when(partners.getByCardNumber(eq("2000123"), any()))
                .thenReturn(new PartnerServiceClient.LoyaltyCardView(cardId, UUID.randomUUID(), new BigDecimal("5")));
        String sale = openBill("20.00");
        // A manual discount is taken on what the card discount leaves: 10 % of 19.00.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/discount", Map.of("percent", "10", "reason", "x"), 200);

        String url = "/api/sales/" + sale + "/complete";
        // The card is only applied at completion, and the stored 10 % is then recomputed on 19.00
        // to give 1.90. The total becomes 20.00 − 1.00 − 1.90 = 17.10, so payments of 10.00 + 5.00
        // = 15.00 fall short and are refused.
        call(CASHIER, HttpMethod.POST, url, Map.of("paymentMethod", "MIXED", "loyaltyCardNumber", "2000123",
                "payments", List.of(Map.of("method", "CASH", "amount", "10.00"),
                        Map.of("method", "CARD", "amount", "5.00"))), 400);
        // Payments of 10.00 + 7.10 cover the 17.10 total.
        JsonNode done = call(CASHIER, HttpMethod.POST, url, Map.of("paymentMethod", "MIXED", "loyaltyCardNumber", "2000123",
                "payments", List.of(Map.of("method", "CASH", "amount", "10.00"),
                        Map.of("method", "CARD", "amount", "7.10"))), 200);

        assertThat(done.get("loyaltyCardId").asText()).isEqualTo(cardId.toString());
        assertThat(done.get("lines").get(0).get("discountSource").asText()).isEqualTo("LOYALTY");
        assertThat(done.get("lines").get(0).get("discountAmount").decimalValue()).isEqualByComparingTo("1.00");
        assertThat(done.get("manualDiscountApplied").decimalValue()).isEqualByComparingTo("1.90");
        assertThat(done.get("totalAmount").decimalValue()).isEqualByComparingTo("17.10");
        assertThat(done.get("paymentMethod").asText()).isEqualTo("MIXED");
        assertThat(done.get("payments")).hasSize(2);
    }

    @Test
    void cancelOpenBillReleasesItsStock() throws Exception {
        String sale = openBill("4.00");
        JsonNode cancelled = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/cancel",
                Map.of("reason", "Клиентът се отказа"), 200);
        assertThat(cancelled.get("status").asText()).isEqualTo("CANCELLED");
        assertThat(cancelled.get("cancelReason").asText()).isEqualTo("Клиентът се отказа");
        // Cancelling releases the bill's reserved stock with the reason `CANCELLED`.
        verify(inventory).releaseSale(argThat(r -> r.saleId().toString().equals(sale) && "CANCELLED".equals(r.reason())));
        // A second cancel of the same bill is refused, with or without a body.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/cancel", null, 400);
    }

    @Test
    void cancelAboveTheThresholdNeedsAnAdmin() throws Exception {
        // A 35.00 bill is above the cancel threshold that the 4.00 bill above stays under. The
        // cashier's refusal message must contain "управител".
        String sale = openBill("35.00");
        assertThat(call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/cancel", null, 400).get("message").asText())
                .contains("управител");
        JsonNode cancelled = call(ADMIN, HttpMethod.POST, "/api/sales/" + sale + "/cancel",
                Map.of("requestedBy", "Мария"), 200);
        // `cancelledBy` records the `requestedBy` name, not the admin caller.
        assertThat(cancelled.get("cancelledBy").asText()).isEqualTo("Мария");
    }

    @Test
    void paymentCancellationIsOnlyAudited() throws Exception {
        String sale = openBill("23.50");
        JsonNode bill = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/payment-cancellation",
                Map.of("paymentMethod", "CASH", "tenderedAmount", "50.00"), 200);
        // Logging the abandoned payment leaves the bill `PENDING`.
        assertThat(bill.get("status").asText()).isEqualTo("PENDING");

        JsonNode events = call(ADMIN, HttpMethod.GET, "/api/audit-events?types=PAYMENT_CANCELLED", null, 200);
        JsonNode mine = null;
        // The event list can hold events of other bills, so it is filtered by sale id and the last
        // match is kept.
        for (JsonNode event : events) {
            if (sale.equals(event.get("saleId").asText())) {
                mine = event;
            }
        }
        assertThat(mine).isNotNull();
        // The change is 50.00 − 23.50 = 26.50, written with a decimal comma and a euro sign.
        assertThat(mine.get("details").asText()).contains("дадени 50,00 € (ресто 26,50 €)");
    }

    /** A PENDING bill on a new shift with one line of this amount; answers the sale id. */
    private String openBill(String amount) throws Exception {
        String register = openShift().get("registerId").asText();
        String sale = call(CASHIER, HttpMethod.POST, "/api/sales/start", Map.of("registerId", register), 201)
                .get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/lines",
                Map.of("articleId", product("Стока", amount).toString(), "quantity", "1"), 200);
        return sale;
    }
}
