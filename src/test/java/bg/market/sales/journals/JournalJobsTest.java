/*
 * Integration tests of the food-safety journal API. Each test creates its own journal through
 * ADMIN, with a random-suffixed name, then drives entries, deliveries, protocols, PDFs,
 * attachments and archives as WAREHOUSE, CASHIER or ADMIN. These go through the inherited
 * call(...) helper, or through MockMvc for binary and multipart requests. The product-service
 * client is the mock `products`, stubbed per test to decide each article's storage. Journals
 * chosen by kind are switched off in finally, so they no longer compete with a later test's
 * journal of the same kind. JdbcTemplate is used directly only to backdate a journal's activation
 * and to close shifts left open.
 */
package bg.market.sales.journals;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;
import bg.market.sales.client.ProductServiceClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import feign.FeignException;
import feign.Request;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;

/**
 * The food-safety journal jobs through /api/journals: definitions, today's tasks, entries,
 * incoming delivery control, pest-control protocols, the day and its PDF, attachments and the
 * daily archive.
 */
class JournalJobsTest extends IntegrationTest {

    private static final String URL = "/api/journals";

    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Dates are taken in the Europe/Sofia zone, so the ?date= and /day/ URLs name the same day the
     * service gives the entries just made.
     */
    private static LocalDate today() {
        return LocalDate.now(ZoneId.of("Europe/Sofia"));
    }

