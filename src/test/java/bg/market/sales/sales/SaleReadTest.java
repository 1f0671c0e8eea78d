/*
 * Reads completed bills back through the API, using bills rung up by the inherited sell helper.
 * One test binds the register of one of two open shifts and checks which bills a cashier and an
 * admin can see: singly, in the lists and through the search. The other test checks the basket
 * feed that a warehouse user reads and the last-sold time kept per article.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Reading bills back: one bill, the lists, the receipt search, the basket feed, last sold. */
class SaleReadTest extends SoldBills {

    /**
     * Collects the named text field of every element of a JSON array, in order, for the membership
     * checks below.
     */
    private static List<String> ids(JsonNode list, String field) {
        List<String> out = new ArrayList<>();
        list.forEach(n -> out.add(n.get(field).asText()));
        return out;
    }

    @Test
    void cashierSeesTodaysBillsOfTheBoundTillOnlyAndAnAdminSeesAll() throws Exception {
        JsonNode mine = openShift();
        JsonNode other = openShift();
        // Binding the first shift's register limits the cashier's lists below to that till, so the
        // second shift's bill must stay hidden from them.
        call(ADMIN, HttpMethod.POST, "/api/cluster/bind", Map.of("registerId", registerOf(mine)), 200);
        UUID water = product("Минерална вода", "0.90");
        JsonNode here = sell(mine, water, "6");
        JsonNode there = sell(other, water, "1");
        String hereId = here.get("id").asText();
        String thereId = there.get("id").asText();

        JsonNode one = call(CASHIER, HttpMethod.GET, "/api/sales/" + hereId, null, 200);
        // Six at 0.90 give 5.40; an unknown id gives 404.
        assertThat(one.get("totalAmount").decimalValue()).isEqualByComparingTo("5.40");
        assertThat(one.get("lines").get(0).get("articleName").asText()).isEqualTo("Минерална вода");
        call(CASHIER, HttpMethod.GET, "/api/sales/" + UUID.randomUUID(), null, 404);

        assertThat(ids(call(CASHIER, HttpMethod.GET, "/api/sales", null, 200), "id"))
                .contains(hereId).doesNotContain(thereId);
        assertThat(ids(call(ADMIN, HttpMethod.GET, "/api/sales", null, 200), "id")).contains(hereId, thereId);

        // The search: a cashier's own day list, no other day; a number is looked up shop-wide.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Sofia"));
        // Today is taken in Europe/Sofia time; yesterday is refused to the cashier with 403 but
        // allowed to an admin.
        assertThat(ids(call(CASHIER, HttpMethod.GET, "/api/sales/search?day=" + today, null, 200), "id"))
                .contains(hereId).doesNotContain(thereId);
        call(CASHIER, HttpMethod.GET, "/api/sales/search?day=" + today.minusDays(1), null, 403);
        call(ADMIN, HttpMethod.GET, "/api/sales/search?day=" + today.minusDays(1), null, 200);
        assertThat(ids(call(CASHIER, HttpMethod.GET, "/api/sales/search?q=" + there.get("receiptNumber").asText(),
                null, 200), "id")).containsExactly(thereId);
    }

    @Test
    void basketFeedAndLastSoldFollowCompletedBills() throws Exception {
        JsonNode shift = openShift();
        UUID apples = product("Ябълки", "3.20");
        // Taken a second before the sale, so the bill's time falls strictly after it; the
        // last-sold time is later compared with the same instant.
        Instant before = Instant.now().minusSeconds(1);
        String id = sell(shift, apples, "1.500").get("id").asText();

        call(CASHIER, HttpMethod.GET, "/api/sales/baskets", null, 403);
        JsonNode baskets = call(WAREHOUSE, HttpMethod.GET, "/api/sales/baskets?after=" + before, null, 200);
        JsonNode basket = null;
        // The feed can hold bills from other tests, so this bill is picked out by its sale id.
        for (JsonNode b : baskets) {
            if (b.get("saleId").asText().equals(id)) basket = b;
        }
        assertThat(basket).isNotNull();
        assertThat(basket.get("lines").get(0).get("articleId").asText()).isEqualTo(apples.toString());
        // The 1.500 sent compares equal to 1.5 because isEqualByComparingTo ignores scale.
        assertThat(basket.get("lines").get(0).get("quantity").decimalValue()).isEqualByComparingTo("1.5");

        JsonNode lastSold = call(CASHIER, HttpMethod.GET, "/api/sales/articles/last-sold", null, 200);
        // last-sold answers an object keyed by article id whose values are instants; the apples'
        // entry must be later than before.
        assertThat(Instant.parse(lastSold.get(apples.toString()).asText())).isAfter(before);
    }
}
