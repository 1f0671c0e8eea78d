package bg.market.sales.cluster.relay;

import bg.market.replication.ReplicationJson;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence this till shows the connection server in its hello, read as it is from the
 * file named by LICENSE_FILE: a JSON object with the text fields {@code document} and
 * {@code signature}. The server checks it; nothing here makes or checks a licence.
 */
public final class RelayLicenceFile {

    private static final Logger log = LoggerFactory.getLogger(RelayLicenceFile.class);

    /** The licence as shown; both null when there is none to show. */
    public record Shown(String document, String signature) {
    }

    private static final Shown NONE = new Shown(null, null);

    private RelayLicenceFile() {
    }

    /** The version shown to the server: the environment value when set, else the fallback. */
    public static String version(String envValue, String fallback) {
        return envValue != null && !envValue.isBlank() ? envValue.trim() : fallback;
    }

    /** Reads the licence file; with no path, no file or an unreadable one nothing is shown. */
    public static Shown read(String path) {
        if (path == null || path.isBlank()) {
            return NONE;
        }
        Path file = Path.of(path.trim());
        if (!Files.isRegularFile(file)) {
            log.warn("The licence file {} (LICENSE_FILE) does not exist - no licence is shown", file);
            return NONE;
        }
        try {
            JsonNode json = ReplicationJson.mapper().readTree(Files.readAllBytes(file));
            JsonNode document = json == null ? null : json.get("document");
            JsonNode signature = json == null ? null : json.get("signature");
            if (document == null || signature == null || !document.isTextual() || !signature.isTextual()) {
                log.warn("The licence file {} has no text fields document and signature - no licence is shown", file);
                return NONE;
            }
            return new Shown(document.asText(), signature.asText());
        } catch (IOException e) {
            log.warn("The licence file {} cannot be read: {} - no licence is shown", file, e.getMessage());
            return NONE;
        }
    }
}
