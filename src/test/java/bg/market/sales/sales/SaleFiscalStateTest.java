/*
 * Drives sales through the HTTP API as a cashier to check two fiscal rules: the UNP given out per
 * fiscal device, and a sale marked as waiting for its fiscal receipt. Both tests open a shift and
 * use startWithLine and complete to ring up a one-line cash bill. The UNP test then asks for the
 * number several times. The pending test follows the sale's money from the shift it was sold in to
 * the next shift opened on the same register.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The UNP of a sale, and a sale whose fiscal receipt waits until after its shift closed. */
class SaleFiscalStateTest extends IntegrationTest {

    @Test
    void unpCountsPerFiscalDevice() throws Exception {
        String register = openShift().get("registerId").asText();
        // A fresh serial on every run: "T" plus the first seven hex digits of a random UUID,
        // upper-cased, so no earlier sale has used this device and its counter starts at 0000001.
        String device = "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 7).toUpperCase();
        String open = startWithLine(register, "2.00");
        // Asking before the sale is completed is refused with 400, so a UNP is given only to a
        // completed sale; the sale is then completed and asked for again.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + open + "/unp", Map.of("fiscalDeviceSerial", device), 400);
        complete(open);

        JsonNode first = call(CASHIER, HttpMethod.POST, "/api/sales/" + open + "/unp",
                Map.of("fiscalDeviceSerial", device), 200);
        assertThat(first.get("unp").asText()).isEqualTo(device + "-0007-0000001");
        // A second request for the same sale answers the same UNP instead of taking the next
        // number.
        assertThat(call(CASHIER, HttpMethod.POST, "/api/sales/" + open + "/unp",
                Map.of("fiscalDeviceSerial", device), 200).get("unp").asText()).isEqualTo(device + "-0007-0000001");

        String next = startWithLine(register, "2.00");
        complete(next);
        // The next completed sale on the same device takes the next counter, 0000001 becoming
        // 0000002, while the rest of the UNP stays the same.
        assertThat(call(CASHIER, HttpMethod.POST, "/api/sales/" + next + "/unp",
                Map.of("fiscalDeviceSerial", device), 200).get("unp").asText()).isEqualTo(device + "-0007-0000002");
    }

    @Test
    void pendingSaleIsCollectedWhenTheNextShiftOpens() throws Exception {
        JsonNode shift = openShift();
        String shiftId = shift.get("id").asText();
        String register = shift.get("registerId").asText();
        String sale = startWithLine(register, "5.00");
        complete(sale);

        // Marking the sale pending answers its state, still tied to the shift it was sold in.
        JsonNode state = call(CASHIER, HttpMethod.PUT, "/api/sales/" + sale + "/fiscal-state", Map.of("pending", true), 200);
        assertThat(state.get("pending").asBoolean()).isTrue();
        assertThat(state.get("moneyShiftId").asText()).isEqualTo(shiftId);
        JsonNode waiting = call(CASHIER, HttpMethod.GET, "/api/sales/fiscal-pending?registerId=" + register, null, 200);
        assertThat(waiting).hasSize(1);
        assertThat(waiting.get(0).get("saleId").asText()).isEqualTo(sale);

        // The pending sale's money stays out of the drawer of its own shift.
        JsonNode closed = call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close",
                Map.of("countedCashAmount", "100.00"), 200);
        // The close counts the sale as non-fiscal, and a count of 100.00 gives no difference, so
        // the 5.00 in cash is not expected in this drawer.
        assertThat(closed.get("nonFiscalSalesCount").asInt()).isEqualTo(1);
        assertThat(closed.get("cashDifference").decimalValue()).isEqualByComparingTo("0");

        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/fiscal-receipt", Map.of("fiscalReceiptNumber", "0000417"), 200);
        // The receipt number is recorded first; opening the next shift on the register then
        // collects the sale, so the pending list empties and the new shift's report shows the 5.00
        // as cash sales.
        String next = call(CASHIER, HttpMethod.POST, "/api/shifts",
                Map.of("registerId", register, "startingCashAmount", "100.00"), 201).get("id").asText();

        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/fiscal-pending?registerId=" + register, null, 200)).isEmpty();
        assertThat(call(ADMIN, HttpMethod.GET, "/api/shifts/" + next + "/report", null, 200)
                .get("cashSalesTotal").decimalValue()).isEqualByComparingTo("5.00");
        state = call(CASHIER, HttpMethod.PUT, "/api/sales/" + sale + "/fiscal-state", Map.of("pending", false), 200);
        assertThat(state.get("pending").asBoolean()).isFalse();
        // Clearing the flag shows the money now belonging to the new shift.
        assertThat(state.get("moneyShiftId").asText()).isEqualTo(next);
    }

    private void complete(String sale) throws Exception {
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/complete", Map.of("paymentMethod", "CASH"), 200);
    }

    /**
     * Starts a bill on the register, adds one piece of an article made through product at the
     * given price, and answers the bill id.
     */
    private String startWithLine(String register, String price) throws Exception {
        String sale = call(CASHIER, HttpMethod.POST, "/api/sales/start", Map.of("registerId", register), 201)
                .get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/lines",
                Map.of("articleId", product("Стока", price).toString(), "quantity", "1"), 200);
        return sale;
    }
}
