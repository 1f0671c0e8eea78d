/*
 * Runs shifts through the API as different roles and checks the cash arithmetic of a shift. This
 * covers the expected drawer amount built from starting cash, cash sales and movements, the
 * differences of interim counts and of the close, and what the blind report hides. movement posts
 * a pay-in or pay-out and report reads a shift's report with an optional blind header. The last
 * test watches captured console output for the line written once a shift is closed.
 */
package bg.market.sales.shifts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.HttpMethod;

/**
 * Cash during a shift: interim counts, pay-ins and pay-outs, the shift report that reflects them,
 * the per-operator totals and the close.
 */
@ExtendWith(OutputCaptureExtension.class)
class ShiftCashTest extends IntegrationTest {

    /**
     * Copies Map.of into a HashMap so registerId can be left out when null, since Map.of accepts
     * no null values; the shift is then found from the register.
     */
    private JsonNode movement(String role, Object registerId, String kind, String amount, UUID sourceId,
                              int expectedStatus) throws Exception {
        Map<String, Object> body = new java.util.HashMap<>(Map.of("kind", kind, "amount", amount,
                "sourceId", sourceId.toString(), "reason", "каса"));
        if (registerId != null) {
            body.put("registerId", registerId.toString());
        }
        return call(role, HttpMethod.POST, "/api/shifts/cash-movements", body, expectedStatus);
    }

    /**
     * Built with MockMvc directly so the X-Market-Blind-Cash header is sent only when blind is
     * given; it expects 200 and parses the body.
     */
    private JsonNode report(String role, String shiftId, String blind) throws Exception {
        var req = get("/api/shifts/" + shiftId + "/report").header("Authorization", TestTokens.bearer(role));
        if (blind != null) {
            req.header("X-Market-Blind-Cash", blind);
        }
        return json.readTree(mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse()
                .getContentAsString());
    }

    @Test
    void movementsAndCountsMakeTheExpectedCashAndItsDifference() throws Exception {
        JsonNode shift = openShift();
        String shiftId = shift.get("id").asText();
        String registerId = shift.get("registerId").asText();

        UUID in = UUID.randomUUID();
        UUID out = UUID.randomUUID();
        // A warehouse user may post a movement, and the kind " in " is accepted with spaces and in
        // lower case; the answer names the register's open shift.
        assertThat(movement(WAREHOUSE, registerId, " in ", "50.00", in, 200).get("shiftId").asText())
                .isEqualTo(shiftId);
        assertThat(movement(CASHIER, registerId, "OUT", "30.00", out, 200).get("attached").asBoolean()).isTrue();
        // The same source again is not counted twice.
        assertThat(movement(CASHIER, registerId, "OUT", "30.00", out, 200).get("shiftId").asText())
                .isEqualTo(shiftId);

        // Counted 115 against an expected 120 gives -5; 120 is 100 plus 50 in less 30 out, with
        // the repeated pay-out counted once. The note comes back stripped.
        JsonNode counted = call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/cash-counts",
                Map.of("countedCashAmount", "115.00", "note", " по средата "), 200);
        JsonNode count = counted.get("cashCounts").get(0);
        assertThat(count.get("expectedCashAmount").decimalValue()).isEqualByComparingTo("120");
        assertThat(count.get("difference").decimalValue()).isEqualByComparingTo("-5");
        assertThat(count.get("note").asText()).isEqualTo("по средата");

        // An admin sees the full report even when asking for the blind view.
        JsonNode full = report(ADMIN, shiftId, "1");
        assertThat(full.get("cashDepositsTotal").decimalValue()).isEqualByComparingTo("50");
        assertThat(full.get("cashWithdrawalsTotal").decimalValue()).isEqualByComparingTo("30");
        assertThat(full.get("expectedCashAmount").decimalValue()).isEqualByComparingTo("120");
        assertThat(full.get("cashCounts")).hasSize(1);

