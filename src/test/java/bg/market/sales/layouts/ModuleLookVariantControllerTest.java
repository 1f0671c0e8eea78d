/*
 * Exercises named variants of the ORDERS module look and how they move into and out of the shop
 * look served at LOOK. A variant is created by POST, saved by PUT with the hash it starts from,
 * renamed, activated and deleted. Activation and the return to the program look both take the shop
 * look's current hash, read fresh through shopSha each time. The first test follows one variant
 * from creation to deletion. The second checks that a shop look edited directly, not through a
 * variant, is kept as a backup variant when the program look is restored.
 */
package bg.market.sales.layouts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Named looks of a module: create, read, save, rename, put in the shop, and delete. */
class ModuleLookVariantControllerTest extends IntegrationTest {

    private static final String LOOK = "/api/till-layouts/modules/ORDERS";
    private static final String VARIANTS = LOOK + "/variants";

    /**
     * A shop with no ORDERS look answers 404, so the status is checked on a raw request and null
     * is returned as the hash.
     */
    private String shopSha() throws Exception {
        int status = mvc.perform(get(LOOK).header("Authorization", TestTokens.bearer(ADMIN)))
                .andReturn().getResponse().getStatus();
        return status == 404 ? null : call(ADMIN, HttpMethod.GET, LOOK, null, 200).get("sha256").asText();
    }

    private static String document(String text) {
        return "{\"schema\":2,\"module\":\"ORDERS\",\"nodes\":[{\"key\":{\"s\":\"Поръчки\",\"a\":\"top\","
                + "\"k\":\"Button\",\"t\":\"Нова\"},\"text\":\"" + text + "\"}]}";
    }

    /**
     * Builds a body from alternating keys and values. For example, ("name", n, "till", t) gives
     * {name=n, till=t}. Keys must be Strings and the argument count must be even.
     */
    private static Map<String, Object> body(Object... pairs) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    @Test
    void variantGoesThroughItsWholeLife() throws Exception {
        // The random suffix keeps this variant's name apart from variants left by other runs.
        String name = "Изглед " + UUID.randomUUID().toString().substring(0, 6);
        JsonNode made = call(ADMIN, HttpMethod.POST, VARIANTS,
                body("name", name, "schemaVersion", 2, "document", document("Нова"), "till", "Каса 1"), 200);
        String id = made.get("id").asText();
        String url = VARIANTS + "/" + id;
        // A newly created variant is not in use until it is activated.
        assertThat(made.get("inUse").asBoolean()).isFalse();
        assertThat(call(CASHIER, HttpMethod.GET, VARIANTS, null, 200).findValuesAsText("id")).contains(id);
        assertThat(call(CASHIER, HttpMethod.GET, url, null, 200).get("document").asText()).contains("Нова");

        // The hash of this save is kept as the base for the later save made while the variant is
        // in the shop.
        String sha = call(ADMIN, HttpMethod.PUT, url,
                body("schemaVersion", 2, "document", document("Нова поръчка"), "baseSha256", made.get("sha256").asText()),
                200).get("sha256").asText();
        // Saving from the replaced version is refused.
        call(ADMIN, HttpMethod.PUT, url,
                body("schemaVersion", 2, "document", document("Друго"), "baseSha256", made.get("sha256").asText()), 409);
        // Renaming has its own endpoint and is sent without a base hash.
        assertThat(call(ADMIN, HttpMethod.PUT, url + "/name", body("name", name + " 2"), 200).get("name").asText())
                .isEqualTo(name + " 2");

        // Put in the shop: the shop look carries the variant's mark.
        JsonNode activated = call(ADMIN, HttpMethod.POST, url + "/activate", body("baseSha256", shopSha()), 200);
        // The shop document now holds the variant's id, which is the mark tying it to this
        // variant, together with the last saved text.
        assertThat(activated.get("look").get("document").asText()).contains(id).contains("Нова поръчка");
        assertThat(call(ADMIN, HttpMethod.GET, url, null, 200).get("inUse").asBoolean()).isTrue();
        // The look in the shop cannot be deleted, and a save of it reaches the shop.
        call(ADMIN, HttpMethod.DELETE, url, null, 400);
        // The variant is saved with its own latest hash while it is in the shop, and the shop look
        // read from LOOK shows the new text.
        call(ADMIN, HttpMethod.PUT, url,
                body("schemaVersion", 2, "document", document("Поръчай"), "baseSha256", sha), 200);
        assertThat(call(ADMIN, HttpMethod.GET, LOOK, null, 200).get("document").asText()).contains("Поръчай");

        // Back to the program's look: the shop look was this variant unchanged, so no backup is made.
        JsonNode program = call(ADMIN, HttpMethod.POST, VARIANTS + "/program/activate", body("baseSha256", shopSha()), 200);
        assertThat(program.get("backup").isNull()).isTrue();
        // After the program look is restored, the shop document no longer carries the variant's
        // id.
        assertThat(program.get("look").get("document").asText()).doesNotContain(id);

        // Once out of the shop the variant can be deleted. The till goes as a query parameter and
        // the answer is 204 with no body.
        call(ADMIN, HttpMethod.DELETE, url + "?till=Каса 1", null, 204);
        call(ADMIN, HttpMethod.GET, url, null, 404);
        assertThat(call(ADMIN, HttpMethod.GET, VARIANTS, null, 200).findValuesAsText("id")).doesNotContain(id);
    }

    @Test
    void shopLookChangedOutsideAVariantIsKeptAsBackup() throws Exception {
        String own = document("Ръчно " + UUID.randomUUID().toString().substring(0, 6));
        // The shop look is written directly, so it carries no variant mark and differs from every
        // variant.
        call(ADMIN, HttpMethod.PUT, LOOK, body("schemaVersion", 2, "document", own, "baseSha256", shopSha()), 200);
        JsonNode program = call(ADMIN, HttpMethod.POST, VARIANTS + "/program/activate", body("baseSha256", shopSha()), 200);
        JsonNode backup = program.get("backup");
        // The backup is a new variant whose name has a fixed prefix and whose document is exactly
        // the replaced one.
        assertThat(backup.get("name").asText()).startsWith("Предишен изглед ");
        assertThat(call(ADMIN, HttpMethod.GET, VARIANTS + "/" + backup.get("id").asText(), null, 200)
                .get("document").asText()).isEqualTo(own);
        // A stale shop hash changes nothing.
        call(ADMIN, HttpMethod.POST, VARIANTS + "/program/activate", body("baseSha256", "00"), 409);
        // Removes the backup variant this test created.
        call(ADMIN, HttpMethod.DELETE, VARIANTS + "/" + backup.get("id").asText(), null, 204);
    }
}