    /**
     * Eight characters of a random UUID keep names distinct between tests and runs, for example
     * "Дневник TEMPERATURE 1a2b3c4d".
     */
    private static String unique(String name) {
        return name + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The extra arguments are read as key/value pairs: ("max", 8, "unit", "°C") adds max=8 and
     * unit=°C. An odd count would throw on the last key.
     */
    private static Map<String, Object> field(String key, String label, String type, boolean required,
                                             Object... more) {
        // The map is copied into a HashMap because Map.of is immutable and the extra pairs still
        // have to be put.
        Map<String, Object> f = new HashMap<>(Map.of("key", key, "label", label, "type", type,
                "required", required));
        for (int i = 0; i < more.length; i += 2) {
            f.put((String) more[i], more[i + 1]);
        }
        return f;
    }

    /** An active on-demand journal with one fridge (0…4 °C) and a person field. */
    private JsonNode fridgeJournal() throws Exception {
        // There is no schedule and no inTasks flag, so entries are made on demand. The unit's name
        // "1" is also the key of its value in entries, and its 0…4 bounds decide deviations.
        return call(ADMIN, HttpMethod.POST, URL, Map.of(
                "name", unique("Хладилници"), "kind", "TEMPERATURE", "active", true, "onDemand", true,
                "units", List.of(Map.of("name", "1", "minValue", 0, "maxValue", 4)),
                "fields", List.of(field("who", "Измерил", "PERSON", false))), 201);
    }

    /** A journal of this kind with this form, sorted ahead of the seed journals. */
    private JsonNode journalOfKind(String kind, List<Map<String, Object>> fields) throws Exception {
        // sortOrder -1 puts this journal ahead of the seed journals, which is why the delivery and
        // pest-control endpoints file into it, as the journalId assertions check.
        return call(ADMIN, HttpMethod.POST, URL, Map.of("name", unique("Дневник " + kind), "kind", kind,
                "active", true, "inTasks", true, "onDemand", true, "sortOrder", -1, "fields", fields), 201);
    }

    /**
     * The name is sent again with active=false; because updates are partial, everything else stays
     * as it was.
     */
    private void switchOff(JsonNode journal) throws Exception {
        call(ADMIN, HttpMethod.PUT, URL + "/" + journal.get("id").asText(),
                Map.of("name", journal.get("name").asText(), "active", false), 200);
    }

    /**
     * Always posts as WAREHOUSE. A null corrective leaves the key out of the body rather than
     * sending null, and status is the HTTP status call(...) must see.
     */
    private JsonNode entry(JsonNode journal, Map<String, String> values, String corrective, int status)
            throws Exception {
        Map<String, Object> body = new HashMap<>(Map.of("values", values));
        if (corrective != null) {
            body.put("correctiveAction", corrective);
        }
        return call(WAREHOUSE, HttpMethod.POST, URL + "/" + journal.get("id").asText() + "/entries", body, status);
    }

    /**
     * Returns raw bytes for the binary endpoints, which call(...) would try to read as JSON. It
     * requires 200 and the exact Content-Type.
     */
    private byte[] bytes(String url, String role, String contentType) throws Exception {
        return mvc.perform(get(url).header("Authorization", TestTokens.bearer(role)))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", contentType))
                .andReturn().getResponse().getContentAsByteArray();
    }

    private static String pdfText(byte[] pdf) throws Exception {
        // The first five bytes must be the PDF header before the document is parsed at all.
        assertThat(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF-");
        PdfReader reader = new PdfReader(pdf);
        try {
            StringBuilder text = new StringBuilder();
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            // PdfReader numbers pages from 1, so the loop runs from 1 to the page count inclusive.
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(extractor.getTextFromPage(page)).append('\n');
            }
            return text.toString();
        } finally {
            // Closing in finally releases the reader even when text extraction throws.
            reader.close();
        }
    }

    // ---- Jobs ------------------------------------------------------------------------------

    @Test
    void defineEditAndListJournals() throws Exception {
        JsonNode created = fridgeJournal();
        String id = created.get("id").asText();
        assertThat(created.get("kind").asText()).isEqualTo("TEMPERATURE");
        assertThat(created.get("active").asBoolean()).isTrue();

        // A partial update changes only what it sends.
        JsonNode edited = call(ADMIN, HttpMethod.PUT, URL + "/" + id, Map.of(
                "name", created.get("name").asText() + " (склад)", "instructions", "Мери сутрин."), 200);
        // Only name and instructions were sent, yet units, fields and active come back unchanged.
        assertThat(edited.get("instructions").asText()).isEqualTo("Мери сутрин.");
        assertThat(edited.get("units").get(0).get("maxValue").decimalValue()).isEqualByComparingTo("4");
        assertThat(edited.get("fields").get(0).get("key").asText()).isEqualTo("who");
        assertThat(edited.get("active").asBoolean()).isTrue();

        // The list holds it and the seed journals, each of its kind.
        Map<String, String> kinds = new HashMap<>();
        // The list also holds journals made by other tests, so it is gathered into an id-to-kind
        // map and checked by key.
        call(CASHIER, HttpMethod.GET, URL, null, 200).forEach(j -> kinds.put(j.get("id").asText(),
                j.get("kind").asText()));
        assertThat(kinds).containsKey(id)
                .containsEntry("a2000000-0000-0000-0000-000000000001", "TEMPERATURE")
                .containsEntry("a2000000-0000-0000-0000-000000000002", "INCOMING_CONTROL")
                .containsEntry("a2000000-0000-0000-0000-000000000006", "TRAINING")
                .containsEntry("a2000000-0000-0000-0000-000000000007", "PEST_CONTROL");
        // Only an admin defines journals.
        call(WAREHOUSE, HttpMethod.PUT, URL + "/" + id, Map.of("name", "x"), 403);
    }

    @Test
    void fillEntriesAndReadThemBackWithSuggestions() throws Exception {
        JsonNode journal = fridgeJournal();
        String id = journal.get("id").asText();
        // "3,5", with a decimal comma, is read as 3.5, which lies inside 0…4, so there is no
        // deviation; the value is stored exactly as typed.
        JsonNode made = entry(journal, Map.of("1", "3,5", "who", "Мария Иванова"), null, 200);
        assertThat(made.get("deviation").asBoolean()).isFalse();
        assertThat(made.get("values").get("1").asText()).isEqualTo("3,5");
        // completedBy is the name from the WAREHOUSE token, not the value of the "who" field.
        assertThat(made.get("completedBy").asText()).isEqualTo("Тест WAREHOUSE");

        // Suggestions are keyed by field and offer values typed before, so the person just entered
        // is the first one for "who".
        JsonNode suggestions = call(WAREHOUSE, HttpMethod.GET, URL + "/" + id + "/suggestions", null, 200);
        assertThat(suggestions.get("who").get(0).asText()).isEqualTo("Мария Иванова");

        // Filtering by both date and journalId leaves exactly the one entry made above.
        JsonNode entries = call(WAREHOUSE, HttpMethod.GET,
                URL + "/entries?date=" + today() + "&journalId=" + id, null, 200);
        assertThat(entries).hasSize(1);
        assertThat(entries.get(0).get("id").asText()).isEqualTo(made.get("id").asText());

        JsonNode day = call(WAREHOUSE, HttpMethod.GET, URL + "/day?date=" + today(), null, 200);
        assertThat(day.get("today").asBoolean()).isTrue();
        JsonNode mine = null;
        // The day view lists every journal, so this one is found by its id.
        for (JsonNode j : day.get("journals")) {
            if (j.get("journalId").asText().equals(id)) {
                mine = j;
            }
        }
        assertThat(mine).isNotNull();
        assertThat(mine.get("entries")).hasSize(1);
    }

    @Test
    void recordIncomingDeliveryWithStorageFromProductService() throws Exception {
        // The delivery endpoint fills these keys from the delivery body. "max" gives the upper
        // limits of 8 for chilled goods and -18 for frozen ones, and "Нарушена" in deviationValues
        // marks a deviation.
        JsonNode journal = journalOfKind("INCOMING_CONTROL", List.of(
                field("supplier", "Доставчик", "TEXT", true),
                field("goods", "Стока", "TEXT", false),
                field("temperature", "Температура (охладени)", "NUMBER", false, "max", 8, "unit", "°C"),
                field("temperatureFrozen", "Температура (замразени)", "NUMBER", false, "max", -18, "unit", "°C"),
                field("packaging", "Опаковка", "CHOICE", false, "choices", List.of("Здрава", "Нарушена"),
                        "deviationValues", List.of("Нарушена")),
                field("kind", "Вид на доставката", "CHOICE", false,
                        "choices", List.of("Храни", "Спомагателни материали", "Храни и материали"))));
        try {
            UUID chilled = UUID.randomUUID();
            UUID frozen = UUID.randomUUID();
            // The batch storage lookup is stubbed: the chilled article is PLUS_2_8 and the frozen
            // one BELOW_MINUS_18, which decides which temperature field each line's reading goes
            // into.
            when(products.getStorages(anyList(), any())).thenReturn(List.of(
                    new ProductServiceClient.ArticleStorageView(chilled, List.of(), List.of(), "PLUS_2_8"),
                    new ProductServiceClient.ArticleStorageView(frozen, List.of(), List.of(), "BELOW_MINUS_18")));
            UUID delivery = UUID.randomUUID();
            // The deliveryId is what makes a second post of this body return the same entry. Each
            // line's articleId is what the storage lookup is asked about.
            Map<String, Object> body = Map.of("deliveryId", delivery, "supplierName", "Млечни ЕООД",
                    "documentNumber", "123", "receivedBy", "Петър Георгиев", "lines", List.of(
                            Map.of("articleName", "Кисело мляко", "quantity", 20, "receivedTemperature", -2,
                                    "packagingOk", true, "labelOk", true, "articleId", chilled),
                            Map.of("articleName", "Сладолед", "quantity", 5, "receivedTemperature", -20,
                                    "packagingOk", true, "labelOk", true, "articleId", frozen)));
            JsonNode result = call(WAREHOUSE, HttpMethod.POST, URL + "/incoming-control/deliveries", body, 200);
            assertThat(result.get("recorded").asBoolean()).isTrue();
            JsonNode entry = result.get("entry");
            // -2 °C is read as chilled only because product-service says so; unknown, it would wait.
            assertThat(entry.get("pending").asBoolean()).isFalse();
            assertThat(entry.get("journalId").asText()).isEqualTo(journal.get("id").asText());
            // -2 lands in temperature and -20 in temperatureFrozen, following each article's
            // storage. kind becomes the first choice, "Храни".
            assertThat(entry.get("values").get("temperature").asText()).isEqualTo("-2");
            assertThat(entry.get("values").get("temperatureFrozen").asText()).isEqualTo("-20");
            assertThat(entry.get("values").get("kind").asText()).isEqualTo("Храни");
            // The second line, stored BELOW_MINUS_18, is reported with storage FROZEN.
            assertThat(entry.get("goods").get(1).get("storage").asText()).isEqualTo("FROZEN");

            // The same delivery again is not recorded twice.
            JsonNode again = call(WAREHOUSE, HttpMethod.POST, URL + "/incoming-control/deliveries", body, 200);
            // The second post finds the entry already made for this deliveryId and returns it.
            assertThat(again.get("entry").get("id").asText()).isEqualTo(entry.get("id").asText());
            // A cashier may not post deliveries.
            call(CASHIER, HttpMethod.POST, URL + "/incoming-control/deliveries", body, 403);
        } finally {
            // Switching off in finally keeps this journal from receiving deliveries in later
            // tests, even when an assertion fails.
            switchOff(journal);
        }
    }

    @Test
    void deliveryLooksArticlesUpOneByOneWhenTheBatchLookupIsMissing() throws Exception {
        // product-service without the batch endpoint: each article and the group names are read.
        UUID cleaners = UUID.randomUUID();
        // The current food-group map is read, extended and written back whole, so the mappings
        // already stored survive the PUT.
        List<Object> map = new ArrayList<>();
        call(ADMIN, HttpMethod.GET, "/api/haccp/food-group-map", null, 200).forEach(map::add);
        // The cleaners' group is mapped to foodGroup "-"; the result below shows that an article
        // of that group then counts toward "Спомагателни материали".
        map.add(Map.of("articleGroupId", cleaners, "foodGroup", "-"));
        call(ADMIN, HttpMethod.PUT, "/api/haccp/food-group-map", map, 200);
        UUID soap = UUID.randomUUID();
        // A FeignException.NotFound from the batch endpoint makes the service fall back to one
        // lookup per article.
        when(products.getStorages(anyList(), any())).thenThrow(new FeignException.NotFound("Not Found",
                Request.create(Request.HttpMethod.GET, "/api/products/storage", Map.of(), null,
                        StandardCharsets.UTF_8, null), null, null));
        // Group names are served so that the name returned for the article can be matched to the
        // group id mapped above.
        when(products.getArticleGroups(any())).thenReturn(List.of(
                new ProductServiceClient.ArticleGroupView(cleaners, "Почистващи препарати")));
        // The per-article answer gives no first list, the group name, and ROOM_TEMPERATURE.
        when(products.getStorage(eq(soap), any())).thenReturn(new ProductServiceClient.ArticleStorageView(
                soap, null, List.of("Почистващи препарати"), "ROOM_TEMPERATURE"));

        JsonNode journal = journalOfKind("INCOMING_CONTROL", List.of(
                field("supplier", "Доставчик", "TEXT", true),
                field("kind", "Вид на доставката", "CHOICE", false,
                        "choices", List.of("Храни", "Спомагателни материали", "Храни и материали"))));
        try {
            JsonNode entry = call(WAREHOUSE, HttpMethod.POST, URL + "/incoming-control/deliveries", Map.of(
                    "deliveryId", UUID.randomUUID(), "supplierName", "Хигиена АД", "lines", List.of(
                            Map.of("articleName", "Сапун", "quantity", 12, "packagingOk", true, "labelOk", true,
                                    "articleId", soap))), 200).get("entry");
            // With only a cleaners' article in the delivery, kind is "Спомагателни материали".
            assertThat(entry.get("values").get("kind").asText()).isEqualTo("Спомагателни материали");
            // ROOM_TEMPERATURE is reported as storage NOT_COLD.
            assertThat(entry.get("goods").get(0).get("storage").asText()).isEqualTo("NOT_COLD");
        } finally {
            switchOff(journal);
        }
    }

    @Test
    void uncheckedDeliveryWaitsAndIsCompletedOnSite() throws Exception {
        JsonNode journal = journalOfKind("INCOMING_CONTROL", List.of(
                field("supplier", "Доставчик", "TEXT", true),
                field("packaging", "Опаковка", "CHOICE", false, "choices", List.of("Здрава", "Нарушена"),
                        "deviationValues", List.of("Нарушена"))));
        try {
            String id = journal.get("id").asText();
            // No answer for the packaging: the entry waits for the check on site.
            JsonNode result = call(WAREHOUSE, HttpMethod.POST, URL + "/incoming-control/deliveries", Map.of(
                    "deliveryId", UUID.randomUUID(), "supplierName", "Зеленчуци ООД",
                    "lines", List.of(Map.of("articleName", "Домати", "quantity", 10))), 200);
            JsonNode waiting = result.get("entry");
            // The delivery body gives no packaging answer, so the entry is made but marked
            // pending.
            assertThat(waiting.get("pending").asBoolean()).isTrue();
            String entryId = waiting.get("id").asText();

            // unfinished=true makes the pending list include entries still waiting for completion.
            JsonNode pending = call(WAREHOUSE, HttpMethod.GET, URL + "/pending?unfinished=true", null, 200);
            assertThat(pending.findValuesAsText("entryId")).contains(entryId);

            // A deviation needs a corrective action, then the entry is complete.
            String complete = URL + "/" + id + "/entries/" + entryId + "/complete";
            // "Нарушена" is a deviation value, so completing without a correctiveAction is refused
            // with 400.
            call(WAREHOUSE, HttpMethod.POST, complete, Map.of("values", Map.of("packaging", "Нарушена")), 400);
            JsonNode done = call(WAREHOUSE, HttpMethod.POST, complete, Map.of(
                    "values", Map.of("packaging", "Нарушена"), "correctiveAction", "Върната на доставчика"), 200);
            assertThat(done.get("pending").asBoolean()).isFalse();
            assertThat(done.get("deviation").asBoolean()).isTrue();
            // The supplier filled in from the delivery's supplierName stays on the entry after
            // completion.
            assertThat(done.get("values").get("supplier").asText()).isEqualTo("Зеленчуци ООД");
        } finally {
            switchOff(journal);
        }
    }

    @Test
    void filePestControlProtocolWithItsImage() throws Exception {
        JsonNode journal = journalOfKind("PEST_CONTROL", List.of(
                field("company", "Фирма", "TEXT", true),
                field("protocol", "Протокол №", "TEXT", true),
                field("type", "Вид обработка", "CHOICE", true,
                        "choices", List.of("Дезинсекция", "Дератизация", "Дезинсекция и дератизация")),
                field("date", "Дата", "DATE", true)));
        try {
            // A short byte array is sent as the image; the attachment made from it is recorded
            // with media type image/png, as asserted below.
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};
            // The treatment type names both treatments in a different case and order from the
            // choices, yet it is stored as the choice "Дезинсекция и дератизация". sourceId
            // identifies the protocol when it is filed again.
            Map<String, Object> body = Map.of("sourceId", UUID.randomUUID(), "contractorName", "Бета ДДД ЕООД",
                    "protocolNumber", "№ 45", "treatmentType", "дератизация и дезинсекция",
                    "date", today().toString(), "fileName", "protokol.png", "image", png);
            // ADMIN files the protocol, and it lands in this test's journal because of its
            // sortOrder.
            JsonNode filed = call(ADMIN, HttpMethod.POST, URL + "/pest-control/protocols", body, 200);
            assertThat(filed.get("journalId").asText()).isEqualTo(journal.get("id").asText());
            assertThat(filed.get("owed")).isEmpty();
            // The image was stored as an attachment, so attachmentId is set.
            assertThat(filed.get("attachmentId").isNull()).isFalse();

            JsonNode entries = call(ADMIN, HttpMethod.GET,
                    URL + "/entries?date=" + today() + "&journalId=" + journal.get("id").asText(), null, 200);
            JsonNode values = entries.get(0).get("values");
            assertThat(values.get("type").asText()).isEqualTo("Дезинсекция и дератизация");
            assertThat(values.get("company").asText()).isEqualTo("Бета ДДД ЕООД");
            assertThat(entries.get(0).get("attachments").get(0).get("mediaType").asText()).isEqualTo("image/png");

            // Filing the same reading again returns the same entry.
            JsonNode again = call(ADMIN, HttpMethod.POST, URL + "/pest-control/protocols", body, 200);
            // The same sourceId returns the entryId of the first filing instead of a new entry.
            assertThat(again.get("entryId").asText()).isEqualTo(filed.get("entryId").asText());
        } finally {
            switchOff(journal);
        }
    }