        // A cashier asking for the blind view does not see what the drawer should hold.
        JsonNode blind = report(CASHIER, shiftId, "1");
        // Only the cashier's blind view hides the expected amount and each count's difference; the
        // counted amount stays, and without the header the cashier sees 120.
        assertThat(blind.get("expectedCashAmount").isNull()).isTrue();
        assertThat(blind.get("cashCounts").get(0).get("difference").isNull()).isTrue();
        assertThat(blind.get("cashCounts").get(0).get("countedCashAmount").decimalValue())
                .isEqualByComparingTo("115");
        assertThat(report(CASHIER, shiftId, null).get("expectedCashAmount").decimalValue())
                .isEqualByComparingTo("120");

        // Closing with 118 against an expected 120 gives -2.
        JsonNode closed = call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close",
                Map.of("countedCashAmount", "118.00"), 200);
        assertThat(closed.get("status").asText()).isEqualTo("CLOSED");
        assertThat(closed.get("cashDifference").decimalValue()).isEqualByComparingTo("-2");
        // A closed shift takes no count and no further movement of its register.
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/cash-counts",
                Map.of("countedCashAmount", "1.00"), 400);
        // After the close a movement is still accepted with 200 but attached to no shift, while an
        // unknown kind is refused with 400.
        assertThat(movement(CASHIER, registerId, "IN", "5.00", UUID.randomUUID(), 200).get("attached").asBoolean())
                .isFalse();
        movement(CASHIER, registerId, "SIDEWAYS", "5.00", UUID.randomUUID(), 400);
    }

    @Test
    void operatorTotalsOfAShift() throws Exception {
        JsonNode shift = openShift();
        String shiftId = shift.get("id").asText();
        // Two at 2.40 make a 4.80 cash bill by the cashier.
        UUID article = product("Хляб", "2.40");
        JsonNode sale = call(CASHIER, HttpMethod.POST, "/api/sales/start",
                Map.of("registerId", shift.get("registerId").asText()), 201);
        String saleId = sale.get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + saleId + "/lines",
                Map.of("articleId", article.toString(), "quantity", "2"), 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + saleId + "/complete", Map.of("paymentMethod", "CASH"), 200);

        JsonNode totals = call(WAREHOUSE, HttpMethod.GET, "/api/shifts/" + shiftId + "/operators", null, 200);
        // A warehouse user may read the operator totals, while a cashier gets 403; the only
        // operator is the cashier, with one bill and 4.80 in cash.
        assertThat(totals.get("openShifts").asInt()).isEqualTo(1);
        assertThat(totals.get("operators")).hasSize(1);
        JsonNode cashier = totals.get("operators").get(0);
        assertThat(cashier.get("operator").asText()).isEqualTo("Тест CASHIER");
        assertThat(cashier.get("bills").asInt()).isEqualTo(1);
        assertThat(cashier.get("cashSales").decimalValue()).isEqualByComparingTo("4.80");
        // The expected cash rises by the sale: 100.00 plus 4.80 gives 104.80.
        assertThat(report(ADMIN, shiftId, null).get("expectedCashAmount").decimalValue())
                .isEqualByComparingTo("104.80");
        call(CASHIER, HttpMethod.GET, "/api/shifts/" + shiftId + "/operators", null, 403);
    }

    @Test
    void closingAShiftReachesTheFoodSafetyArchiveScheduler(CapturedOutput output) throws Exception {
        openShift(); // another shift stays open, so the scheduler only notes the close
        JsonNode shift = openShift();
        String shiftId = shift.get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close", Map.of("countedCashAmount", "100.00"), 200);
        // The scheduler's line may appear after the close has answered, so the output is polled
        // every 100 ms for up to 10 seconds. The full message, which also says that other shifts
        // are still open, is then asserted.
        Instant until = Instant.now().plus(Duration.ofSeconds(10));
        while (!output.getAll().contains("Смяна " + shiftId + " е затворена") && Instant.now().isBefore(until)) {
            Thread.sleep(100);
        }
        assertThat(output.getAll()).contains("Смяна " + shiftId + " е затворена, но има още отворени смени");
    }
}
