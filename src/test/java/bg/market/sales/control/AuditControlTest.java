/*
 * Tests audit events and the control features built on them. Each test that records events opens a
 * shift through shiftAt on a new register in a random location, then reads events, signals and the
 * operator summary filtered by that locationId, so rows from other tests stay out. Control
 * settings are shared state: a save changes only the fields it names, and the implausible-count
 * test sets implausibleMin at its start and sets it again at its end.
 */
package bg.market.sales.control;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Audit events, the control settings, the control signals and the operator summary.
 */
class AuditControlTest extends IntegrationTest {

    /** A register in a location of its own, with an open shift; answers the shift. */
    private JsonNode shiftAt(UUID location) throws Exception {
        // The random location keeps this register's events apart; the shift opens with 100.00
        // starting cash, which the cash-count test below uses as its first expected amount.
        JsonNode register = call(ADMIN, HttpMethod.POST, "/api/registers", Map.of("name",
                "Каса " + UUID.randomUUID().toString().substring(0, 8), "locationId", location.toString()), 201);
        return call(CASHIER, HttpMethod.POST, "/api/shifts",
                Map.of("registerId", register.get("id").asText(), "startingCashAmount", "100.00"), 201);
    }

    /**
     * Keeps only the signals whose kind matches, in the order the endpoint returned them.
     */
    private static List<JsonNode> ofKind(JsonNode signals, String kind) {
        List<JsonNode> out = new ArrayList<>();
        signals.forEach(s -> {
            if (kind.equals(s.get("kind").asText())) {
                out.add(s);
            }
        });
        return out;
    }

    @Test
    void clientEventsAreRecordedOnTheOpenShiftAndListedWithFilters() throws Exception {
        UUID location = UUID.randomUUID();
        JsonNode shift = shiftAt(location);
        String registerId = shift.get("registerId").asText();

        JsonNode drawer = call(CASHIER, HttpMethod.POST, "/api/audit-events",
                Map.of("type", "DRAWER_OPENED", "registerId", registerId, "details", "  ресто  "), 201);
        // The event is attached to the register's open shift, performedBy is the token's fullName,
        // and details come back trimmed of the spaces around them.
        assertThat(drawer.get("shiftId").asText()).isEqualTo(shift.get("id").asText());
        assertThat(drawer.get("performedBy").asText()).isEqualTo("Тест CASHIER");
        assertThat(drawer.get("details").asText()).isEqualTo("ресто");
        // This endpoint does not accept every type: SALE_VOIDED answers 400.
        call(CASHIER, HttpMethod.POST, "/api/audit-events", Map.of("type", "SALE_VOIDED", "registerId", registerId), 400);

        // A till started again without having closed carries the warning and raises ABNORMAL_STOP.
        call(CASHIER, HttpMethod.POST, "/api/audit-events", Map.of("type", "TILL_STARTED", "registerId", registerId), 201);
        JsonNode restarted = call(CASHIER, HttpMethod.POST, "/api/audit-events",
                Map.of("type", "TILL_STARTED", "registerId", registerId), 201);
        assertThat(restarted.get("details").asText()).contains("не е затворено нормално");

        String today = LocalDate.now().toString();
        // The types list is split on commas and trimmed (%20 is a space); the unknown type is
        // ignored, so only the drawer event of this location from today is found.
        JsonNode here = call(ADMIN, HttpMethod.GET, "/api/audit-events?from=" + today + "&types=DRAWER_OPENED,%20nope&locationId="
                + location, null, 200);
        assertThat(here).hasSize(1);
        assertThat(here.get(0).get("id").asText()).isEqualTo(drawer.get("id").asText());
        assertThat(here.get(0).get("locationId").asText()).isEqualTo(location.toString());
        // With only the upper date bound, all four events of this location come back newest first,
        // ending with the SHIFT_OPENED written when the shift opened.
        assertThat(call(ADMIN, HttpMethod.GET, "/api/audit-events?to=" + today + "&locationId=" + location, null, 200)
                .findValuesAsText("type")).containsExactly("TILL_STARTED", "TILL_STARTED", "DRAWER_OPENED", "SHIFT_OPENED");
        // A types filter naming no known type gives an empty list, not every event.
        assertThat(call(ADMIN, HttpMethod.GET, "/api/audit-events?types=nope", null, 200)).isEmpty();
        call(CASHIER, HttpMethod.GET, "/api/audit-events", null, 403);

        // The two starts give one ABNORMAL_STOP signal for this location.
        JsonNode signals = call(ADMIN, HttpMethod.GET, "/api/audit-events/signals?locationId=" + location, null, 200);
        assertThat(ofKind(signals, "ABNORMAL_STOP")).hasSize(1);
    }

