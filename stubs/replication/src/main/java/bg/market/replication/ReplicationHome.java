// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * This node's home folder (setting {@code replication.home}, default {@code node-home}): node id,
 * group state, peers and the files of the service's cluster classes.
 */
@Component
public class ReplicationHome {

    private final Path dir;

    public ReplicationHome(@Value("${replication.home:node-home}") String home) {
        this.dir = Paths.get(home).toAbsolutePath().normalize();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("The node home " + dir + " cannot be created", e);
        }
    }

    /** A file in the home folder. */
    public Path file(String name) {
        return dir.resolve(name);
    }

    /** The properties in {@code file}; empty when the file is missing. */
    public static Properties load(Path file) {
        Properties properties = new Properties();
        if (!Files.exists(file)) {
            return properties;
        }
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + file, e);
        }
        return properties;
    }

    /** Writes {@code properties} to {@code file}, replacing it whole (via a temporary file). */
    public static void store(Path file, Properties properties, String comment) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Path temp = file.resolveSibling(file.getFileName() + ".tmp");
            try (OutputStream out = Files.newOutputStream(temp)) {
                properties.store(out, comment);
            }
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException notAtomic) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }
}