    @Test
    void dayPdfIsARealPdfWithCyrillicText() throws Exception {
        JsonNode journal = fridgeJournal();
        entry(journal, Map.of("1", "2"), null, 200);
        // The day's PDF is read as raw bytes and scanned for /BaseFont /XXXXXX+Name entries. The
        // six capitals are the PDF font-subset tag, and group 1 keeps the name after the plus, so
        // both the regular and the bold face must be embedded.
        byte[] pdf = bytes(URL + "/day/" + today() + "/pdf", WAREHOUSE, "application/pdf");
        // The configured DejaVu Sans, and its bold for the headings.
        assertThat(Pattern.compile("/BaseFont\\s*/[A-Z]{6}\\+([A-Za-z-]+)")
                .matcher(new String(pdf, StandardCharsets.ISO_8859_1)).results().map(m -> m.group(1)).toList())
                .contains("DejaVuSans", "DejaVuSans-Bold");
        // Finding the Cyrillic journal name in the extracted text shows that the embedded glyphs
        // map back to text.
        assertThat(pdfText(pdf)).contains(journal.get("name").asText());
    }

    @Test
    void uploadListAndDownloadAttachments() throws Exception {
        JsonNode journal = fridgeJournal();
        String id = journal.get("id").asText();
        // A minimal body that starts with a PDF header; the random UUID makes each run's file
        // different.
        byte[] pdf = ("%PDF-1.4\n" + UUID.randomUUID() + "\n%%EOF").getBytes(StandardCharsets.US_ASCII);
        // The multipart part must be named "file"; title and validUntil are sent as form
        // parameters, and the JSON answer is parsed with the inherited json mapper.
        String body = mvc.perform(multipart(URL + "/" + id + "/attachments")
                        .file(new MockMultipartFile("file", "удостоверение.pdf", "application/pdf", pdf))
                        .param("title", "Удостоверение").param("validUntil", today().plusYears(1).toString())
                        .header("Authorization", TestTokens.bearer(WAREHOUSE)))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        JsonNode uploaded = json.readTree(body);
        assertThat(uploaded.get("mediaType").asText()).isEqualTo("application/pdf");
        // sizeBytes equals the number of bytes uploaded.
        assertThat(uploaded.get("sizeBytes").asLong()).isEqualTo(pdf.length);

        JsonNode list = call(WAREHOUSE, HttpMethod.GET, URL + "/" + id + "/attachments", null, 200);
        assertThat(list).hasSize(1);
        assertThat(list.get(0).get("title").asText()).isEqualTo("Удостоверение");

        byte[] back = bytes(URL + "/attachments/" + uploaded.get("id").asText(), WAREHOUSE, "application/pdf");
        // The download returns exactly the uploaded bytes.
        assertThat(back).isEqualTo(pdf);
        // An unknown attachment id answers 404.
        call(WAREHOUSE, HttpMethod.GET, URL + "/attachments/" + UUID.randomUUID(), null, 404);

        // Only PDF, JPEG and PNG are taken.
        mvc.perform(multipart(URL + "/" + id + "/attachments")
                        .file(new MockMultipartFile("file", "a.txt", "text/plain", "hello".getBytes()))
                        .header("Authorization", TestTokens.bearer(WAREHOUSE)))
                .andExpect(status().isBadRequest());
    }

