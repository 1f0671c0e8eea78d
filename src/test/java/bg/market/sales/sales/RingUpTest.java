/*
 * Walks the cashier's day through the HTTP API. A shift is opened on a register, a bill is
 * started, lines are added, changed and deleted, the bill is completed with a payment, and the
 * shift is closed with a counted cash amount. The shift from `openShift` carries the `registerId`
 * that every later sale call uses. A shift closes only once no bill on it is still open. The
 * private `sell` helper rings a one-line cash sale and returns its receipt number in the form
 * till-sequence.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** A cashier opens a shift, rings up sales and closes the shift with a cash count. */
class RingUpTest extends IntegrationTest {

    @Test
    void openShiftAndReadIt() throws Exception {
        JsonNode shift = openShift();
        assertThat(shift.get("status").asText()).isEqualTo("OPEN");

        JsonNode current = call(CASHIER, HttpMethod.GET,
                "/api/shifts/current?registerId=" + shift.get("registerId").asText(), null, 200);
        assertThat(current.get("id").asText()).isEqualTo(shift.get("id").asText());
        // `isEqualByComparingTo` ignores scale. The starting cash of 100.00 is also what the close
        // test below builds its expected cash on.
        assertThat(current.get("startingCashAmount").decimalValue()).isEqualByComparingTo("100.00");
        // A second open shift on the same register is refused.
        call(CASHIER, HttpMethod.POST, "/api/shifts",
                Map.of("registerId", shift.get("registerId").asText(), "startingCashAmount", "0"), 400);
    }

    @Test
    void ringUpSaleCountsOnlyActiveLinesAndCompletesOnce() throws Exception {
        JsonNode shift = openShift();
        String register = shift.get("registerId").asText();
        String bread = product("Хляб", "1.80").toString();
        String milk = product("Мляко", "2.45").toString();

        String sale = call(CASHIER, HttpMethod.POST, "/api/sales/start", Map.of("registerId", register), 201)
                .get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/lines", Map.of("articleId", bread, "quantity", "1"), 200);
        JsonNode bill = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/lines",
                Map.of("articleId", milk, "quantity", "1"), 200);
        // Lines are found by article id, not by position, so the test does not depend on line
        // order.
        String breadLine = lineOf(bill, bread).get("id").asText();
        String milkLine = lineOf(bill, milk).get("id").asText();

        bill = call(CASHIER, HttpMethod.PATCH, "/api/sales/" + sale + "/lines/" + milkLine, Map.of("quantity", "3"), 200);
        // The milk line at 3 × 2.45 gives 7.35.
        assertThat(lineOf(bill, milk).get("lineTotal").decimalValue()).isEqualByComparingTo("7.35");
        bill = call(CASHIER, HttpMethod.DELETE, "/api/sales/" + sale + "/lines/" + breadLine, null, 200);
        // The total is 7.35 and not 7.35 + 1.80 = 9.15, so the deleted bread line no longer
        // counts.
        assertThat(bill.get("totalAmount").decimalValue()).isEqualByComparingTo("7.35");

