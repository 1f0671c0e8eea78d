/*
 * Builds a small day of trade at a location of its own and checks every sales report endpoint
 * against hand-worked figures. The five bills are: cheese sold for cash, bread paid by card and
 * invoiced afterwards, a cheese bill in cash that is returned, cheese at a markdown sticker price,
 * and bread with a buyer set before completion. The markdown comes from the inventory client
 * stubbed by sticker. The reports are then read from yesterday to tomorrow and filtered by the
 * location, which keeps other tests' sales out of the totals.
 */
package bg.market.sales.reports;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.sales.SoldBills;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Every report endpoint over a period with a few sales at one location of their own. */
class ReportsTest extends SoldBills {

    /**
     * Reads an amount as BigDecimal so the checks can use isEqualByComparingTo, under which 33.50
     * equals 33.5.
     */
    private static BigDecimal num(JsonNode node, String field) {
        return node.get(field).decimalValue();
    }

    /** A markdown sticker "code" for the article: 10.00 → 6.00. */
    private void sticker(String code, UUID articleId, UUID location) {
        // The lookup by sticker code and the lookup by markdown id are stubbed to return the same
        // view. That view ties the article to this location with a price of 10.00 before and 6.00
        // after the markdown.
        UUID markdown = UUID.randomUUID();
        InventoryServiceClient.StickerView view = new InventoryServiceClient.StickerView(code,
                new InventoryServiceClient.MarkdownView(markdown, UUID.randomUUID(), articleId, "Кашкавал",
                        new BigDecimal("10.00"), new BigDecimal("6.00"), new BigDecimal("40"), LocalDate.now().plusDays(2),
                        LocalDate.now().plusDays(2), "USE_BY", "ACTIVE", location, new BigDecimal("5")),
                true, null, false, null);
        when(inventory.markdownByCode(eq(code), any())).thenReturn(view);
        when(inventory.markdownById(eq(markdown), any())).thenReturn(view);
    }

