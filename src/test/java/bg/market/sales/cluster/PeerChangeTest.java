/*
 * Feeds hand-built ChangeRecords from a random peer id into the local ReplicationPuller through
 * PulledChanges.apply, then checks the result through the REST API. Each peer payload is the
 * winning local payload with single fields swapped by withField, so it keeps the row's stored
 * shape. The journal test varies only changedAt against the local version and watches the
 * journal-check time; the register test changes the shared PeerDirectory and restores it in a
 * finally block.
 */
package bg.market.sales.cluster;

import static org.assertj.core.api.Assertions.assertThat;

import bg.market.replication.ChangeLog;
import bg.market.replication.ChangeOperation;
import bg.market.replication.ChangeRecord;
import bg.market.replication.PeerDirectory;
import bg.market.replication.PulledChanges;
import bg.market.replication.ReplicationJson;
import bg.market.replication.ReplicationPuller;
import bg.market.sales.IntegrationTest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** Versions of replicated rows that another till made, applied here, and the hooks they set off. */
class PeerChangeTest extends IntegrationTest {

    @Autowired
    private ReplicationPuller puller;

    @Autowired
    private ChangeLog changeLog;

    @Autowired
    private PeerDirectory peers;

    @Test
    void aPeersNewerJournalVersionWinsAndInvalidatesTheJournalCheck() throws Exception {
        String name = "Хладилник " + UUID.randomUUID().toString().substring(0, 8);
        UUID id = UUID.fromString(call(ADMIN, HttpMethod.POST, "/api/journals", Map.of("name", name,
                "kind", "TEMPERATURE", "active", true, "onDemand", true,
                "units", List.of(Map.of("name", "1", "minValue", 0, "maxValue", 4))), 201).get("id").asText());
        // The local winning version right after the POST supplies the payload and the changedAt
        // that the peer versions are placed before or after.
        ChangeRecord mine = changeLog.winningVersion("journal", id).orElseThrow();
        String peer = UUID.randomUUID().toString();
        String payload = withField(mine.payload(), "name", "От другата каса");
        Instant checked = checkedAt();
        // A plain read of the status does not move the check time, so a later change can be laid
        // to the applied record.
        assertThat(checkedAt()).isEqualTo(checked);

        // An older version from the peer loses to the one held here: nothing is written, no hook runs.
        PulledChanges.apply(puller, new ChangeRecord(7, peer, "journal", id, ChangeOperation.UPSERT, payload,
                mine.changedAt().minusSeconds(60), "peer"));
        assertThat(journalName(id)).isEqualTo(name);
        assertThat(checkedAt()).isEqualTo(checked);

        // One second newer than the local version, so the peer's name is written and the journal
        // check time changes.
        PulledChanges.apply(puller, new ChangeRecord(8, peer, "journal", id, ChangeOperation.UPSERT, payload,
                mine.changedAt().plusSeconds(1), "peer"));
        assertThat(journalName(id)).isEqualTo("От другата каса");
        assertThat(checkedAt()).isNotEqualTo(checked);
    }

    @Test
    void aPeersRegisterRowUpdatesTheDirectory() throws Exception {
        UUID local = UUID.fromString(call(ADMIN, HttpMethod.POST, "/api/registers",
                Map.of("name", "Каса " + UUID.randomUUID().toString().substring(0, 8)), 201).get("id").asText());
        String peer = UUID.randomUUID().toString();
        UUID id = UUID.randomUUID();
        // Copies a real register payload and gives it a fresh id, a name built from the peer id
        // and the peer as machineId, so the row reads as a register of another till.
        String payload = withField(withField(withField(changeLog.winningVersion("register", local).orElseThrow()
                .payload(), "id", id.toString()), "name", "Каса " + peer.substring(0, 8)), "machineId", peer);
        // Snapshot of every node id and address, handed to replaceAll in the finally block so the
        // address learned below does not stay for other tests.
        Map<String, String> before = new LinkedHashMap<>();
        peers.all().forEach(p -> before.put(p.nodeId(), p.address()));
        try {
            PulledChanges.apply(puller, new ChangeRecord(9, peer, "register", id, ChangeOperation.UPSERT,
                    withField(payload, "address", "http://127.0.0.3:9"), Instant.now(), "peer"));
            assertThat(call(ADMIN, HttpMethod.GET, "/api/registers/" + id, null, 200).get("machineId").asText())
                    .isEqualTo(peer);
            // Applying the register row also records its address in the directory under the peer's
            // node id.
            assertThat(peers.find(peer).map(PeerDirectory.Peer::address)).contains("http://127.0.0.3:9");
        } finally {
            peers.replaceAll(before);
        }
    }

    private Instant checkedAt() throws Exception {
        return Instant.parse(call(ADMIN, HttpMethod.GET, "/api/haccp/journal-check/status", null, 200)
                .get("checkedAt").asText());
    }

    /**
     * Scans the full journal list for this id; null when it is absent.
     */
    private String journalName(UUID id) throws Exception {
        for (JsonNode j : call(ADMIN, HttpMethod.GET, "/api/journals", null, 200)) {
            if (j.get("id").asText().equals(id.toString())) {
                return j.get("name").asText();
            }
        }
        return null;
    }

    /**
     * Reads the payload into a map, sets or adds one field and writes it back with the replication
     * mapper, so the other fields keep their values.
     */
    private static String withField(String payload, String field, Object value) throws Exception {
        Map<String, Object> row = ReplicationJson.mapper().readValue(payload, new TypeReference<>() {
        });
        row.put(field, value);
        return ReplicationJson.mapper().writeValueAsString(row);
    }
}
