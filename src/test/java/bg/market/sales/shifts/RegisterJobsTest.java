/*
 * Exercises registers end to end. REST calls create, edit and remove them, PairingCodeService
 * enrols machines, the repositories store rows directly, such as an expired pairing code or a
 * register with no location, and RegisterLocationGuard runs against a Mockito-stubbed inventory
 * client. The autowired beans let tests check what the HTTP calls left behind: the change log
 * record of an edited register and whether a removed machine is revoked. Pairing goes code first:
 * a code is read or regenerated over the API, found through findMatching, then passed to enrol.
 */
package bg.market.sales.shifts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.when;

import bg.market.replication.ChangeLog;
import bg.market.replication.ChangeRecord;
import bg.market.sales.IntegrationTest;
import bg.market.sales.client.InventoryServiceClient.LocationView;
import bg.market.sales.cluster.RevokedNodes;
import bg.market.sales.domain.PairingCode;
import bg.market.sales.domain.Register;
import bg.market.sales.repository.PairingCodeRepository;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.service.PairingCodeService;
import bg.market.sales.service.RegisterLocationGuard;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Registers, their removal from the group, pairing codes, and the location guard a register's
 * sales pass through.
 */
class RegisterJobsTest extends IntegrationTest {

    @Autowired
    private PairingCodeService pairingCodes;

    @Autowired
    private PairingCodeRepository pairingCodeRepository;

    @Autowired
    private RegisterRepository registers;

    @Autowired
    private RevokedNodes revokedNodes;

    @Autowired
    private ChangeLog changeLog;

