/*
 * Exercises the HACCP endpoints under /api/haccp end to end with MockMvc, mostly through the
 * shared call helper and, for files, through upload, which sends a multipart form with a role
 * token. ADMIN may change things and WAREHOUSE may read; a cashier is refused the workspace. Many
 * lists are replaced whole by a PUT, and several records take partial saves that keep what is not
 * sent. The tests check both, along with trimming, upper-casing and de-duplication of codes and
 * the 400 answers. The database is shared, so tests find their rows by random ids or names.
 */
package bg.market.sales.haccp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

/** The HACCP workspace: profile, journal check and its fixes, editions, papers, people and plan lists. */
class HaccpControllerTest extends IntegrationTest {

    private static final String URL = "/api/haccp";

    /**
     * Dates are taken in the zone HaccpService.SOFIA, so the effectiveFrom, signed and briefing
     * dates compared below use the same today as the service.
     */
    private static LocalDate today() {
        return LocalDate.now(HaccpService.SOFIA);
    }

    /**
     * A small PDF of the header line plus a random UUID, so each call gives a distinct file;
     * re-sending one MockMultipartFile sends identical bytes, which the duplicate upload below
     * relies on.
     */
    private static MockMultipartFile pdf(String name) {
        return new MockMultipartFile("file", name, "application/pdf",
                ("%PDF-1.4\n" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a multipart form as a user with this role and expects the status. */
    private JsonNode upload(String role, String url, MockMultipartFile file, Map<String, String> params,
                            int expectedStatus) throws Exception {
        MockMultipartHttpServletRequestBuilder req = multipart(url).file(file);
        // Each entry becomes a form parameter beside the file part.
        params.forEach(req::param);
        req.header("Authorization", TestTokens.bearer(role));
        String answer = mvc.perform(req).andExpect(status().is(expectedStatus))
                .andReturn().getResponse().getContentAsString();
        // An empty body, such as a 204 gives, becomes a JSON null node rather than a parse error.
        return answer.isEmpty() ? json.nullNode() : json.readTree(answer);
    }

    /**
     * Every save sends the same activities and hours with a note chosen by the caller, so slicing
     * stays among the activities whatever the note.
     */
    private void saveProfile(String note) throws Exception {
        call(ADMIN, HttpMethod.PUT, URL + "/profile", Map.of("answers", Map.of(
                "activities", List.of("PACKED", "SLICING"), "hoursWeekdays", "08:00-20:00", "note", note)), 200);
    }

    /**
     * Matches the row whose fix has this id; path() keeps rows without a fix from throwing, and
     * null means the check no longer offers that fix.
     */
    private static JsonNode row(JsonNode check, String fixId) {
        for (JsonNode row : check.get("rows")) {
            if (row.path("fix").path("id").asText().equals(fixId)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Scans the full journal list for this id; null when it is absent.
     */
    private JsonNode journal(UUID id) throws Exception {
        for (JsonNode j : call(ADMIN, HttpMethod.GET, "/api/journals", null, 200)) {
            if (j.get("id").asText().equals(id.toString())) {
                return j;
            }
        }
        return null;
    }

    @Test
    void profileIsSavedAndTheWorkspaceShowsIt() throws Exception {
        String note = "бележка " + UUID.randomUUID();
        saveProfile(note);
        JsonNode profile = call(WAREHOUSE, HttpMethod.GET, URL + "/profile", null, 200);
        assertThat(profile.get("answers").get("note").asText()).isEqualTo(note);
        // updatedBy is the token's fullName, which TestTokens builds from the role.
        assertThat(profile.get("updatedBy").asText()).isEqualTo("Тест ADMIN");

        JsonNode workspace = call(WAREHOUSE, HttpMethod.GET, URL, null, 200);
        assertThat(workspace.get("profile").get("answers").get("note").asText()).isEqualTo(note);
        // The workspace marks medical data hidden for WAREHOUSE and shown for ADMIN; the people
        // list below hides the same fields from WAREHOUSE.
        assertThat(workspace.get("medicalVisible").asBoolean()).isFalse();
        assertThat(call(ADMIN, HttpMethod.GET, URL, null, 200).get("medicalVisible").asBoolean()).isTrue();

        call(WAREHOUSE, HttpMethod.PUT, URL + "/profile", Map.of("answers", Map.of("note", "x")), 403);
        call(CASHIER, HttpMethod.GET, URL, null, 403);
        // answers must be an object; an array is refused with 400.
        call(ADMIN, HttpMethod.PUT, URL + "/profile", "{\"answers\":[1]}", 400);
    }

    @Test
    void journalCheckFindsAMissingOrSwitchedOffJournalAndTheFixMendsIt() throws Exception {
        saveProfile("check");
        UUID slicer = HaccpIds.templateJournal("SLICER_CLEANING");
        // The template journal may already exist from an earlier run on the shared database, so
        // the missing-journal branch runs only when it is absent.
        if (journal(slicer) == null) {
            // Slicing needs the slicer-cleaning journal; the fix creates it from the template.
            JsonNode check = call(ADMIN, HttpMethod.GET, URL + "/journal-check?fresh=true", null, 200);
            assertThat(row(check, "TEMPLATE:SLICER_CLEANING").get("code").asText()).isEqualTo("JOURNAL_MISSING");
            JsonNode fixed = call(ADMIN, HttpMethod.POST, URL + "/journal-check/fix",
                    Map.of("fixId", "TEMPLATE:SLICER_CLEANING"), 200);
            assertThat(row(fixed.get("check"), "TEMPLATE:SLICER_CLEANING")).isNull();
            assertThat(journal(slicer).get("active").asBoolean()).isTrue();
        }
        // A journal update always names the journal; the rest of it is kept.
        call(ADMIN, HttpMethod.PUT, "/api/journals/" + slicer,
                Map.of("name", journal(slicer).get("name").asText(), "active", false), 200);

        // With the journal switched off, the check reports JOURNAL_OFF at level SERIOUS and offers
        // the fix ACTIVATE: plus the journal id.
        JsonNode check = call(WAREHOUSE, HttpMethod.GET, URL + "/journal-check", null, 200);
        assertThat(check.get("activitiesKnown").asBoolean()).isTrue();
        JsonNode off = row(check, "ACTIVATE:" + slicer);
        assertThat(off.get("code").asText()).isEqualTo("JOURNAL_OFF");
        assertThat(off.get("level").asText()).isEqualTo("SERIOUS");
        JsonNode status = call(WAREHOUSE, HttpMethod.GET, URL + "/journal-check/status", null, 200);
        // The status endpoint reports the same serious count as the full check, and that count
        // must be above zero.
        assertThat(status.get("serious").asInt()).isEqualTo(check.get("serious").asInt()).isPositive();
        assertThat(status.get("profileSaved").asBoolean()).isTrue();

        // WAREHOUSE may read the check, but applying a fix answers 403.
        call(WAREHOUSE, HttpMethod.POST, URL + "/journal-check/fix", Map.of("fixId", "ACTIVATE:" + slicer), 403);
        JsonNode fixed = call(ADMIN, HttpMethod.POST, URL + "/journal-check/fix", Map.of("fixId", "ACTIVATE:" + slicer), 200);
        assertThat(fixed.get("message").asText()).contains("включен");
        assertThat(row(fixed.get("check"), "ACTIVATE:" + slicer)).isNull();
        assertThat(journal(slicer).get("active").asBoolean()).isTrue();
        // A fix the fresh check no longer offers is refused.
        call(ADMIN, HttpMethod.POST, URL + "/journal-check/fix", Map.of("fixId", "ACTIVATE:" + slicer), 400);
        // A body with no fixId is refused with 400.
        call(ADMIN, HttpMethod.POST, URL + "/journal-check/fix", Map.of(), 400);
    }

    @Test
    void editionIsApprovedAndItsSignedDeclarationFiled() throws Exception {
        // A reason of only spaces counts as missing.
        call(ADMIN, HttpMethod.POST, URL + "/editions", Map.of("reason", " "), 400);
        call(WAREHOUSE, HttpMethod.POST, URL + "/editions", Map.of("reason", "Преглед"), 403);
        JsonNode edition = call(ADMIN, HttpMethod.POST, URL + "/editions",
                Map.of("reason", "Годишен преглед", "documents", List.of(" План ", "План", "Инструкция")), 201);
        int number = edition.get("edition").asInt();
        // The three names trim and de-duplicate to two: " План " and "План" become one.
        assertThat(edition.get("documents")).hasSize(2);
        assertThat(edition.get("effectiveFrom").asText()).isEqualTo(today().toString());
        // The edition just made heads the list that WAREHOUSE reads.
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/editions", null, 200).get(0).get("edition").asInt())
                .isEqualTo(number);
        // Right after an edition there are no pending changes; a profile save after it sets
        // pendingChanges.
        assertThat(call(ADMIN, HttpMethod.GET, URL, null, 200).get("pendingChanges").asBoolean()).isFalse();
        saveProfile("после " + UUID.randomUUID());
        assertThat(call(ADMIN, HttpMethod.GET, URL, null, 200).get("pendingChanges").asBoolean()).isTrue();

        String declaration = URL + "/editions/" + number + "/declaration";
        // With no signedAt the declaration is dated today.
        JsonNode first = upload(ADMIN, declaration, pdf("decl.pdf"), Map.of(), 200);
        assertThat(first.get("declarationSignedAt").asText()).isEqualTo(today().toString());
        String firstFile = first.get("declarationFile").asText();
        JsonNode second = upload(ADMIN, declaration, pdf("decl2.pdf"), Map.of("signedAt", today().toString()), 200);
        // A second declaration for the same edition is stored as a new file, not written over the
        // first.
        assertThat(second.get("declarationFile").asText()).isNotEqualTo(firstFile);
        // The declarations are kept in the training journal; the replaced one is marked so.
        JsonNode files = call(ADMIN, HttpMethod.GET, "/api/journals/" + HaccpDeclarations.SEEDED_TRAINING
                + "/attachments", null, 200);
        // Looks for the first declaration's file id among the training journal's attachments.
        JsonNode replaced = null;
        for (JsonNode f : files) {
            if (f.get("id").asText().equals(firstFile)) {
                replaced = f;
            }
        }
        assertThat(replaced.get("title").asText()).endsWith(HaccpDeclarations.SUPERSEDED);
        // A signing date after today answers 400, and an edition number with no edition answers
        // 404.
        upload(ADMIN, declaration, pdf("d.pdf"), Map.of("signedAt", today().plusDays(1).toString()), 400);
        upload(ADMIN, URL + "/editions/999999/declaration", pdf("d.pdf"), Map.of(), 404);
    }

    @Test
    void documentIsUploadedListedServedAndDeleted() throws Exception {
        MockMultipartFile file = pdf("registration.pdf");
        JsonNode doc = upload(ADMIN, URL + "/documents", file,
                Map.of("kind", "registration", "title", "Удостоверение", "validUntil", "2030-01-31"), 200);
        String id = doc.get("id").asText();
        // kind is accepted in lower case and stored upper-cased; an upload of this kind reports
        // source HACCP.
        assertThat(doc.get("kind").asText()).isEqualTo("REGISTRATION");
        assertThat(doc.get("source").asText()).isEqualTo("HACCP");
        assertThat(doc.get("mediaType").asText()).isEqualTo("application/pdf");
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/documents", null, 200).findValuesAsText("id")).contains(id);

        // The file endpoint returns the exact uploaded bytes with the stored media type, to
        // WAREHOUSE as well.
        byte[] served = mvc.perform(get(URL + "/documents/" + id + "/file")
                        .header("Authorization", TestTokens.bearer(WAREHOUSE)))
                .andExpect(status().isOk())
                .andExpect(header().string("Content-Type", "application/pdf"))
                .andReturn().getResponse().getContentAsByteArray();
        assertThat(served).isEqualTo(file.getBytes());

        // The same file again updates the dates of the one stored.
        JsonNode again = upload(ADMIN, URL + "/documents", file, Map.of("kind", "REGISTRATION", "validUntil", "2031-01-31"), 200);
        // The identical bytes give back the stored document's id with the ALREADY_DATED message;
        // validUntil moves to 2031 while the title, not sent this time, stays.
        assertThat(again.get("id").asText()).isEqualTo(id);
        assertThat(again.get("message").asText()).isEqualTo(HaccpDocumentService.ALREADY_DATED);
        assertThat(again.get("validUntil").asText()).isEqualTo("2031-01-31");
        assertThat(again.get("title").asText()).isEqualTo("Удостоверение");

        // A pest contract goes into the pest-control journal.
        JsonNode pest = upload(ADMIN, URL + "/documents", pdf("ddd.pdf"), Map.of("kind", "PEST", "issuedOn", "2026-01-10"), 200);
        assertThat(pest.get("source").asText()).isEqualTo("JOURNAL");
        // The title is built from issuedOn, 2026-01-10 becoming 10.01.2026.
        assertThat(pest.get("title").asText()).isEqualTo("Договор за ДДД от 10.01.2026");

        // An unknown kind and a non-PDF file answer 400, and an upload by WAREHOUSE answers 403.
        upload(ADMIN, URL + "/documents", pdf("x.pdf"), Map.of("kind", "UNKNOWN"), 400);
        upload(ADMIN, URL + "/documents", new MockMultipartFile("file", "x.txt", "text/plain", "text".getBytes()),
                Map.of("kind", "REGISTRATION"), 400);
        upload(WAREHOUSE, URL + "/documents", pdf("x.pdf"), Map.of("kind", "REGISTRATION"), 403);

        call(ADMIN, HttpMethod.DELETE, URL + "/documents/" + id, null, 204);
        // After the delete the file endpoint answers 404.
        call(ADMIN, HttpMethod.GET, URL + "/documents/" + id + "/file", null, 404);
    }

    @Test
    void personIsSavedPartlyBriefedAndDeleted() throws Exception {
        UUID employee = UUID.randomUUID();
        String url = URL + "/people/" + employee;
        Map<String, Object> full = new HashMap<>();
        full.put("position", "Продавач");
        full.put("handlesUnpacked", true);
        // Roles are trimmed, upper-cased and de-duplicated in first-seen order: " team ",
        // "fs_lead", "TEAM" become TEAM, FS_LEAD.
        full.put("roles", List.of(" team ", "fs_lead", "TEAM"));
        full.put("medicalDocKind", "Здравна книжка");
        full.put("medicalValidUntil", "2027-05-01");
        full.put("phone", "0888 000 000");
        JsonNode saved = call(ADMIN, HttpMethod.PUT, url, full, 200);
        assertThat(saved.get("roles").toString()).isEqualTo("[\"TEAM\",\"FS_LEAD\"]");
        assertThat(saved.get("medicalDocKind").asText()).isEqualTo("Здравна книжка");

        // Only the phone is sent: everything else keeps what is stored.
        JsonNode partial = call(ADMIN, HttpMethod.PUT, url, Map.of("phone", "0899 111 111"), 200);
        assertThat(partial.get("phone").asText()).isEqualTo("0899 111 111");
        assertThat(partial.get("position").asText()).isEqualTo("Продавач");
        assertThat(partial.get("handlesUnpacked").asBoolean()).isTrue();
        assertThat(partial.get("roles")).hasSize(2);
        assertThat(partial.get("medicalValidUntil").asText()).isEqualTo("2027-05-01");
        // An unknown role is refused with 400.
        call(ADMIN, HttpMethod.PUT, url, Map.of("roles", List.of("BOSS")), 400);

        JsonNode seen = null;
        for (JsonNode p : call(WAREHOUSE, HttpMethod.GET, URL + "/people", null, 200)) {
            if (p.get("employeeId").asText().equals(employee.toString())) {
                seen = p;
            }
        }
        assertThat(seen.get("position").asText()).isEqualTo("Продавач");
        // WAREHOUSE sees the person, but medicalDocKind and phone come back as null.
        assertThat(seen.get("medicalDocKind").isNull()).isTrue();
        assertThat(seen.get("phone").isNull()).isTrue();

        // A briefing dated today with initial true sets inductionDate; a date after today is
        // refused with 400.
        JsonNode briefed = call(ADMIN, HttpMethod.POST, URL + "/people/briefings",
                Map.of("employeeIds", List.of(employee), "date", today().toString(), "initial", true), 200);
        assertThat(briefed.get(0).get("inductionDate").asText()).isEqualTo(today().toString());
        call(ADMIN, HttpMethod.POST, URL + "/people/briefings",
                Map.of("employeeIds", List.of(employee), "date", today().plusDays(1).toString(), "initial", false), 400);

        call(ADMIN, HttpMethod.DELETE, url, null, 204);
        // The delete answers 204, and the person is gone from the list.
        assertThat(call(ADMIN, HttpMethod.GET, URL + "/people", null, 200).findValuesAsText("employeeId"))
                .doesNotContain(employee.toString());
    }

    @Test
    void roomsEquipmentAndColdUnitsAreSavedAsWholeLists() throws Exception {
        JsonNode rooms = call(ADMIN, HttpMethod.PUT, URL + "/rooms", List.of(
                Map.of("name", "Търговска зала", "areaM2", "80.5", "handSinks", 1),
                Map.of("name", "Склад")), 200);
        // Rooms come back in the order they were sent.
        assertThat(rooms.findValuesAsText("name")).containsExactly("Търговска зала", "Склад");
        String hall = rooms.get(0).get("id").asText();
        // Renamed by id, the other room left out: it is removed.
        JsonNode renamed = call(ADMIN, HttpMethod.PUT, URL + "/rooms",
                List.of(Map.of("id", hall, "name", "Зала")), 200);
        assertThat(renamed).hasSize(1);
        assertThat(renamed.get(0).get("id").asText()).isEqualTo(hall);
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/rooms", null, 200).findValuesAsText("name")).containsExactly("Зала");
        // "А" and " а " are refused with 400 as one name, so names are compared after trimming and
        // without regard to case.
        call(ADMIN, HttpMethod.PUT, URL + "/rooms", List.of(Map.of("name", "А"), Map.of("name", " а ")), 400);

        JsonNode equipment = call(ADMIN, HttpMethod.PUT, URL + "/equipment",
                List.of(Map.of("kind", "slicer", "name", "Слайсер", "roomId", hall, "quantity", 2)), 200);
        // kind is upper-cased, and roomId points at the room kept above; a quantity of 0 is
        // refused.
        assertThat(equipment.get(0).get("kind").asText()).isEqualTo("SLICER");
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/equipment", null, 200).get(0).get("quantity").asInt()).isEqualTo(2);
        call(ADMIN, HttpMethod.PUT, URL + "/equipment", List.of(Map.of("name", "Везна", "quantity", 0)), 400);

        // A fixed journal id that the cold unit is linked to; the save below only succeeds if that
        // journal exists.
        UUID fridge = UUID.fromString("a2000000-0000-0000-0000-000000000001");
        JsonNode cold = call(ADMIN, HttpMethod.PUT, URL + "/cold-units", List.of(Map.of(
                "journalId", fridge, "unitName", "Хладилна витрина", "roomId", hall, "purpose", "chilled")), 200);
        assertThat(cold.get(0).get("purpose").asText()).isEqualTo("CHILLED");
        // The list holds only the one unit sent, since the PUT replaces the whole list; a unit
        // without journalId is refused, and WAREHOUSE may not replace a list, even with an empty
        // one.
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/cold-units", null, 200)).hasSize(1);
        call(ADMIN, HttpMethod.PUT, URL + "/cold-units", List.of(Map.of("unitName", "Без дневник")), 400);
        call(WAREHOUSE, HttpMethod.PUT, URL + "/rooms", List.of(), 403);
    }

    @Test
    void productAllergensKeepTheCodesTheRulesAllow() throws Exception {
        JsonNode saved = call(ADMIN, HttpMethod.PUT, URL + "/products", List.of(Map.of(
                "name", "Сандвич", "process", "cold_assembly", "allergens", List.of("milk", "gluten"),
                "allergensModule", List.of("GLUTEN"))), 200);
        JsonNode sandwich = saved.get(0);
        assertThat(sandwich.get("process").asText()).isEqualTo("COLD_ASSEMBLY");
        // Codes are upper-cased and listed with the allergensModule code first, then the rest:
        // "milk","gluten" become GLUTEN, MILK.
        assertThat(sandwich.get("allergens").toString()).isEqualTo("[\"GLUTEN\",\"MILK\"]");

        // An unknown code is refused on a new product, skipped on a stored one.
        call(ADMIN, HttpMethod.PUT, URL + "/products", List.of(Map.of(
                "name", "Салата", "process", "COLD", "allergens", List.of("KIWI"))), 400);
        JsonNode again = call(ADMIN, HttpMethod.PUT, URL + "/products", List.of(Map.of(
                "id", sandwich.get("id").asText(), "name", "Сандвич", "process", "COLD_ASSEMBLY",
                "allergens", List.of("GLUTEN", "KIWI", "EGGS"), "allergensModule", List.of("GLUTEN"))), 200);
        // GLUTEN from allergensModule leads, EGGS follows, and KIWI is dropped, so the order is
        // not alphabetical.
        assertThat(again.get(0).get("allergens").toString()).isEqualTo("[\"GLUTEN\",\"EGGS\"]");
        // What the program added must also be ticked.
        call(ADMIN, HttpMethod.PUT, URL + "/products", List.of(Map.of(
                "id", sandwich.get("id").asText(), "name", "Сандвич", "process", "COLD_ASSEMBLY",
                "allergens", List.of("EGGS"), "allergensModule", List.of("GLUTEN"))), 400);
        // One product remains, since each successful PUT replaced the whole list and the refused
        // ones saved nothing.
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/products", null, 200)).hasSize(1);
    }

    @Test
    void hazardRowsAreCheckedAndKept() throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("product", "sandwich");
        row.put("step", "receiving");
        row.put("hazard", "bio");
        row.put("likelihood", "с");
        row.put("severity", "в");
        row.put("outcome", "CCP");
        row.put("ccpNo", "1Б");
        row.put("control", "Температура при приемане");
        row.put("reasoning", "Месото идва охладено и се проверява.");
        row.put("origin", "USER");
        JsonNode saved = call(ADMIN, HttpMethod.PUT, URL + "/hazard-rows", List.of(row), 200);
        assertThat(saved).hasSize(1);
        // Codes are upper-cased, likelihood "с" to "С" and product to SANDWICH, while ccpNo 1Б is
        // kept as sent.
        assertThat(saved.get(0).get("likelihood").asText()).isEqualTo("С");
        assertThat(saved.get(0).get("ccpNo").asText()).isEqualTo("1Б");
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/hazard-rows", null, 200).get(0).get("product").asText())
                .isEqualTo("SANDWICH");

        Map<String, Object> badNumber = new HashMap<>(row);
        // ccpNo 1A is refused, while 1Б was accepted above.
        badNumber.put("ccpNo", "1A");
        call(ADMIN, HttpMethod.PUT, URL + "/hazard-rows", List.of(badNumber), 400);
        Map<String, Object> noReason = new HashMap<>(row);
        // A row without reasoning is refused even when it is disabled.
        noReason.remove("reasoning");
        noReason.put("enabled", false);
        call(ADMIN, HttpMethod.PUT, URL + "/hazard-rows", List.of(noReason), 400);
        // Changing CCP to CP drops the number.
        Map<String, Object> cp = new HashMap<>(row);
        cp.put("outcome", "CP");
        assertThat(call(ADMIN, HttpMethod.PUT, URL + "/hazard-rows", List.of(cp), 200).get(0).get("ccpNo").isNull())
                .isTrue();
    }

    @Test
    void foodGroupMapAndSuppliersAreSaved() throws Exception {
        UUID group = UUID.randomUUID();
        JsonNode map = call(ADMIN, HttpMethod.PUT, URL + "/food-group-map",
                List.of(Map.of("articleGroupId", group, "foodGroup", "1.2")), 200);
        assertThat(map.findValuesAsText("articleGroupId")).containsExactly(group.toString());
        // "1.2" is accepted and "1..2" refused with 400; the refused save leaves the stored value,
        // as the read below shows.
        call(ADMIN, HttpMethod.PUT, URL + "/food-group-map", List.of(Map.of("articleGroupId", group, "foodGroup", "1..2")), 400);
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/food-group-map", null, 200).get(0).get("foodGroup").asText())
                .isEqualTo("1.2");

        UUID partner = UUID.randomUUID();
        String url = URL + "/suppliers/" + partner;
        JsonNode supplier = call(ADMIN, HttpMethod.PUT, url,
                Map.of("approved", true, "note", "Доставя всеки ден", "contractRef", "Д-17"), 200);
        // Approving records the token's fullName as approvedBy.
        assertThat(supplier.get("approvedBy").asText()).isEqualTo("Тест ADMIN");
        // Only the note is sent: approval and contract stay.
        JsonNode partial = call(ADMIN, HttpMethod.PUT, url, Map.of("note", "Само сутрин"), 200);
        assertThat(partial.get("approved").asBoolean()).isTrue();
        // approvedAt keeps the first approval time, compared within one microsecond.
        assertThat(Instant.parse(partial.get("approvedAt").asText()))
                .isCloseTo(Instant.parse(supplier.get("approvedAt").asText()), within(1, ChronoUnit.MICROS));
        assertThat(partial.get("contractRef").asText()).isEqualTo("Д-17");
        assertThat(partial.get("note").asText()).isEqualTo("Само сутрин");
        // A newly ticked subgroup is saved.
        assertThat(call(ADMIN, HttpMethod.PUT, url, Map.of("foodGroups", List.of("01.02")), 200)
                .get("foodGroups")).extracting(JsonNode::asText).containsExactly("01.02");
        assertThat(call(WAREHOUSE, HttpMethod.GET, URL + "/suppliers", null, 200).findValuesAsText("partnerId"))
                .contains(partner.toString());
        // WAREHOUSE may read suppliers, but a save answers 403.
        call(WAREHOUSE, HttpMethod.PUT, url, Map.of("note", "x"), 403);
    }
}