        JsonNode done = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/complete",
                Map.of("paymentMethod", "CASH"), 200);
        assertThat(done.get("status").asText()).isEqualTo("COMPLETED");
        assertThat(done.get("totalAmount").decimalValue()).isEqualByComparingTo("7.35");
        assertThat(done.get("paymentMethod").asText()).isEqualTo("CASH");
        assertThat(done.get("payments")).hasSize(1);
        assertThat(done.get("payments").get(0).get("method").asText()).isEqualTo("CASH");
        assertThat(done.get("payments").get(0).get("amount").decimalValue()).isEqualByComparingTo("7.35");
        // The receipt number is digits, a dash and six digits, for example "2-000015".
        assertThat(done.get("receiptNumber").asText()).matches("\\d+-\\d{6}");

        // A second complete answers 400 with `alreadyCompleted` set. The GET then shows the
        // receipt number was kept, not reissued.
        JsonNode again = call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/complete",
                Map.of("paymentMethod", "CASH"), 400);
        assertThat(again.get("alreadyCompleted").asBoolean()).isTrue();
        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/" + sale, null, 200).get("receiptNumber").asText())
                .isEqualTo(done.get("receiptNumber").asText());
    }

    @Test
    void receiptNumbersCountUpInTheRegistersOwnTill() throws Exception {
        String article = product("Вода", "0.90").toString();
        // Two `openShift` calls give two registers whose tills differ, as asserted at the end.
        String registerA = openShift().get("registerId").asText();
        String registerB = openShift().get("registerId").asText();

        String[] first = sell(registerA, article).split("-");
        String[] onB = sell(registerB, article).split("-");
        // A sale on B falls between the two A sales, yet A's second sequence number is A's first
        // plus one. The sequence is therefore kept per till.
        String[] second = sell(registerA, article).split("-");

        assertThat(second[0]).isEqualTo(first[0]);
        assertThat(Long.parseLong(second[1])).isEqualTo(Long.parseLong(first[1]) + 1);
        assertThat(onB[0]).isNotEqualTo(first[0]);
    }

    @Test
    void closeShiftStoresTheCashDifference() throws Exception {
        JsonNode shift = openShift();
        String shiftId = shift.get("id").asText();
        String article = product("Сирене", "12.40").toString();
        sell(shift.get("registerId").asText(), article);
        // A card sale does not go into the drawer.
        String card = call(CASHIER, HttpMethod.POST, "/api/sales/start",
                Map.of("registerId", shift.get("registerId").asText()), 201).get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + card + "/lines", Map.of("articleId", article, "quantity", "1"), 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + card + "/complete", Map.of("paymentMethod", "CARD"), 200);
        // An open bill keeps the shift from closing.
        String open = call(CASHIER, HttpMethod.POST, "/api/sales/start",
                Map.of("registerId", shift.get("registerId").asText()), 201).get("id").asText();
        // Closing is refused while the empty open bill exists. Cancelling it needs no body, and
        // only then does the close pass.
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close", Map.of("countedCashAmount", "110.00"), 400);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + open + "/cancel", null, 200);

        JsonNode closed = call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close",
                Map.of("countedCashAmount", "110.00"), 200);
        assertThat(closed.get("status").asText()).isEqualTo("CLOSED");
        assertThat(closed.get("cashSalesTotal").decimalValue()).isEqualByComparingTo("12.40");
        assertThat(closed.get("cardSalesTotal").decimalValue()).isEqualByComparingTo("12.40");
        // Expected cash is the starting 100.00 plus cash sales of 12.40, which gives 112.40; the
        // card sale is left out. The difference is counted minus expected, so 110.00 − 112.40 =
        // −2.40, and a negative value means the drawer is short.
        assertThat(closed.get("expectedCashAmount").decimalValue()).isEqualByComparingTo("112.40");
        assertThat(closed.get("cashDifference").decimalValue()).isEqualByComparingTo("-2.40");

        JsonNode report = call(ADMIN, HttpMethod.GET, "/api/shifts/" + shiftId + "/report", null, 200);
        assertThat(report.get("countedCashAmount").decimalValue()).isEqualByComparingTo("110.00");
        assertThat(report.get("cashDifference").decimalValue()).isEqualByComparingTo("-2.40");
        // `closedBy` holds the display name carried by the cashier's test token.
        assertThat(report.get("closedBy").asText()).isEqualTo("Тест CASHIER");
        // A closed shift cannot be closed again.
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shiftId + "/close", Map.of("countedCashAmount", "0"), 400);
    }

    /** A one-line cash sale of this article on the register's open shift; answers its receipt number. */
    private String sell(String registerId, String articleId) throws Exception {
        String sale = call(CASHIER, HttpMethod.POST, "/api/sales/start", Map.of("registerId", registerId), 201)
                .get("id").asText();
        call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/lines", Map.of("articleId", articleId, "quantity", "1"), 200);
        return call(CASHIER, HttpMethod.POST, "/api/sales/" + sale + "/complete", Map.of("paymentMethod", "CASH"), 200)
                .get("receiptNumber").asText();
    }

    /**
     * Returns the first line with this article id and fails the test with an `AssertionError` if
     * there is none. A bill with two lines of the same article yields only the first.
     */
    private static JsonNode lineOf(JsonNode sale, String articleId) {
        for (JsonNode line : sale.get("lines")) {
            if (line.get("articleId").asText().equals(articleId)) {
                return line;
            }
        }
        throw new AssertionError("no line of " + articleId);
    }
}
