// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * The data file (data.json) the stand-in starts from. When the file named by {@code stub.data-file}
 * exists it is read from disk and read again after it changes; otherwise the copy in the jar is
 * used once. Each load gets a new generation number, so the holders of the data know when to
 * take it over.
 */
@Component
public class DataFile {

    private static final Logger log = LoggerFactory.getLogger(DataFile.class);

    /** A file change is looked for at most this often. */
    private static final long CHECK_EVERY_MS = 1000;

    /** The whole file. */
    public record Data(List<Group> articleGroups, List<Product> products, List<Merge> settledMerges,
                       List<Location> locations, List<Batch> batches, List<Markdown> markdowns,
                       List<LoyaltyCard> loyaltyCards, Company companyProfile) {

        public Data {
            articleGroups = articleGroups == null ? List.of() : List.copyOf(articleGroups);
            products = products == null ? List.of() : List.copyOf(products);
            settledMerges = settledMerges == null ? List.of() : List.copyOf(settledMerges);
            locations = locations == null ? List.of() : List.copyOf(locations);
            batches = batches == null ? List.of() : List.copyOf(batches);
            markdowns = markdowns == null ? List.of() : List.copyOf(markdowns);
            loyaltyCards = loyaltyCards == null ? List.of() : List.copyOf(loyaltyCards);
        }
    }

    public record Group(UUID id, String name) {
    }

    public record Product(UUID id, String name, String displayName, BigDecimal salePrice, boolean weighted,
                          boolean active, boolean loyaltyDiscountEligible, BigDecimal activePromotionPercent,
                          List<UUID> groupIds, BigDecimal purchasePrice, BigDecimal vatPercent,
                          String storageTemperatureRegime) {

        /** The display name when one is set, otherwise the catalogue name. */
        public String shownName() {
            return displayName != null && !displayName.isBlank() ? displayName.trim() : name;
        }
    }

    /** A settled merge: mergedArticleId now lives on as targetArticleId. */
    public record Merge(UUID id, UUID targetArticleId, UUID mergedArticleId) {
    }

    public record Location(UUID id, String name, @JsonProperty("isDefault") boolean isDefault, boolean active) {
    }

    /** A batch of one article at one location; quantity is the stock at start. */
    public record Batch(UUID id, UUID articleId, UUID locationId, BigDecimal quantity, LocalDate expiryDate,
                        String expiryDateType) {
    }

    /** A markdown sticker on a batch; percent may be left out and is then worked out from the prices. */
    public record Markdown(UUID id, String code, UUID batchId, BigDecimal previousPrice, BigDecimal newPrice,
                           BigDecimal percent, LocalDate validUntil, String status) {
    }

    public record LoyaltyCard(UUID id, String cardNumber, UUID partnerId, BigDecimal discountPercent,
                              boolean active) {
    }

    public record Company(String name, String eik, String vatNumber, String address, String city,
                          String phone, String email, String managerName) {
    }

    /** One load of the file. */
    public record Loaded(long generation, Data data) {
    }

    private final ObjectMapper mapper;
    private final Path path;
    private Loaded loaded;
    private FileTime modified;
    private long checkedAt;

    public DataFile(ObjectMapper mapper, @Value("${stub.data-file:}") String path) {
        this.mapper = mapper.copy().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        this.path = path == null || path.isBlank() ? null : Path.of(path).toAbsolutePath();
        if (this.path != null && Files.isRegularFile(this.path)) {
            this.modified = modifiedTime();
            this.loaded = new Loaded(1, read());
            log.info("Data read from {}; edits to it are picked up while running", this.path);
        } else {
            try (InputStream in = new ClassPathResource("data.json").getInputStream()) {
                this.loaded = new Loaded(1, this.mapper.readValue(in, Data.class));
            } catch (IOException e) {
                throw new UncheckedIOException("data.json could not be read", e);
            }
            log.info("Data read from the data.json in the jar ({} not found)", this.path);
        }
    }

    /** The data as it stands now, read again first when the file has changed since. */
    public synchronized Loaded current() {
        long now = System.currentTimeMillis();
        if (modified == null || now - checkedAt < CHECK_EVERY_MS) {
            return loaded;
        }
        checkedAt = now;
        FileTime time = modifiedTime();
        if (time != null && !time.equals(modified)) {
            modified = time;
            try {
                loaded = new Loaded(loaded.generation() + 1, read());
                log.info("Data file changed - read again ({})", path);
            } catch (RuntimeException e) {
                // A half-saved or broken file keeps the previous data.
                log.warn("Data file changed but could not be read - keeping the previous data: {}", e.getMessage());
            }
        }
        return loaded;
    }

    private Data read() {
        try {
            return mapper.readValue(path.toFile(), Data.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Data file " + path + " could not be read", e);
        }
    }

    private FileTime modifiedTime() {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException e) {
            return null;
        }
    }
}