    @Test
    void aPartialSettingsSaveKeepsWhatItDidNotName() throws Exception {
        call(ADMIN, HttpMethod.PUT, "/api/audit-events/settings", Map.of("stockThreshold", "42.5", "diskLowMb", 3000), 200);
        // This save names only cashHigh, yet stockThreshold and diskLowMb keep the values from the
        // save before; numbers are accepted both as strings and as JSON numbers.
        JsonNode saved = call(ADMIN, HttpMethod.PUT, "/api/audit-events/settings", Map.of("cashHigh", "777"), 200);
        assertThat(saved.get("cashHigh").decimalValue()).isEqualByComparingTo("777");
        // 42.5 is stored with two decimals and comes back as 42.50, so values are compared with
        // isEqualByComparingTo, not for equality.
        assertThat(saved.get("stockThreshold").decimalValue()).isEqualByComparingTo("42.50");
        assertThat(saved.get("diskLowMb").asInt()).isEqualTo(3000);
        assertThat(saved.get("updatedBy").asText()).isEqualTo("Тест ADMIN");
        JsonNode read = call(ADMIN, HttpMethod.GET, "/api/audit-events/settings", null, 200);
        assertThat(read.get("cashHigh").decimalValue()).isEqualByComparingTo("777.00");
        assertThat(read.get("stockThreshold").decimalValue()).isEqualByComparingTo("42.50");
        // A field that is sent is still checked.
        call(ADMIN, HttpMethod.PUT, "/api/audit-events/settings", Map.of("cashHigh", "-1"), 400);
        call(CASHIER, HttpMethod.GET, "/api/audit-events/settings", null, 403);
    }

    @Test
    void aCountIsImplausibleOnlyPastTheMinimumAndHalfTheExpectedCash() throws Exception {
        // The amounts below are chosen around this minimum of 50 and the half-of-expected rule.
        call(ADMIN, HttpMethod.PUT, "/api/audit-events/settings", Map.of("implausibleMin", "50"), 200);
        UUID location = UUID.randomUUID();
        JsonNode shift = shiftAt(location);
        String counts = "/api/shifts/" + shift.get("id").asText() + "/cash-counts";
        call(CASHIER, HttpMethod.POST, counts, Map.of("countedCashAmount", "60.00"), 200);  // -40: under the minimum
        call(CASHIER, HttpMethod.POST, counts, Map.of("countedCashAmount", "45.00"), 200);  // -55: implausible
        call(CASHIER, HttpMethod.POST, "/api/shifts/cash-movements", Map.of("registerId", shift.get("registerId").asText(),
                "kind", "IN", "amount", "200.00", "sourceId", UUID.randomUUID().toString()), 200);
        call(CASHIER, HttpMethod.POST, counts, Map.of("countedCashAmount", "200.00"), 200); // -100 of 300: under half
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shift.get("id").asText() + "/close",
                Map.of("countedCashAmount", "450.00"), 200);                                 // +150 of 300: implausible

        // Of four differences only two are flagged: -55 against 100 passes both 50 and half of
        // 100, and +150 against 300 is exactly half, which already counts; -100 against 300 stays
        // under 150.
        List<JsonNode> found = ofKind(call(ADMIN, HttpMethod.GET, "/api/audit-events/signals?locationId=" + location,
                null, 200), "IMPLAUSIBLE_COUNT");
        assertThat(found).hasSize(2);
        // The first signal is the interim count and the second the closing, each quoting the
        // expected cash and the difference with a comma as the decimal separator.
        assertThat(found.get(0).get("text").asText()).contains("междинно", "очаквано 100,00", "ЛИПСА 55,00");
        assertThat(found.get(1).get("text").asText()).contains("затваряне", "очаквано 300,00", "излишък 150,00");
        assertThat(found.get(1).get("locationId").asText()).isEqualTo(location.toString());
        call(CASHIER, HttpMethod.GET, "/api/audit-events/signals", null, 403);

        JsonNode summary = call(ADMIN, HttpMethod.GET, "/api/audit-events/operators?locationId=" + location, null, 200);
        assertThat(summary).hasSize(1);
        assertThat(summary.get(0).get("operator").asText()).isEqualTo("Тест CASHIER");
        // The summary counts the three interim counts, all short (-40, -55, -100), with the
        // largest shortage 100; the closing is counted apart as one closed shift whose +150 makes
        // the difference total.
        assertThat(summary.get(0).get("cashCounts").asInt()).isEqualTo(3);
        assertThat(summary.get(0).get("cashCountsShort").asInt()).isEqualTo(3);
        assertThat(summary.get(0).get("largestCountShortage").decimalValue()).isEqualByComparingTo("100");
        assertThat(summary.get(0).get("shiftsClosed").asInt()).isEqualTo(1);
        assertThat(summary.get(0).get("cashDifferenceTotal").decimalValue()).isEqualByComparingTo("150");
        call(CASHIER, HttpMethod.GET, "/api/audit-events/operators", null, 403);
        // Settings outlive the test, so implausibleMin is set to 100 again.
        call(ADMIN, HttpMethod.PUT, "/api/audit-events/settings", Map.of("implausibleMin", "100"), 200);
    }

    @Test
    void salesCapabilitiesOfferMarkdowns() throws Exception {
        // The capabilities endpoint is open to a cashier and reports markdowns as on.
        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/capabilities", null, 200).get("markdowns").asBoolean())
                .isTrue();
    }
}
