/*
 * Runs the article-merge flow of the sales API from start to finish. A bill is rung up and
 * completed on one article, then an admin merge request repoints its sold lines and Control events
 * onto the kept article. The nightly sweep does the same for merges that the mocked product client
 * reports as settled, and reports what it moved through `reportLateMerge`. The sweep tests stub
 * `settledMerges` with the same merge on every run, so whether a report is sent depends on what
 * the sweep remembers between runs.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import bg.market.sales.client.ProductServiceClient;
import bg.market.sales.service.ArticleMergeSweep;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Sold lines of a merged article move to the article that stays, by hand and by the sweep. */
class ArticleMergeTest extends SoldBills {

    /**
     * The sweep bean is driven by calling `nightly` directly rather than waiting for a schedule,
     * so each test decides exactly how many runs happen.
     */
    @Autowired
    private ArticleMergeSweep sweep;

    @Test
    void mergeMovesSoldLinesAndControlEventsToTheKeptArticle() throws Exception {
        JsonNode shift = openShift();
        UUID keep = product("Олио 1 л", "3.99");
        UUID merged = product("Олио слънчогледово 1л", "3.99");
        String id = start(shift);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/lines", Map.of("articleId", merged, "quantity", "1"), 200);
        // The second POST adds a separate line that sits at index 1 of the returned bill. That is
        // the line deleted below, so the bill ends with one active and one removed line of the
        // merged article.
        JsonNode twice = call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/lines",
                Map.of("articleId", merged, "quantity", "2"), 200);
        // Removing a line leaves a Control event that names the article.
        call(CASHIER, HttpMethod.DELETE, "/api/sales/" + id + "/lines/" + twice.get("lines").get(1).get("id").asText(), null, 200);
        call(CASHIER, HttpMethod.POST, "/api/sales/" + id + "/complete", Map.of("paymentMethod", "CASH"), 200);

        Map<String, Object> body = Map.of("keepId", keep, "mergedId", merged);
        // A cashier is refused with 403 and a self-merge with 400 before the real merge runs. The
        // later count of 2 then also shows that the refused calls moved nothing.
        call(CASHIER, HttpMethod.POST, "/api/sales/article-merges", body, 403);
        call(ADMIN, HttpMethod.POST, "/api/sales/article-merges", Map.of("keepId", keep, "mergedId", keep), 400);
        JsonNode result = call(ADMIN, HttpMethod.POST, "/api/sales/article-merges", body, 200);
        // The `moved` map is keyed by one label per kind of record. Here that is two sold lines,
        // the active one and the removed one, and the single Control event left by the DELETE.
        assertThat(result.get("moved").get("продадени редове").asInt()).isEqualTo(2);
        assertThat(result.get("moved").get("събития в Контрол").asInt()).isEqualTo(1);
        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/" + id, null, 200).get("lines").get(0).get("articleId").asText())
                .isEqualTo(keep.toString());
        // Nothing is left to move.
        assertThat(call(ADMIN, HttpMethod.POST, "/api/sales/article-merges", body, 200).get("moved").isEmpty()).isTrue();
    }

    @Test
    void sweepMovesLateLinesOfSettledMergesAndReportsThemOnce() throws Exception {
        JsonNode shift = openShift();
        UUID keep = product("Захар 1 кг", "1.89");
        UUID merged = product("Захар бяла 1кг", "1.89");
        String id = sell(shift, merged, "1").get("id").asText();
        UUID mergeId = UUID.randomUUID();
        // The same settled merge is answered on both sweep runs, so the second run finds it again
        // with nothing left to move.
        when(products.settledMerges()).thenReturn(List.of(new ProductServiceClient.SettledMergeView(mergeId, keep, merged)));

        sweep.nightly();
        sweep.nightly();

        // `times(1)` on both the exact report and on any report shows that the second run sends
        // nothing. A sent report is not repeated, and a merge with no new late lines is not
        // reported.
        verify(products, times(1)).reportLateMerge(eq(mergeId),
                eq(new ProductServiceClient.LateMergeReport("sales", Map.of("продадени редове", 1))));
        verify(products, times(1)).reportLateMerge(any(), any());
        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/" + id, null, 200).get("lines").get(0).get("articleId").asText())
                .isEqualTo(keep.toString());
    }

    @Test
    void aReportThatFailsIsSentByTheNextSweep() throws Exception {
        JsonNode shift = openShift();
        UUID keep = product("Брашно 1 кг", "1.49");
        UUID merged = product("Брашно бяло 1кг", "1.49");
        sell(shift, merged, "1");
        UUID mergeId = UUID.randomUUID();
        ProductServiceClient.LateMergeReport report =
                new ProductServiceClient.LateMergeReport("sales", Map.of("продадени редове", 1));
        when(products.settledMerges()).thenReturn(List.of(new ProductServiceClient.SettledMergeView(mergeId, keep, merged)));
        // The first report call throws and the second succeeds. The stub matches only these exact
        // arguments.
        doThrow(new IllegalStateException("product-service is down")).doNothing()
                .when(products).reportLateMerge(mergeId, report);

        sweep.nightly();
        sweep.nightly();

        // Both calls carry the same one-line count. The failed report is therefore retried with
        // its count intact, not dropped or recounted as empty.
        verify(products, times(2)).reportLateMerge(mergeId, report);
    }
}
