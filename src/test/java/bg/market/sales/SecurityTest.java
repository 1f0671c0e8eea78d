/*
 * Calls one protected endpoint three times in order: with no header, with a token signed by the
 * shared test secret, and with a token signed by another key. It expects 403, 200 and 403, so only
 * the signing key separates the last two calls.
 */
package bg.market.sales;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/** The service starts, and a protected endpoint answers only a token signed with jwt.secret. */
class SecurityTest extends IntegrationTest {

    private static final String PROTECTED = "/api/sales/capabilities";

    @Test
    void protectedEndpointNeedsAValidToken() throws Exception {
        mvc.perform(get(PROTECTED)).andExpect(status().isForbidden());
        mvc.perform(get(PROTECTED).header("Authorization", TestTokens.bearer("ADMIN")))
                .andExpect(status().isOk());
        // The other key is longer than 32 bytes, so jjwt accepts it as an HMAC key and the token
        // is built; the 403 then comes from the server's signature check, not from a failure on
        // the client side.
        mvc.perform(get(PROTECTED).header("Authorization",
                        TestTokens.bearer("ADMIN", "another-secret-another-secret-another-secret-0", null)))
                .andExpect(status().isForbidden());
    }
}
