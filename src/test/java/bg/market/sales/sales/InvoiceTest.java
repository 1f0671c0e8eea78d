/*
 * Covers the buyer details kept on a bill and the invoice raised from them. It sets and clears a
 * buyer on an open bill, issues invoices for completed bills and renders the invoice PDF. Invoice
 * numbers come from the till of the register passed as `registerId`, and `InvoiceNumbers.prefix`
 * gives that till's range. The till is read from the part of the receipt number before the dash.
 */
package bg.market.sales.sales;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.TestTokens;
import bg.market.sales.service.InvoiceNumbers;

import com.fasterxml.jackson.databind.JsonNode;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/** The buyer on a bill, the invoice and its PDF. */
class InvoiceTest extends SoldBills {

    /**
     * Builds a complete buyer body in which only the address varies, so a test can send a blank
     * address to hit the completeness rule.
     */
    private static Map<String, Object> buyer(String address) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Бакалия Звезда ООД");
        body.put("idType", "BULSTAT");
        body.put("idNumber", "131234567");
        body.put("address", address);
        return body;
    }

    @Test
    void buyerIsSetAndClearedOnAnOpenBill() throws Exception {
        JsonNode shift = openShift();
        String id = start(shift);

        // The address is sent with spaces around it and read back trimmed.
        JsonNode set = call(CASHIER, HttpMethod.PUT, "/api/sales/" + id + "/buyer", buyer(" София, ул. Шипка 3 "), 200);
        assertThat(set.get("buyerName").asText()).isEqualTo("Бакалия Звезда ООД");
        assertThat(set.get("buyerAddress").asText()).isEqualTo("София, ул. Шипка 3");
        // DELETE answers with every buyer field null. The fresh GET confirms the clearing was
        // stored and not only echoed in the response.
        JsonNode cleared = call(CASHIER, HttpMethod.DELETE, "/api/sales/" + id + "/buyer", null, 200);
        assertThat(cleared.get("buyerName").isNull()).isTrue();
        assertThat(call(CASHIER, HttpMethod.GET, "/api/sales/" + id, null, 200).get("buyerIdNumber").isNull()).isTrue();
    }

    @Test
    void invoicesAreNumberedPerTillOnceEachAndPrintAsPdfWithCyrillic() throws Exception {
        JsonNode shift = openShift();
        UUID bread = product("Хляб Добруджа", "2.40");
        JsonNode first = sell(shift, bread, "2");
        JsonNode second = sell(shift, bread, "1");
        // The bill id is filled in per call through `formatted`, and the register that decides the
        // till is added as a query parameter.
        String url = "/api/sales/%s/invoice?registerId=" + registerOf(shift);

        // Incomplete (no address) and a bill not yet closed are refused with 422.
        call(CASHIER, HttpMethod.POST, url.formatted(first.get("id").asText()), buyer(" "), 422);
        String open = start(shift);
        call(CASHIER, HttpMethod.POST, url.formatted(open), buyer("Варна"), 422);

        // Each new invoice answers 201. The two completed bills are invoiced in this order, so
        // their numbers must come out consecutive.
        JsonNode a = call(CASHIER, HttpMethod.POST, url.formatted(first.get("id").asText()), buyer("Варна, бул. Левски 1"), 201);
        JsonNode b = call(CASHIER, HttpMethod.POST, url.formatted(second.get("id").asText()), buyer("Варна, бул. Левски 1"), 201);
        String numberA = a.get("invoiceNumber").asText();
        String numberB = b.get("invoiceNumber").asText();
        // Ten digits in the till's own range, one after the other.
        assertThat(numberA).hasSize(10);
        // Comparing the numbers as longs means a carry, such as one ending in 09 followed by one
        // ending in 10, still counts as consecutive.
        assertThat(Long.parseLong(numberB)).isEqualTo(Long.parseLong(numberA) + 1);
        // A receipt number has the form till-sequence, so "3-000012" gives till 3.
        int till = Integer.parseInt(first.get("receiptNumber").asText().split("-")[0]);
        assertThat(numberA).startsWith(InvoiceNumbers.prefix(till));
        // A second invoice for the same bill is a conflict.
        call(CASHIER, HttpMethod.POST, url.formatted(first.get("id").asText()), buyer("Варна"), 409);

        // The PDF goes through `mvc` directly because its body is bytes, not JSON. The bearer
        // header is built by hand for the cashier.
        byte[] pdf = mvc.perform(get("/api/sales/" + first.get("id").asText() + "/invoice.pdf")
                        .header("Authorization", TestTokens.bearer(CASHIER)))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andReturn().getResponse().getContentAsByteArray();
        // ISO-8859-1 maps each byte to exactly one char, so both the header check and the
        // font-name search work on the raw bytes.
        assertThat(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF-");
        // The font name must appear in the raw file, showing that a font able to draw Cyrillic is
        // referenced.
        assertThat(new String(pdf, StandardCharsets.ISO_8859_1)).contains("DejaVuSans");
        PdfReader reader = new PdfReader(pdf);
        // Extracting the text from page 1 and finding the Cyrillic words proves they were written
        // as real text.
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertThat(text).contains("ФАКТУРА", numberA, "Бакалия Звезда ООД", "Хляб Добруджа");

        // A `number` that matches no invoice of the second bill answers 404, even though that bill
        // has an invoice.
        call(CASHIER, HttpMethod.GET, "/api/sales/" + second.get("id").asText() + "/invoice.pdf?number=1", null, 404);
    }
}
