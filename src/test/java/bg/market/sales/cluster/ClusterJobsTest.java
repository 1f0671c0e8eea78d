/*
 * Drives the cluster endpoints of one running instance through MockMvc: the login-info call made
 * with no token, binding this machine to a register, and the host side of pairing. On the pairing
 * path a joining till posts a request built with PairingCrypto. A correct code leaves a join
 * request that only a token with the manager-phone client id may list and approve. Registers and
 * join requests are shared by all tests, so each test picks a random register name to find its own
 * rows.
 */
package bg.market.sales.cluster;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import bg.market.sales.IntegrationTest;
import bg.market.sales.TestTokens;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/** Login info, binding this till, and the host side of pairing by address (one instance). */
class ClusterJobsTest extends IntegrationTest {

    /**
     * An ADMIN token carrying clientId manager-phone; the join-request endpoints accept it and
     * refuse a plain ADMIN token.
     */
    private static final String PHONE = TestTokens.bearer(ADMIN, TestTokens.SECRET, "manager-phone");

    @Test
    void loginInfoIsServedWithoutLoginToThisMachineOnly() throws Exception {
        assertThat(call(null, HttpMethod.GET, "/api/cluster/login-info", null, 200).get("nodeId").asText())
                .isNotBlank();
        // MockMvc requests come from the loopback address by default; setting an outside remote
        // address must turn the same unauthenticated call into 403.
        mvc.perform(get("/api/cluster/login-info").with(r -> {
            r.setRemoteAddr("203.0.113.7");
            return r;
        })).andExpect(status().isForbidden());
    }

    @Test
    void bindMakesThisMachineTheNamedRegister() throws Exception {
        String name = "Каса " + UUID.randomUUID().toString().substring(0, 8);
        JsonNode bound = call(ADMIN, HttpMethod.POST, "/api/cluster/bind", Map.of("name", name), 200);
        JsonNode info = call(null, HttpMethod.GET, "/api/cluster/login-info", null, 200);
        assertThat(bound.get("name").asText()).isEqualTo(name);
        // Binding ties the register to this node: its machineId equals the nodeId from login-info,
        // and login-info then reports that register's id.
        assertThat(bound.get("machineId").asText()).isEqualTo(info.get("nodeId").asText());
        assertThat(info.get("registerId").asText()).isEqualTo(bound.get("id").asText());

        // A register that is created and deleted at once cannot be bound by its id, so this bind
        // must answer 400; binding by name is refused to a cashier.
        JsonNode off = call(ADMIN, HttpMethod.POST, "/api/registers",
                Map.of("name", "Каса " + UUID.randomUUID().toString().substring(0, 8)), 201);
        call(ADMIN, HttpMethod.DELETE, "/api/registers/" + off.get("id").asText(), null, 204);
        call(ADMIN, HttpMethod.POST, "/api/cluster/bind", Map.of("registerId", off.get("id").asText()), 400);
        call(CASHIER, HttpMethod.POST, "/api/cluster/bind", Map.of("name", name), 403);
    }

    @Test
    void aPairWithAWrongCodeIsRefused() throws Exception {
        // A pairing code is requested first so that one is current; a request carrying any other
        // code is refused with 400 and a message that starts with the wrong-code text.
        call(ADMIN, HttpMethod.GET, "/api/registers/pairing-code", null, 200);
        JsonNode refused = call(null, HttpMethod.POST, "/api/cluster/pair", pairRequest("WRONG-CODE", "Каса X"), 400);
        assertThat(refused.get("message").asText()).startsWith("Кодът е грешен");
    }

    @Test
    void aJoinIsApprovedOnlyFromTheManagersPhone() throws Exception {
        String code = call(ADMIN, HttpMethod.GET, "/api/registers/pairing-code", null, 200).get("code").asText();
        String name = "Каса " + UUID.randomUUID().toString().substring(0, 8);
        // A correct code does not pair outright: the host answers 409 with code AWAITING_MANAGER
        // and keeps a join request for approval.
        assertThat(call(null, HttpMethod.POST, "/api/cluster/pair", pairRequest(code, name), 409)
                .get("code").asText()).isEqualTo("AWAITING_MANAGER");

        call(ADMIN, HttpMethod.GET, "/api/cluster/join-requests", null, 403);
        String id = null;
        // The list holds requests from every test, so this one is found by the random register
        // name chosen above; id stays null if none matches.
        for (JsonNode r : json.readTree(mvc.perform(get("/api/cluster/join-requests").header("Authorization", PHONE))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString())) {
            if (name.equals(r.get("registerName").asText())) {
                id = r.get("id").asText();
            }
        }
        assertThat(id).isNotNull();
        String approve = "/api/cluster/join-requests/" + id + "/approve";
        call(ADMIN, HttpMethod.POST, approve, null, 403);
        // Even with the phone token, an approval from a non-local address is refused.
        mvc.perform(post(approve).header("Authorization", PHONE).with(r -> {
            r.setRemoteAddr("203.0.113.7");
            return r;
        })).andExpect(status().isForbidden());
        String approved = mvc.perform(post(approve).header("Authorization", PHONE))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        assertThat(json.readTree(approved).get("status").asText()).isEqualTo("APPROVED");
        // Approving the same request again answers 404, so it is no longer found once approved.
        mvc.perform(post(approve).header("Authorization", PHONE)).andExpect(status().isNotFound());
    }

    /** A joining till's pair request for this code, with its join key and both proofs. */
    private static ClusterDtos.PairRequest pairRequest(String code, String registerName) {
        String nodeId = UUID.randomUUID().toString();
        byte[] nonce = PairingCrypto.nonce();
        String nonceText = Base64.getEncoder().encodeToString(nonce);
        String own = "http://127.0.0.2:9";
        String target = "http://127.0.0.1:8080";
        // The pairing code and a fresh nonce derive the keys. The first proof covers the context
        // of node id, nonce, own and target addresses and register name. The second covers that
        // context bound to the join public key and the "test-pc" value, so both must be rebuilt if
        // any of these fields changes.
        PairingCrypto.Keys keys = PairingCrypto.derive(code, nonce);
        String context = PairingCrypto.requestContext(nodeId, nonceText, own, target, registerName);
        String joinKey = PairingCrypto.publicKey(PairingCrypto.joinKeyPair());
        return new ClusterDtos.PairRequest(nodeId, registerName, own, target, nonceText,
                PairingCrypto.proof(keys, context), joinKey, "test-pc",
                PairingCrypto.proof(keys, PairingCrypto.boundContext(context, joinKey, "test-pc")), null, null, null);
    }
}
