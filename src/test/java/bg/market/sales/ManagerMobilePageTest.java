/*
 * Sends a bare GET with no Authorization header to the sales mobile path through the shared
 * MockMvc, and expects status 200 and a body containing an opening html tag; only that substring
 * is matched, so any markup around it passes.
 */
package bg.market.sales;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/** The manager's phone page is served without a token. */
class ManagerMobilePageTest extends IntegrationTest {

    @Test
    void pageIsServed() throws Exception {
        mvc.perform(get("/api/sales/mobile/"))
                .andExpect(status().isOk())
                .andExpect(content().string(containsString("<html")));
    }
}