    @Test
    void generateListAndDownloadTheDailyArchive() throws Exception {
        JsonNode journal = fridgeJournal();
        entry(journal, Map.of("1", "1"), null, 200);
        // Generating needs a day with content, so one entry is made first; created is true and the
        // archive is returned.
        JsonNode result = call(ADMIN, HttpMethod.POST, URL + "/archive/" + today() + "/generate", null, 200);
        assertThat(result.get("created").asBoolean()).isTrue();
        JsonNode archive = result.get("archive");
        // A version made on request is tagged MANUAL.
        assertThat(archive.get("reason").asText()).isEqualTo("MANUAL");

        // Nothing new since: no new version.
        JsonNode same = call(ADMIN, HttpMethod.POST, URL + "/archive/" + today() + "/generate", null, 200);
        assertThat(same.get("created").asBoolean()).isFalse();

        JsonNode list = call(WAREHOUSE, HttpMethod.GET, URL + "/archive?from=" + today() + "&to=" + today(), null, 200);
        assertThat(list.findValuesAsText("id")).contains(archive.get("id").asText());
        JsonNode day = call(WAREHOUSE, HttpMethod.GET, URL + "/day?date=" + today(), null, 200);
        // The day view also lists the archive made for that day.
        assertThat(day.get("archives").findValuesAsText("id")).contains(archive.get("id").asText());
        byte[] pdf = bytes(URL + "/archive/" + archive.get("id").asText() + "/pdf", WAREHOUSE, "application/pdf");
        assertThat(pdfText(pdf)).contains(journal.get("name").asText());

        // Only ADMIN may generate an archive, and a future date is refused with 400.
        call(WAREHOUSE, HttpMethod.POST, URL + "/archive/" + today() + "/generate", null, 403);
        call(ADMIN, HttpMethod.POST, URL + "/archive/" + today().plusDays(1) + "/generate", null, 400);
    }

