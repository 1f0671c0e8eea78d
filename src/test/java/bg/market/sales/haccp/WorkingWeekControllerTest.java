/*
 * Integration test of the working-week endpoint for one location. A cashier reads a location's
 * week, which falls back to the market's week (own false) until an admin saves one. An admin saves
 * a partial week, whose day texts are parsed into OPEN, REST or NOT_DECLARED days. The list
 * endpoint then shows who saved it, and an empty body keeps the stored week. Deleting the week, or
 * saving one with only blank days, brings back the market week. Each call(...) from
 * IntegrationTest takes role, method, URL, body and expected status, and returns the JSON answer.
 */
package bg.market.sales.haccp;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** A location's own working week over the market's: read, save (partial), list and clear. */
class WorkingWeekControllerTest extends IntegrationTest {

    private static final String URL = "/api/sales/working-week";

    @Test
    void locationWeekIsSavedListedKeptAndCleared() throws Exception {
        UUID location = UUID.randomUUID();
        // A fresh random location has no stored week, so the answer is the market's, with own
        // false and one entry per day.
        JsonNode market = call(CASHIER, HttpMethod.GET, URL + "?locationId=" + location, null, 200);
        assertThat(market.get("own").asBoolean()).isFalse();
        assertThat(market.get("days")).hasSize(7);

        // Only MONDAY and SUNDAY are sent. The padded " 8:00 - 20:00 " shows that spaces around
        // the text are tolerated, and the hour comes back zero-padded as 08:00.
        JsonNode own = call(ADMIN, HttpMethod.PUT, URL + "/locations/" + location,
                Map.of("days", Map.of("MONDAY", " 8:00 - 20:00 ", "SUNDAY", "почивен ден")), 200);
        assertThat(own.get("own").asBoolean()).isTrue();
        assertThat(own.get("filled").asBoolean()).isTrue();
        // Days are indexed from Monday: index 0 is MONDAY and 6 is SUNDAY. TUESDAY, at index 1,
        // was not sent and comes back NOT_DECLARED.
        JsonNode monday = own.get("days").get(0);
        assertThat(monday.get("state").asText()).isEqualTo("OPEN");
        assertThat(monday.get("opens").asText()).isEqualTo("08:00");
        assertThat(monday.get("closes").asText()).isEqualTo("20:00");
        assertThat(own.get("days").get(6).get("state").asText()).isEqualTo("REST");
        assertThat(own.get("days").get(1).get("state").asText()).isEqualTo("NOT_DECLARED");

        JsonNode listed = call(CASHIER, HttpMethod.GET, URL + "/locations", null, 200);
        JsonNode mine = null;
        // The list holds every location with a week of its own, including ones saved by other
        // tests, so the row is found by id rather than by position.
        for (JsonNode row : listed) {
            if (row.get("locationId").asText().equals(location.toString())) {
                mine = row;
            }
        }
        assertThat(mine).isNotNull();
        // updatedBy carries the display name of the user whose token saved the week.
        assertThat(mine.get("updatedBy").asText()).isEqualTo("Тест ADMIN");

        // A body without "days" keeps the stored week.
        JsonNode kept = call(ADMIN, HttpMethod.PUT, URL + "/locations/" + location, Map.of(), 200);
        assertThat(kept.get("own").asBoolean()).isTrue();
        // The kept text is the trimmed form of the Monday text saved earlier.
        assertThat(kept.get("days").get(0).get("text").asText()).isEqualTo("8:00 - 20:00");
        // A 121-character day text is refused with 400.
        call(ADMIN, HttpMethod.PUT, URL + "/locations/" + location, Map.of("days", Map.of("MONDAY", "x".repeat(121))), 400);
        // A cashier may read weeks but not save them.
        call(CASHIER, HttpMethod.PUT, URL + "/locations/" + location, Map.of(), 403);

        // Deleting answers with the week now in effect, which is already the market's.
        assertThat(call(ADMIN, HttpMethod.DELETE, URL + "/locations/" + location, null, 200).get("own").asBoolean())
                .isFalse();
        assertThat(call(CASHIER, HttpMethod.GET, URL + "?locationId=" + location, null, 200).get("own").asBoolean())
                .isFalse();
        // An all-blank week also falls back to the market's.
        call(ADMIN, HttpMethod.PUT, URL + "/locations/" + location, Map.of("days", Map.of("MONDAY", "9:00-17:00")), 200);
        // Saving a blank Monday over a week that held only Monday leaves nothing declared, so the
        // location is back on the market week.
        assertThat(call(ADMIN, HttpMethod.PUT, URL + "/locations/" + location, Map.of("days", Map.of("MONDAY", " ")), 200)
                .get("own").asBoolean()).isFalse();
    }
}
