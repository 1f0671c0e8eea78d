/*
 * Checks that a HACCP product save keeps allergen codes stored in the database that this program's
 * catalogue does not know. The test adds a product through the whole-list PUT and writes an extra
 * code straight into haccp_products with JdbcTemplate. It then edits the list as the UI would, and
 * expects the sent code upper-cased with the unknown one kept after it.
 */
package bg.market.sales.control;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Codes written by a newer version of the program survive an edit made by this one.
 */
class KeptCodesTest extends IntegrationTest {

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Finds a product by its random name; fails the test when it is absent.
     */
    private JsonNode mine(JsonNode products, String name) {
        for (JsonNode p : products) {
            if (name.equals(p.get("name").asText())) {
                return p;
            }
        }
        throw new AssertionError("no product " + name);
    }

    @Test
    void aProductEditKeepsStoredAllergensTheCatalogueDoesNotKnow() throws Exception {
        String name = "Козунак " + UUID.randomUUID().toString().substring(0, 8);
        // The PUT takes the whole product list, so the current list is fetched and the new product
        // appended, not sent alone.
        ArrayNode products = (ArrayNode) call(ADMIN, HttpMethod.GET, "/api/haccp/products", null, 200);
        products.addObject().put("name", name).put("process", "bakery").putArray("allergens").add("GLUTEN");
        // The saved list answers the product's id, which the direct update below needs.
        String id = mine(call(ADMIN, HttpMethod.PUT, "/api/haccp/products", products.toString(), 200), name)
                .get("id").asText();
        // A newer version stored a code this one does not know.
        jdbc.update("update haccp_products set allergens = ? where id = ?", "GLUTEN,LUPIN_FLOUR", UUID.fromString(id));

        products = (ArrayNode) call(ADMIN, HttpMethod.GET, "/api/haccp/products", null, 200);
        ObjectNode edited = (ObjectNode) mine(products, name);
        edited.putArray("allergens").add("milk"); // this version shows and sends only the codes it knows
        JsonNode saved = mine(call(ADMIN, HttpMethod.PUT, "/api/haccp/products", products.toString(), 200), name);
        assertThat(saved.get("id").asText()).isEqualTo(id);
        // The saved product keeps its id; the lower-case code comes back upper-cased and first,
        // and the stored unknown code follows it.
        assertThat(json.convertValue(saved.get("allergens"), String[].class)).containsExactly("MILK", "LUPIN_FLOUR");
    }
}
