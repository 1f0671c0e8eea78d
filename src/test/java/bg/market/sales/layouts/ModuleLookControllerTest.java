/*
 * Drives the module look endpoint for REPORTS through HTTP. A save is a PUT that carries the
 * schema version, the document, the till and the hash the save starts from. Both tests read the
 * current hash first, so their first save is based on whatever is already stored. The tests check
 * reads by a cashier, the list, the schema header and refusals by role. They also check that stale
 * or refused saves leave the stored hash unchanged.
 */
package bg.market.sales.layouts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** The saved look of one module: read, list, and the checked, optimistic save. */
class ModuleLookControllerTest extends IntegrationTest {

    private static final String URL = "/api/till-layouts/modules/REPORTS";

    /** The stored look's hash, or null when the module has none yet (the test database is shared). */
    private String currentSha() throws Exception {
        // The status is read from a raw request instead of through call because a module with no
        // look yet answers 404. In that case null goes out as the base of the first save.
        int status = mvc.perform(get(URL).header("Authorization", TestTokens.bearer(ADMIN)))
                .andReturn().getResponse().getStatus();
        return status == 404 ? null : call(ADMIN, HttpMethod.GET, URL, null, 200).get("sha256").asText();
    }

    private static Map<String, Object> look(int schema, String document, String base) {
        Map<String, Object> body = new HashMap<>();
        body.put("schemaVersion", schema);
        body.put("document", document);
        body.put("baseSha256", base);
        body.put("till", "Каса 2");
        return body;
    }

    /**
     * The text is pasted into the JSON unescaped, so it must hold no quote or backslash. The tests
     * pass only letters, digits and spaces.
     */
    private static String document(String text) {
        return "{\"schema\":2,\"module\":\"REPORTS\",\"nodes\":[{\"key\":{\"s\":\"Отчети\",\"a\":\"top\","
                + "\"k\":\"Label\",\"t\":\"Период\"},\"text\":\"" + text + "\"}]}";
    }

    @Test
    void lookIsSavedReadAndListedWithTheSchemaHeader() throws Exception {
        // The random suffix makes this document differ from any earlier run, so the cashier's
        // contains check later shows that this save was read back.
        String text = "Период " + UUID.randomUUID().toString().substring(0, 6);
        JsonNode saved = call(ADMIN, HttpMethod.PUT, URL, look(2, document(text), currentSha()), 200);
        // The response's updatedOn echoes the till sent in the body, here "Каса 2".
        assertThat(saved.get("updatedOn").asText()).isEqualTo("Каса 2");

        mvc.perform(get(URL).header("Authorization", TestTokens.bearer(CASHIER)))
                .andExpect(header().string("X-Module-Look-Schema", "2"));
        assertThat(call(CASHIER, HttpMethod.GET, URL, null, 200).get("document").asText()).contains(text);
        assertThat(call(CASHIER, HttpMethod.GET, "/api/till-layouts/modules", null, 200).findValuesAsText("module"))
                .contains("REPORTS");
        // An unknown module name is answered as a bad request, not as a 404.
        call(ADMIN, HttpMethod.GET, "/api/till-layouts/modules/NOPE", null, 400);
        // The base hash is the fresh one, so the 403 comes from the cashier role and not from
        // staleness.
        call(CASHIER, HttpMethod.PUT, URL, look(2, document(text), saved.get("sha256").asText()), 403);
    }

    @Test
    void staleBaseAndRefusedDocumentsChangeNothing() throws Exception {
        // Two saves in a row, the second based on the first's hash. Once "after" exists, "before"
        // is stale.
        String before = call(ADMIN, HttpMethod.PUT, URL, look(2, document("А"), currentSha()), 200)
                .get("sha256").asText();
        String after = call(ADMIN, HttpMethod.PUT, URL, look(2, document("Б"), before), 200).get("sha256").asText();

        // This save starts from the replaced hash "before", so it is refused with 409.
        call(ADMIN, HttpMethod.PUT, URL, look(2, document("В"), before), 409);
        // Layout of a form grid is a version 2 rule; a document naming another module is refused.
        call(ADMIN, HttpMethod.PUT, URL,
                look(1, "{\"schema\":1,\"module\":\"REPORTS\",\"formGrid\":{\"gap\":4}}", after), 400);
        call(ADMIN, HttpMethod.PUT, URL, look(2, "{\"schema\":2,\"module\":\"ORDERS\"}", after), 400);
        // The body declares version 2 but the document says schema 1, and that mismatch is
        // refused.
        call(ADMIN, HttpMethod.PUT, URL, look(2, "{\"schema\":1,\"module\":\"REPORTS\"}", after), 400);
        // The hash still equals "after", which shows that none of the four refused saves wrote
        // anything.
        assertThat(call(ADMIN, HttpMethod.GET, URL, null, 200).get("sha256").asText()).isEqualTo(after);
    }
}
