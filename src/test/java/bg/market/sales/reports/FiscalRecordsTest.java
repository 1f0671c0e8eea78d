/*
 * Checks two fiscal records the till writes back: a receipt number on a completed sale and a Z
 * report number on a closed shift. The test builds bills with the SoldBills helpers and ages them
 * through JdbcTemplate updates to the sales table. It reads the audit signals endpoint to see
 * whether a bill still raises NO_RECEIPT. It checks one receipt number per sale, trimming of the
 * number and refusal for open bills. For the Z number it checks that it is taken only after
 * closing, only from the closing cashier on that register, and never overwritten.
 */
package bg.market.sales.reports;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.sales.SoldBills;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/** The fiscal receipt number on a sale and the fiscal Z report on a closed shift. */
class FiscalRecordsTest extends SoldBills {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Asks for yesterday through today in the Sofia time zone. It joins the text of every
     * NO_RECEIPT signal, one per line, so a caller can search the result for a bill's receipt
     * number.
     */
    private String noReceiptSignals(UUID location) throws Exception {
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Sofia"));
        JsonNode signals = call(ADMIN, HttpMethod.GET, "/api/audit-events/signals?from=" + today.minusDays(1)
                + "&to=" + today + "&locationId=" + location, null, 200);
        StringBuilder texts = new StringBuilder();
        signals.forEach(s -> {
            if (s.get("kind").asText().equals("NO_RECEIPT")) texts.append(s.get("text").asText()).append('\n');
        });
        return texts.toString();
    }

    @Test
    void fiscalReceiptIsShownOnTheSaleAndClearsTheNoReceiptSignal() throws Exception {
        // A fresh location keeps signals from other tests out of the query.
        UUID location = UUID.randomUUID();
        JsonNode shift = openShiftAt(location);
        UUID tea = product("Чай билков", "3.30");
        String first = sell(shift, tea, "1").get("id").asText();
        JsonNode second = sell(shift, tea, "2");
        String id = second.get("id").asText();
        // Both bills were closed more than half an hour ago; the till printed the first one's receipt.
        jdbc.update("update sales set completed_at = now() - interval '40 minutes' where id = ?", UUID.fromString(first));
        jdbc.update("update sales set completed_at = now() - interval '35 minutes' where id = ?", UUID.fromString(id));
        // Only the first bill gets a fiscal number, so the second bill still shows up in the
        // signals by its receipt number.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + first + "/fiscal-receipt", Map.of("fiscalReceiptNumber", "0000101"), 200);
        assertThat(noReceiptSignals(location)).contains("№ " + second.get("receiptNumber").asText());

        // A bill that was only started, not completed, cannot take a fiscal receipt.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + start(shift) + "/fiscal-receipt", Map.of("fiscalReceiptNumber", "1"), 400);
        JsonNode header = call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/fiscal-receipt",
                Map.of("fiscalReceiptNumber", " 0000102 ", "fiscalDeviceSerial", "DT778899"), 200);
        // The spaces around the sent number are trimmed before it is stored.
        assertThat(header.get("fiscalReceiptNumber").asText()).isEqualTo("0000102");
        // A sale that already has a fiscal number refuses a second one.
        call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/fiscal-receipt", Map.of("fiscalReceiptNumber", "0000103"), 400);

        JsonNode sale = call(CASHIER, HttpMethod.GET, "/api/sales/" + id, null, 200);
        assertThat(sale.get("fiscalReceiptNumber").asText()).isEqualTo("0000102");
        assertThat(sale.get("fiscalDeviceSerial").asText()).isEqualTo("DT778899");
        // Once its number is recorded, the second bill no longer appears among the NO_RECEIPT
        // signals.
        assertThat(noReceiptSignals(location)).doesNotContain("№ " + second.get("receiptNumber").asText());
    }

    @Test
    void fiscalZIsRecordedOnAClosedShiftByTheCashierWhoClosedIt() throws Exception {
        JsonNode shift = openShift();
        String url = "/api/shifts/" + shift.get("id").asText() + "/fiscal-z";
        // The map is copied into a HashMap because Map.of is immutable and the Z number is changed
        // later.
        Map<String, Object> z = new HashMap<>(Map.of("zNumber", "0042", "deviceSerial", "DT778899",
                "registerId", registerOf(shift)));
        // The Z number is refused while the shift is still open.
        call(CASHIER, HttpMethod.POST, url, z, 400);
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shift.get("id").asText() + "/close",
                Map.of("countedCashAmount", "100.00"), 200);

        // An admin is refused, and so is the cashier when the body names another register and has
        // no device serial.
        call(ADMIN, HttpMethod.POST, url, z, 403);
        call(CASHIER, HttpMethod.POST, url, Map.of("zNumber", "0042", "registerId", UUID.randomUUID()), 403);
        JsonNode recorded = call(CASHIER, HttpMethod.POST, url, z, 200);
        assertThat(recorded.get("shift").get("fiscalZNumber").asText()).isEqualTo("0042");
        assertThat(recorded.get("conflict").isNull()).isTrue();
        // Another number is not written over the recorded one.
        z.put("zNumber", "0043");
        // A different number still gets 200, and the difference comes back in the conflict field
        // instead of as an error.
        JsonNode clash = call(CASHIER, HttpMethod.POST, url, z, 200);
        assertThat(clash.get("conflict").asText()).contains("0042");
        assertThat(clash.get("shift").get("fiscalZNumber").asText()).isEqualTo("0042");
    }
}
