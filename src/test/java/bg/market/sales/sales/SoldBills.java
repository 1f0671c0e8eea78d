/*
 * Rings up bills for the sales tests through the same endpoints a till uses. start opens a bill on
 * a shift's register, and sell opens one, adds a single line and completes it. openShiftAt makes a
 * register and a shift of their own. Each answers the JSON the API returns, so tests read ids and
 * totals from it.
 */
package bg.market.sales.sales;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpMethod;

/**
 * Base of the tests that need bills already sold: rings them up through the real endpoints.
 */
public abstract class SoldBills extends IntegrationTest {

    /** Rings up {@code quantity} of the article on the shift's register as a cashier and pays cash. */
    protected JsonNode sell(JsonNode shift, UUID articleId, String quantity) throws Exception {
        // Cash is the default payment.
        return sell(shift, articleId, quantity, "CASH");
    }

    /** The same, paid with the given method. */
    protected JsonNode sell(JsonNode shift, UUID articleId, String quantity, String method) throws Exception {
        // Each call opens a new bill, so repeated sells on one shift make separate bills.
        String id = start(shift);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/lines",
                Map.of("articleId", articleId, "quantity", quantity), 200);
        return call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/complete",
                Map.of("paymentMethod", method), 200);
    }

    /** Opens a bill on the shift's register; answers its id. */
    protected String start(JsonNode shift) throws Exception {
        return call(CASHIER, HttpMethod.POST, "/api/sales/start",
                Map.of("registerId", registerOf(shift)), 201).get("id").asText();
    }

    /** A new register at its own new location and an open shift on it, so reports can be narrowed to it. */
    protected JsonNode openShiftAt(UUID location) throws Exception {
        // The random suffix keeps the register name unique, since a name that differs only in case
        // is refused.
        JsonNode register = call(ADMIN, HttpMethod.POST, "/api/registers", Map.of("name",
                "Каса " + UUID.randomUUID().toString().substring(0, 8), "locationId", location), 201);
        // The shift opens with 100.00 starting cash.
        return call(CASHIER, HttpMethod.POST, "/api/shifts",
                Map.of("registerId", register.get("id").asText(), "startingCashAmount", "100.00"), 201);
    }

    protected static String registerOf(JsonNode shift) {
        return shift.get("registerId").asText();
    }
}