    // ---- Rules -----------------------------------------------------------------------------

    @Test
    void entryOutsideTheLimitsNeedsACorrectiveAction() throws Exception {
        JsonNode journal = fridgeJournal();
        // 7 lies above the 0…4 limit and has no corrective action, so the entry is refused with
        // 400. The message names the allowed range "0 … 4 °C".
        JsonNode refused = entry(journal, Map.of("1", "7"), null, 400);
        assertThat(refused.toString()).contains("Извън допустимото").contains("допустимо 0 … 4 °C");
        // A value that is not a number is refused even when a corrective action is given.
        entry(journal, Map.of("1", "седем"), "x", 400);
        entry(journal, Map.of("who", "Мария"), "x", 400);  // the fridge is required

        // -0,5 lies below 0, so it is a deviation. With a corrective action it is accepted, and
        // both the entry and its item are flagged.
        JsonNode kept = entry(journal, Map.of("1", "-0,5"), "Термостатът е нагласен", 200);
        assertThat(kept.get("deviation").asBoolean()).isTrue();
        assertThat(kept.get("items").get(0).get("deviation").asBoolean()).isTrue();
        assertThat(kept.get("correctiveAction").asText()).isEqualTo("Термостатът е нагласен");
    }

    @Test
    void pendingListFollowsTheSchedule() throws Exception {
        // Enum names such as MONDAY for today and for the next weekday; plus(1) wraps from SUNDAY
        // to MONDAY.
        String weekday = today().getDayOfWeek().toString();
        String otherDay = today().getDayOfWeek().plus(1).toString();
        // The schedule has a check at 00:00 on today's weekday, one at 00:01 on the next weekday,
        // and one at 23:59 every day, since it gives no days. The journal is not onDemand, so
        // entries must match a scheduled check.
        JsonNode journal = call(ADMIN, HttpMethod.POST, URL, Map.of(
                "name", unique("Хладилник по график"), "kind", "TEMPERATURE", "active", true, "inTasks", true,
                "units", List.of(Map.of("name", "Витрина", "minValue", 0, "maxValue", 4)),
                "schedule", List.of(
                        Map.of("time", "00:00", "days", List.of(weekday)),
                        Map.of("time", "00:01", "days", List.of(otherDay)),
                        Map.of("time", "23:59"))), 201);
        String id = journal.get("id").asText();

        // Switched on just now, so the checks of the morning are not owed today.
        assertThat(pendingTimes(id)).isEmpty();

        // Switched on since yesterday: the check at midnight is owed and late, the one of another
        // weekday and the one still to come are not.
        jdbc.update("UPDATE journals SET active_since = active_since - interval '1 day' WHERE id = ?",
                UUID.fromString(id));
        // Scheduled times come back with seconds, as "00:00:00".
        assertThat(pendingTimes(id)).containsExactly("00:00:00");
        JsonNode task = pending(id).get(0);
        assertThat(task.get("overdue").asBoolean()).isTrue();
        // The task lists the unit names to be measured.
        assertThat(task.get("units").get(0).asText()).isEqualTo("Витрина");

        // Filled in, it leaves the list; a second time for the same check is refused.
        JsonNode filled = call(WAREHOUSE, HttpMethod.POST, URL + "/" + id + "/entries",
                Map.of("scheduledTime", "00:00", "values", Map.of("Витрина", "3")), 200);
        // scheduledTime ties the entry to the 00:00 check, and the value is keyed by the unit name
        // "Витрина".
        assertThat(filled.get("scheduledTime").asText()).startsWith("00:00");
        assertThat(pendingTimes(id)).isEmpty();
        call(WAREHOUSE, HttpMethod.POST, URL + "/" + id + "/entries",
                Map.of("scheduledTime", "00:00", "values", Map.of("Витрина", "3")), 400);
        // Outside the schedule, and with no on-demand filling, there is nothing to fill.
        call(WAREHOUSE, HttpMethod.POST, URL + "/" + id + "/entries", Map.of("values", Map.of("Витрина", "3")), 400);
    }

