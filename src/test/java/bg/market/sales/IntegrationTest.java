/*
 * Base for full-stack tests. It boots the application with the test profile and drives it through
 * MockMvc. Before every test it sets the inventory, product and partner clients to fixed answers.
 * Helpers register mock products, make authenticated calls that check the status and return parsed
 * JSON, and open a fresh register with a shift, so subclasses can begin from a working till.
 */
package bg.market.sales;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.client.PartnerServiceClient;
import bg.market.sales.client.ProductServiceClient;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the tests that run the whole service against the PostgreSQL test database, with the
 * three remote services answered by mocks.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class IntegrationTest {

    /**
     * Role names passed to TestTokens.bearer; they have to match UserRole constants for the filter
     * to accept the token.
     */
    protected static final String ADMIN = "ADMIN";
    protected static final String CASHIER = "CASHIER";
    protected static final String WAREHOUSE = "WAREHOUSE";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @MockitoBean
    protected InventoryServiceClient inventory;

    @MockitoBean
    protected ProductServiceClient products;

    @MockitoBean
    protected PartnerServiceClient partners;

    /**
     * Runs before every test because mock answers are reset between tests.
     */
    @BeforeEach
    void answerRemoteServices() {
        // Stock is always there: every deduction answers with no backorder.
        when(inventory.deductSale(any())).thenAnswer(call -> {
            InventoryServiceClient.SaleDeductionRequest req = call.getArgument(0);
            // Every deducted line comes back with cost 0.50 and zero as the second amount, so
            // costs in test sales are predictable.
            return new InventoryServiceClient.SaleDeductionView(req.saleId(), false,
                    req.lines().stream().map(l -> new InventoryServiceClient.LineCostView(
                            l.lineId(), new BigDecimal("0.50"), BigDecimal.ZERO)).toList());
        });
        // Releases and returns echo the sale id back with the same false flag.
        when(inventory.releaseSale(any(), any())).thenAnswer(call -> new InventoryServiceClient.SaleDeductionView(
                ((InventoryServiceClient.SaleReleaseRequest) call.getArgument(0)).saleId(), false, List.of()));
        when(inventory.returnSale(any())).thenAnswer(call -> new InventoryServiceClient.SaleReturnSaleView(
                ((InventoryServiceClient.SaleReturnSaleRequest) call.getArgument(0)).saleId(), false));
        // No store locations are known to the service during tests.
        when(inventory.locations(anyBoolean())).thenReturn(List.of());
        // A fixed company profile, so that documents needing the seller's details can be built.
        when(partners.getCompanyProfile(any())).thenReturn(new PartnerServiceClient.CompanyView(
                "Пазар ЕООД", "206123451", "BG206123451", "ул. Граф Игнатиев 12", "София", null, null, "Иван Петров"));
    }

    /** Makes {@code id} a product that product-service knows, with this price. */
    protected UUID product(String name, String price) {
        // A random id keeps products from different tests apart in the shared database.
        UUID id = UUID.randomUUID();
        ProductServiceClient.ProductView view = new ProductServiceClient.ProductView(id, name, new BigDecimal(price),
                false, true, true, null, List.of("Храни"), new BigDecimal("0.50"), new BigDecimal("20"), name);
        // Both getById overloads are stubbed, so either lookup path finds the product.
        when(products.getById(eq(id))).thenReturn(view);
        when(products.getById(eq(id), any())).thenReturn(view);
        return id;
    }

    /** Calls the service as a user with this role and expects the status; answers the body as JSON. */
    protected JsonNode call(String role, HttpMethod method, String url, Object body, int expectedStatus)
            throws Exception {
        MockHttpServletRequestBuilder req = request(method, url);
        // A null role sends no token, which tests the unauthenticated path.
        if (role != null) {
            req.header("Authorization", TestTokens.bearer(role));
        }
        if (body != null) {
            req.contentType(MediaType.APPLICATION_JSON)
                    .content(body instanceof String s ? s : json.writeValueAsString(body));
        }
        String answer = mvc.perform(req).andExpect(status().is(expectedStatus))
                .andReturn().getResponse().getContentAsString();
        // An empty body gives a NullNode instead of failing the parse, so callers can still chain
        // get and asText.
        return answer.isEmpty() ? json.nullNode() : json.readTree(answer);
    }

    /** A new register and an open shift on it, as an admin and a cashier make them. Answers the shift. */
    protected JsonNode openShift() throws Exception {
        // The random suffix keeps register names unique across tests that share the database.
        JsonNode register = call(ADMIN, HttpMethod.POST, "/api/registers",
                java.util.Map.of("name", "Каса " + UUID.randomUUID().toString().substring(0, 8)), 201);
        // The shift is opened by a cashier with 100.00 starting cash, and the call fails unless it
        // returns 201.
        return call(CASHIER, HttpMethod.POST, "/api/shifts",
                java.util.Map.of("registerId", register.get("id").asText(), "startingCashAmount", "100.00"), 201);
    }
}
