/*
 * Tests the till layout endpoints, which are keyed by a UUID the client chooses. A PUT creates or
 * replaces a layout and needs the hash of the version it replaces. A GET reads the layout, the
 * list leaves documents out, and DELETE only marks a layout deleted. Each layout test picks a
 * fresh id, so it starts with nothing stored and uses null as its first base. The image test
 * uploads a small PNG as an asset. It checks that the same bytes uploaded again give the same id,
 * that the served bytes and content type match, and that non-image bytes are refused.
 */
package bg.market.sales.layouts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;

/** Till layouts: list, read, optimistic save, soft delete, and the images placed on them. */
class TillLayoutControllerTest extends IntegrationTest {

    /**
     * Always sends schema version 1. The base may be null only for the first save of an id.
     */
    private static Map<String, Object> layout(String name, String document, String base) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("schemaVersion", 1);
        body.put("document", document);
        body.put("baseSha256", base);
        return body;
    }

    @Test
    void layoutIsSavedReadListedAndDeleted() throws Exception {
        UUID id = UUID.randomUUID();
        String url = "/api/till-layouts/" + id;
        // The id is new, so a null base is accepted.
        JsonNode saved = call(ADMIN, HttpMethod.PUT, url, layout("Каса отпред", "{\"tiles\":[]}", null), 200);
        // 64 characters is the hex length of a SHA-256 digest.
        assertThat(saved.get("sha256").asText()).hasSize(64);
        // 12 is the byte length of {"tiles":[]}: two braces, seven for the quoted key, a colon and
        // two brackets.
        assertThat(saved.get("sizeBytes").asInt()).isEqualTo(12);

        assertThat(call(CASHIER, HttpMethod.GET, url, null, 200).get("document").asText()).isEqualTo("{\"tiles\":[]}");
        JsonNode list = call(CASHIER, HttpMethod.GET, "/api/till-layouts", null, 200);
        assertThat(list.findValuesAsText("id")).contains(id.toString());
        // List entries are summaries, so even the first entry carries no document field.
        assertThat(list.get(0).has("document")).isFalse();

        // This is a soft delete: the answer is 200 with deleted true, and the layout stays
        // readable with the same flag.
        JsonNode deleted = call(ADMIN, HttpMethod.DELETE, url, null, 200);
        assertThat(deleted.get("deleted").asBoolean()).isTrue();
        assertThat(call(ADMIN, HttpMethod.GET, url, null, 200).get("deleted").asBoolean()).isTrue();
        // A cashier may read layouts but not save them, so the save is refused with 403 whatever
        // the body.
        call(CASHIER, HttpMethod.PUT, url, layout("x", "{}", null), 403);
    }

    @Test
    void saveNeedsTheVersionItStartedFrom() throws Exception {
        UUID id = UUID.randomUUID();
        String url = "/api/till-layouts/" + id;
        String first = call(ADMIN, HttpMethod.PUT, url, layout("Изглед А", "{\"a\":1}", null), 200)
                .get("sha256").asText();
        String second = call(ADMIN, HttpMethod.PUT, url, layout("Изглед А", "{\"a\":2}", first), 200)
                .get("sha256").asText();
        // A save based on the first version, or on none, is refused and changes nothing.
        call(ADMIN, HttpMethod.PUT, url, layout("Изглед А", "{\"a\":3}", first), 409);
        // Once the id has a stored layout, a null base counts as stale too, so only "second" can
        // be the base of the next save.
        call(ADMIN, HttpMethod.PUT, url, layout("Изглед А", "{\"a\":3}", null), 409);
        assertThat(call(ADMIN, HttpMethod.GET, url, null, 200).get("sha256").asText()).isEqualTo(second);
        // A document naming another id or schema is refused.
        call(ADMIN, HttpMethod.PUT, url,
                layout("Изглед А", "{\"id\":\"" + UUID.randomUUID() + "\"}", second), 400);
        // A JSON array is not a layout object and is refused as a bad request.
        call(ADMIN, HttpMethod.PUT, url, layout("Изглед А", "[1]", second), 400);
    }

    @Test
    void partialSaveKeepsTheUnsentFields() throws Exception {
        UUID id = UUID.randomUUID();
        String url = "/api/till-layouts/" + id;
        String sha = call(ADMIN, HttpMethod.PUT, url, layout("Преди", "{\"b\":1}", null), 200)
                .get("sha256").asText();
        // Only the name is sent: the @NotBlank document is not sent and keeps what is stored.
        JsonNode renamed = call(ADMIN, HttpMethod.PUT, url,
                Map.of("name", "След", "baseSha256", sha), 200);
        assertThat(renamed.get("name").asText()).isEqualTo("След");
        assertThat(renamed.get("document").asText()).isEqualTo("{\"b\":1}");
        // schemaVersion was not sent either, so it keeps the stored value 1.
        assertThat(renamed.get("schemaVersion").asInt()).isEqualTo(1);
        // A sent blank name is still refused by validation.
        call(ADMIN, HttpMethod.PUT, url, Map.of("name", " ", "baseSha256", sha), 400);
    }

    @Test
    void imageIsUploadedOnceAndServed() throws Exception {
        // The image is 3 by 2 with one pixel set from a random value. The PNG bytes therefore
        // differ from earlier runs, and the first upload is a new asset.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, UUID.randomUUID().hashCode());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        MockMultipartFile file = new MockMultipartFile("file", "logo.png", "image/png", png.toByteArray());

        // The multipart request sends the PNG under the field name "file".
        String answer = mvc.perform(multipart("/api/till-layouts/assets").file(file)
                        .header("Authorization", TestTokens.bearer(ADMIN)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        JsonNode asset = json.readTree(answer);
        // Width, height and media type match the uploaded 3 by 2 PNG.
        assertThat(asset.get("width").asInt()).isEqualTo(3);
        assertThat(asset.get("height").asInt()).isEqualTo(2);
        assertThat(asset.get("mediaType").asText()).isEqualTo("image/png");

        String again = mvc.perform(multipart("/api/till-layouts/assets").file(file)
                        .header("Authorization", TestTokens.bearer(ADMIN)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        // The same bytes uploaded again return the existing asset's id instead of a new one.
        assertThat(json.readTree(again).get("id").asText()).isEqualTo(asset.get("id").asText());

        byte[] served = mvc.perform(get("/api/till-layouts/assets/" + asset.get("id").asText())
                        .header("Authorization", TestTokens.bearer(CASHIER)))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "image/png"))
                .andReturn().getResponse().getContentAsByteArray();
        // The served body must equal the uploaded PNG byte for byte.
        assertThat(served).isEqualTo(png.toByteArray());

        // The name and declared type say PNG, but the bytes do not form an image. The upload is
        // refused with 400, so the declared type alone is not enough.
        MockMultipartFile notImage = new MockMultipartFile("file", "a.png", "image/png", "BM-not-an-image".getBytes());
        mvc.perform(multipart("/api/till-layouts/assets").file(notImage)
                        .header("Authorization", TestTokens.bearer(ADMIN)))
                .andExpect(status().isBadRequest());
    }
}