    /**
     * A prefix plus eight random hex characters, so names don't clash with other tests or runs.
     */
    private static String fresh(String prefix) {
        return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * Passes the identity function as the first argument and string equality with the given code
     * as the test, and answers the matched code if there is one.
     */
    private Optional<PairingCode> matching(String code) {
        return pairingCodes.findMatching(c -> c, c -> c.equals(code)).map(PairingCodeService.Match::code);
    }

    @Test
    void registersAreCreatedReadEditedPartlyAndListed() throws Exception {
        UUID location = UUID.randomUUID();
        String name = fresh("Каса");
        JsonNode created = call(ADMIN, HttpMethod.POST, "/api/registers",
                Map.of("name", name, "locationId", location.toString()), 201);
        String id = created.get("id").asText();
        assertThat(created.get("active").asBoolean()).isTrue();
        assertThat(created.get("createdAt").isNull()).isFalse();
        // A name that differs only in case is refused with 400, and a cashier may not create a
        // register.
        call(ADMIN, HttpMethod.POST, "/api/registers", Map.of("name", name.toUpperCase()), 400);
        call(CASHIER, HttpMethod.POST, "/api/registers", Map.of("name", fresh("Каса")), 403);

        // Only the name is sent: the location stays. Only the location is sent: the name stays.
        String renamed = fresh("Каса");
        // The name is sent padded with spaces and comes back stripped.
        JsonNode edited = call(ADMIN, HttpMethod.PUT, "/api/registers/" + id, Map.of("name", " " + renamed + " "), 200);
        assertThat(edited.get("name").asText()).isEqualTo(renamed);
        assertThat(edited.get("locationId").asText()).isEqualTo(location.toString());
        UUID moved = UUID.randomUUID();
        edited = call(ADMIN, HttpMethod.PUT, "/api/registers/" + id, Map.of("locationId", moved.toString()), 200);
        assertThat(edited.get("name").asText()).isEqualTo(renamed);
        assertThat(edited.get("locationId").asText()).isEqualTo(moved.toString());
        // A HashMap is needed to send an explicit null, because Map.of rejects null values; an
        // explicit null clears the location, while an absent key leaves it.
        Map<String, Object> clear = new HashMap<>();
        clear.put("locationId", null);
        assertThat(call(ADMIN, HttpMethod.PUT, "/api/registers/" + id, clear, 200).get("locationId").isNull()).isTrue();

        // The edit reached the change log of the replicated register.
        ChangeRecord logged = changeLog.winningVersion("register", UUID.fromString(id)).orElseThrow();
        // The winning record is the latest edit, so it holds both the new name and the cleared
        // location.
        assertThat(logged.payload()).contains(renamed);
        assertThat(json.readTree(logged.payload()).get("locationId").isNull()).isTrue();

        // Cashiers may read one register and the list; an unknown id gives 404 even for an admin.
        assertThat(call(CASHIER, HttpMethod.GET, "/api/registers/" + id, null, 200).get("name").asText())
                .isEqualTo(renamed);
        JsonNode all = call(CASHIER, HttpMethod.GET, "/api/registers", null, 200);
        assertThat(all.findValuesAsText("id")).contains(id);
        call(ADMIN, HttpMethod.GET, "/api/registers/" + UUID.randomUUID(), null, 404);
    }

    @Test
    void removingAPairedRegisterDeactivatesItAndRevokesItsMachine() throws Exception {
        String code = call(ADMIN, HttpMethod.GET, "/api/registers/pairing-code", null, 200).get("code").asText();
        String machine = "node-" + UUID.randomUUID();
        // Enrols a new machine on a new register with the given name and address.
        Register paired = pairingCodes.enrol(matching(code).orElseThrow(), machine, fresh("Каса"), "127.0.0.4:9");

        // Deletion keeps the row: the register reads back inactive, its machine is revoked, and
        // opening a shift on it is refused with 400.
        call(ADMIN, HttpMethod.DELETE, "/api/registers/" + paired.getId(), null, 204);
        assertThat(call(ADMIN, HttpMethod.GET, "/api/registers/" + paired.getId(), null, 200).get("active").asBoolean())
                .isFalse();
        assertThat(revokedNodes.isRevoked(machine)).isTrue();
        call(CASHIER, HttpMethod.POST, "/api/shifts",
                Map.of("registerId", paired.getId().toString(), "startingCashAmount", "10.00"), 400);

        // Pairing again takes the machine back, on the same register.
        Register again = pairingCodes.enrol(matching(code).orElseThrow(), machine, "друго име", "relay");
        // Re-enrolling the revoked machine under another name and address finds the same register,
        // makes it active and lifts the revocation, while the stored address stays the first one.
        assertThat(again.getId()).isEqualTo(paired.getId());
        assertThat(again.isActive()).isTrue();
        assertThat(again.getAddress()).isEqualTo("127.0.0.4:9");
        assertThat(revokedNodes.isRevoked(machine)).isFalse();
    }

    @Test
    void pairingCodeIsShownUntilRegeneratedAndCarriesItsLocation() throws Exception {
        JsonNode shown = call(ADMIN, HttpMethod.POST, "/api/registers/pairing-code/regenerate", null, 200);
        String code = shown.get("code").asText();
        // A regenerated code is ten characters long, and 3500 to 3600 seconds of validity remain
        // when it is read.
        assertThat(code).hasSize(10);
        assertThat(shown.get("secondsRemaining").asLong()).isBetween(3500L, 3600L);
        // Reading the code again shows the same code; a cashier gets 403.
        assertThat(call(ADMIN, HttpMethod.GET, "/api/registers/pairing-code", null, 200).get("code").asText())
                .isEqualTo(code);
        call(CASHIER, HttpMethod.GET, "/api/registers/pairing-code", null, 403);

        UUID location = UUID.randomUUID();
        // Setting a location keeps the code and records the location on it.
        JsonNode placed = call(ADMIN, HttpMethod.PUT, "/api/registers/pairing-code/location",
                Map.of("locationId", location.toString()), 200);
        assertThat(placed.get("code").asText()).isEqualTo(code);
        assertThat(placed.get("locationId").asText()).isEqualTo(location.toString());
        // A body that does not name the location leaves it; a null one clears it.
        assertThat(call(ADMIN, HttpMethod.PUT, "/api/registers/pairing-code/location", Map.of(), 200)
                .get("locationId").asText()).isEqualTo(location.toString());
        // A register enrolled with this code takes the code's location.
        Register enrolled = pairingCodes.enrol(matching(code).orElseThrow(), "node-" + UUID.randomUUID(),
                fresh("Каса"), null);
        assertThat(enrolled.getLocationId()).isEqualTo(location);
        Map<String, Object> clear = new HashMap<>();
        clear.put("locationId", null);
        // An explicit null clears the location.
        assertThat(call(ADMIN, HttpMethod.PUT, "/api/registers/pairing-code/location", clear, 200)
                .get("locationId").isNull()).isTrue();

        // Regenerating gives a different code, which the API now shows; the old code stops
        // matching and the new one matches.
        String next = call(ADMIN, HttpMethod.POST, "/api/registers/pairing-code/regenerate", null, 200)
                .get("code").asText();
        assertThat(next).isNotEqualTo(code);
        assertThat(call(ADMIN, HttpMethod.GET, "/api/registers/pairing-code", null, 200).get("code").asText())
                .isEqualTo(next);
        assertThat(matching(code)).isEmpty();
        assertThat(matching(next)).isPresent();
    }

    @Test
    void anExpiredPairingCodeMatchesNoRegister() {
        Instant now = Instant.now();
        // Saved straight through the repository, created two hours ago and valid until one second
        // ago.
        PairingCode expired = pairingCodeRepository.save(PairingCode.builder().code("Xx3#" + now.toEpochMilli() % 1000000)
                .createdAt(now.minus(Duration.ofHours(2))).validUntil(now.minusSeconds(1)).build());
        // There is no match while validUntil has passed; moving it 60 seconds ahead makes the same
        // code match.
        assertThat(matching(expired.getCode())).isEmpty();
        expired.setValidUntil(now.plusSeconds(60));
        pairingCodeRepository.save(expired);
        assertThat(matching(expired.getCode())).isPresent();
    }

    @Test
    void aRegisterWithoutLocationSellsOnlyWhileTheChainHasOneActiveLocation() {
        // Both registers are saved directly, one without a location and one with a random one.
        UUID unplaced = registers.save(Register.builder().name(fresh("Каса")).build()).getId();
        UUID placed = registers.save(Register.builder().name(fresh("Каса")).locationId(UUID.randomUUID()).build())
                .getId();
        List<LocationView> two = List.of(new LocationView(UUID.randomUUID(), true, true),
                new LocationView(UUID.randomUUID(), false, true));
        // inventory is stubbed with Mockito; both listed locations have their last flag true.
        when(inventory.locations(true)).thenReturn(two);
        // The register with a location passes; the one without is refused with an
        // IllegalStateException whose message carries the count 2.
        new RegisterLocationGuard(registers, inventory).check(placed);
        assertThatThrownBy(() -> new RegisterLocationGuard(registers, inventory).check(unplaced))
                .isInstanceOf(IllegalStateException.class).hasMessageContaining("2 обекта");

        // With the second entry's last flag false the unplaced register passes, and it also passes
        // when the inventory call throws, so a failed lookup never blocks the check.
        when(inventory.locations(true)).thenReturn(List.of(two.get(0), new LocationView(UUID.randomUUID(), false, false)));
        new RegisterLocationGuard(registers, inventory).check(unplaced);
        when(inventory.locations(true)).thenThrow(new RuntimeException("inventory down"));
        new RegisterLocationGuard(registers, inventory).check(unplaced);
    }
}