    @Test
    void reportsAnswerTheFiguresOfThePeriod() throws Exception {
        UUID location = UUID.randomUUID();
        JsonNode shift = openShiftAt(location);
        UUID cheese = product("Кашкавал", "10.00");
        UUID bread = product("Хляб", "2.50");
        String s1 = sell(shift, cheese, "2").get("id").asText();                    // 20.00 cash
        String s2 = sell(shift, bread, "2", "CARD").get("id").asText();             //  5.00 card, invoiced later
        String s3 = sell(shift, cheese, "1").get("id").asText();                    // 10.00 cash, returned
        call(CASHIER, HttpMethod.POST, "/api/sales/" + s3 + "/return", Map.of("registerId", registerOf(shift)), 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + s2 + "/invoice?registerId=" + registerOf(shift),
                Map.of("name", "Фирма ООД", "idType", "BULSTAT", "idNumber", "121212121", "address", "Русе"), 201);
        // The sticker code includes the location, so each run's code is new.
        sticker("MD-" + location, cheese, location);
        String s4 = start(shift);                                                   //  6.00 cash, markdown
        call(CASHIER, HttpMethod.POST, "/api/sales/" + s4 + "/lines",
                Map.of("articleId", cheese, "quantity", "1", "markdownCode", "MD-" + location), 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + s4 + "/complete", Map.of("paymentMethod", "CASH"), 200);
        String s5 = start(shift);                                                   //  2.50 cash, buyer on the bill
        call(CASHIER, HttpMethod.PUT, "/api/sales/" + s5 + "/buyer",
                Map.of("name", "Купувач ЕООД", "idType", "BULSTAT", "idNumber", "202020202", "address", "Плевен"), 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + s5 + "/lines", Map.of("articleId", bread, "quantity", "1"), 200);
        JsonNode last = call(CASHIER, HttpMethod.POST, "/api/sales/" + s5 + "/complete", Map.of("paymentMethod", "CASH"), 200);

        LocalDate today = LocalDate.now(ZoneId.of("Europe/Sofia"));
        String period = "?from=" + today.minusDays(1) + "&to=" + today.plusDays(1);
        String here = period + "&locationId=" + location;
        String reports = "/api/sales/reports/";
        // A cashier may not read the summary, while the WAREHOUSE and ADMIN callers below are
        // allowed.
        call(CASHIER, HttpMethod.GET, reports + "summary" + here, null, 403);

        JsonNode net = call(WAREHOUSE, HttpMethod.GET, reports + "net-revenue" + here, null, 200);
        // All five bills count. Sold is 20.00 + 5.00 + 10.00 + 6.00 + 2.50 = 43.50, returned is
        // the 10.00 of s3, and net is 33.50.
        assertThat(net.get("bills").asInt()).isEqualTo(5);
        assertThat(num(net, "sold")).isEqualByComparingTo("43.50");
        assertThat(num(net, "returned")).isEqualByComparingTo("10.00");
        assertThat(num(net, "net")).isEqualByComparingTo("33.50");

        JsonNode summary = call(WAREHOUSE, HttpMethod.GET, reports + "summary" + here, null, 200);
        // The summary counts 4 bills, leaving out the returned one. Its revenue is already net of
        // the return, so it is 33.50.
        assertThat(summary.get("bills").asInt()).isEqualTo(4);
        assertThat(num(summary, "revenue")).isEqualByComparingTo("33.50");
        assertThat(num(summary, "returnsValue")).isEqualByComparingTo("10.00");
        assertThat(summary.get("byPayment").toString()).contains("\"method\":\"CARD\"");
        JsonNode byArticle = call(ADMIN, HttpMethod.GET, reports + "by-article" + here, null, 200);
        // Two articles, cheese and bread, together make the same 33.50.
        assertThat(byArticle.get("articles").asInt()).isEqualTo(2);
        assertThat(num(byArticle, "revenue")).isEqualByComparingTo("33.50");

        JsonNode vat = call(WAREHOUSE, HttpMethod.GET, reports + "vat-by-rate" + here, null, 200);
        // The first VAT rate row carries the whole 33.50 gross.
        assertThat(num(vat.get("turnover").get(0), "gross")).isEqualByComparingTo("33.50");
        JsonNode invoices = call(WAREHOUSE, HttpMethod.GET, reports + "invoices" + here, null, 200).get("invoices");
        assertThat(invoices.findValuesAsText("saleId")).contains(s2);
        JsonNode returns = call(WAREHOUSE, HttpMethod.GET, reports + "returns" + here, null, 200).get("returns");
        // Only s3 was returned, so it is the single row.
        assertThat(returns.findValuesAsText("saleId")).containsExactly(s3);
        JsonNode shifts = call(WAREHOUSE, HttpMethod.GET, reports + "shifts" + here, null, 200).get("shifts");
        assertThat(shifts).hasSize(1);
        // The one shift shows 5 receipts, 5.00 taken by card and the 10.00 of s3 returned in cash.
        assertThat(shifts.get(0).get("receipts").asInt()).isEqualTo(5);
        assertThat(num(shifts.get(0), "cardSales")).isEqualByComparingTo("5.00");
        assertThat(num(shifts.get(0), "cashReturns")).isEqualByComparingTo("10.00");

        JsonNode bills = call(WAREHOUSE, HttpMethod.GET, reports + "daily-bills" + here, null, 200);
        // The period spans several days, so the bills of all days are summed to reach 5.
        assertThat(bills.get("days").findValues("bills").stream().mapToInt(JsonNode::asInt).sum()).isEqualTo(5);
        JsonNode demand = call(WAREHOUSE, HttpMethod.GET, reports + "daily-demand" + here, null, 200).get("rows");
        // Only the cheese row is checked. Its quantity is 2 from s1 plus 1 from s3 plus 1 from s4,
        // which is 4, and 1 of them was returned.
        for (JsonNode row : demand) {
            if (row.get("articleId").asText().equals(cheese.toString())) {
                assertThat(num(row, "quantity")).isEqualByComparingTo("4");
                assertThat(num(row, "returned")).isEqualByComparingTo("1");
            }
        }
        JsonNode markdowns = call(WAREHOUSE, HttpMethod.GET, reports + "markdowns" + here, null, 200);
        assertThat(markdowns.get("lines").asInt()).isEqualTo(1);
        // One marked-down line, with a loss of 10.00 − 6.00 = 4.00.
        assertThat(num(markdowns, "markdownLoss")).isEqualByComparingTo("4.00");
        JsonNode cash = call(WAREHOUSE, HttpMethod.GET, reports + "cash" + here, null, 200);
        // Cash sales are 20.00 + 10.00 + 6.00 + 2.50 = 38.50. Less the 10.00 returned in cash,
        // that gives 28.50, and the card takes 5.00.
        assertThat(num(cash, "fiscalCash")).isEqualByComparingTo("28.50");
        assertThat(num(cash, "fiscalCard")).isEqualByComparingTo("5.00");
        // The operators report is filtered by the shift's register instead of the location.
        JsonNode operators = call(WAREHOUSE, HttpMethod.GET, reports + "operators" + period
                + "&registerId=" + registerOf(shift), null, 200);
        assertThat(num(operators.get("total"), "net")).isEqualByComparingTo("33.50");
        JsonNode activity = call(ADMIN, HttpMethod.GET, "/api/sales/activity?weeks=1&locationId=" + location, null, 200);
        // The time of the last sale must match the completion of s5 to within a microsecond.
        assertThat(Instant.parse(activity.get("lastSaleAt").asText()))
                .isCloseTo(Instant.parse(last.get("completedAt").asText()), within(1, ChronoUnit.MICROS));

        // Traceability: headers by id, an article's sold lines, the bills with a buyer.
        JsonNode headers = call(WAREHOUSE, HttpMethod.POST, reports + "lookup", Map.of("ids", List.of(s3, s1)), 200);
        // The answer keeps the order of the requested ids: s3 is RETURNED and s1 is COMPLETED.
        assertThat(headers.findValuesAsText("status")).containsExactly("RETURNED", "COMPLETED");
        JsonNode lines = call(WAREHOUSE, HttpMethod.GET, reports + "articles/" + cheese + "/lines" + period, null, 200);
        // Cheese was sold on three bills: s1, s3 and s4.
        assertThat(lines.get("totalCount").asInt()).isEqualTo(3);
        JsonNode invoiced = call(WAREHOUSE, HttpMethod.GET, reports + "invoiced" + period + "&articleId=" + bread, null, 200);
        // Both bread bills end up with a buyer, the card bill through its invoice and s5 before
        // completion. Only one row is expected, and it carries the buyer set on s5.
        assertThat(invoiced).hasSize(1);
        assertThat(invoiced.get(0).get("sale").get("buyerName").asText()).isEqualTo("Купувач ЕООД");
    }
}