    /**
     * /pending holds the tasks of every journal, so only this journal's are kept, in the order
     * returned.
     */
    private List<JsonNode> pending(String journalId) throws Exception {
        List<JsonNode> mine = new ArrayList<>();
        call(WAREHOUSE, HttpMethod.GET, URL + "/pending", null, 200).forEach(p -> {
            if (p.get("journalId").asText().equals(journalId)) {
                mine.add(p);
            }
        });
        return mine;
    }

    private List<String> pendingTimes(String journalId) throws Exception {
        return pending(journalId).stream().map(p -> p.get("scheduledTime").asText()).toList();
    }

    @Test
    void closingTheLastOpenShiftArchivesTheDay() throws Exception {
        // Shifts other tests left open would keep the day running.
        jdbc.update("UPDATE shifts SET status = 'CLOSED' WHERE status = 'OPEN'");
        // openShift comes from IntegrationTest; two open shifts let the test close one while the
        // other keeps the day running.
        JsonNode first = openShift();
        JsonNode second = openShift();
        JsonNode journal = fridgeJournal();
        entry(journal, Map.of("1", "2,5"), null, 200);
        // Other tests may already have archived today, so the count is compared with this
        // baseline.
        int before = archivesOfToday().size();

        close(first);
        // The 1.5 s pause gives asynchronous archiving time to happen, so that an unchanged count
        // shows that no archive was made.
        Thread.sleep(1500);
        assertThat(archivesOfToday()).hasSize(before);   // another shift is still open

        close(second);
        List<JsonNode> after = archivesOfToday();
        // Polls up to 100 times at 100 ms, about 10 s, because the archive appears some time after
        // the last close returns.
        for (int i = 0; i < 100 && after.size() == before; i++) {
            Thread.sleep(100);
            after = archivesOfToday();
        }
        assertThat(after).hasSize(before + 1);
        // The newest archive is the one with the highest version number.
        JsonNode newest = after.stream().max((a, b) -> a.get("version").asInt() - b.get("version").asInt()).get();
        assertThat(newest.get("reason").asText()).isEqualTo("SHIFT_CLOSE");
        // generatedBy is the user whose close ended the last open shift.
        assertThat(newest.get("generatedBy").asText()).isEqualTo("Тест CASHIER");
    }

    private void close(JsonNode shift) throws Exception {
        // The close is sent by CASHIER with a counted cash amount, and must answer 200.
        call(CASHIER, HttpMethod.POST, "/api/shifts/" + shift.get("id").asText() + "/close",
                Map.of("countedCashAmount", "100.00"), 200);
    }

    private List<JsonNode> archivesOfToday() throws Exception {
        List<JsonNode> list = new ArrayList<>();
        // Lists today's archive versions, reading the range from today to today.
        call(ADMIN, HttpMethod.GET, URL + "/archive?from=" + today() + "&to=" + today(), null, 200).forEach(list::add);
        return list;
    }
}
