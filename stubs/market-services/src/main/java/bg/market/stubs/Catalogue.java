// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * product-service's data: products, article groups, storage regimes, settled article merges with
 * the late-merge reports sent back for them, and the catalogue version, which moves on whenever
 * the catalogue part of the data file changes.
 */
@Component
public class Catalogue {

    private static final Logger log = LoggerFactory.getLogger(Catalogue.class);

    /** The product-service answer for one product; also carries its storage settings. */
    public record ProductView(UUID id, String name, BigDecimal salePrice, boolean weighted, boolean active,
                              boolean loyaltyDiscountEligible, BigDecimal activePromotionPercent,
                              List<String> groupNames, BigDecimal purchasePrice, BigDecimal vatPercent,
                              String displayName, List<UUID> groupIds, String storageTemperatureRegime) {
    }

    public record StorageView(UUID id, List<UUID> groupIds, List<String> groupNames,
                              String storageTemperatureRegime) {
    }

    public record VersionView(String logId, long tx, long seq, long maxSeq, String epoch) {
    }

    /** A late-merge report as received. */
    public record LateMergeReport(String service, Map<String, Integer> moved) {
    }

    private record Kept(UUID mergeId, LateMergeReport report, Instant receivedAt) {
    }

    /** The part of the data file the version follows. */
    private record Content(List<DataFile.Group> groups, List<DataFile.Product> products,
                           List<DataFile.Merge> merges) {
    }

    private final DataFile dataFile;
    /** Changes with every start, so a restarted stand-in never looks like the same catalogue. */
    private final String epoch = UUID.randomUUID().toString();
    private final List<Kept> lateReports = new ArrayList<>();
    private long appliedGeneration;
    private Content content;
    private long seq;
    private Map<UUID, DataFile.Product> products = Map.of();
    private Map<UUID, DataFile.Group> groups = Map.of();

    public Catalogue(DataFile dataFile) {
        this.dataFile = dataFile;
        refresh();
    }

    public synchronized VersionView version() {
        refresh();
        return new VersionView("product-catalogue", seq, seq, seq, epoch);
    }

    public synchronized Optional<ProductView> product(UUID id) {
        refresh();
        return Optional.ofNullable(products.get(id)).map(this::view);
    }

    /** The raw product, for inventory's names and purchase prices. */
    public synchronized Optional<DataFile.Product> raw(UUID id) {
        refresh();
        return Optional.ofNullable(products.get(id));
    }

    public synchronized List<ProductView> active() {
        refresh();
        return products.values().stream().filter(DataFile.Product::active).map(this::view).toList();
    }

    /** Storage settings of the known ids among those asked for, in the order asked. */
    public synchronized List<StorageView> storages(Collection<UUID> ids) {
        refresh();
        List<StorageView> out = new ArrayList<>();
        for (UUID id : ids) {
            DataFile.Product p = products.get(id);
            if (p != null) {
                out.add(new StorageView(p.id(), groupIdsOf(p), groupNamesOf(p), p.storageTemperatureRegime()));
            }
        }
        return out;
    }

    public synchronized List<DataFile.Group> groups() {
        refresh();
        return List.copyOf(groups.values());
    }

    public synchronized List<DataFile.Merge> settledMerges() {
        refresh();
        return content.merges();
    }

    /** Keeps a late-merge report; false when no such settled merge exists. */
    public synchronized boolean reportLate(UUID mergeId, LateMergeReport report) {
        refresh();
        if (content.merges().stream().noneMatch(m -> m.id().equals(mergeId))) {
            return false;
        }
        lateReports.add(new Kept(mergeId, report, Instant.now()));
        log.info("Late-merge report for merge {} from {}: {} ({} kept so far)", mergeId,
                report.service(), report.moved(), lateReports.size());
        return true;
    }

    private ProductView view(DataFile.Product p) {
        return new ProductView(p.id(), p.name(), p.salePrice(), p.weighted(), p.active(),
                p.loyaltyDiscountEligible(), p.activePromotionPercent(), groupNamesOf(p), p.purchasePrice(),
                p.vatPercent(), p.displayName(), groupIdsOf(p), p.storageTemperatureRegime());
    }

    private static List<UUID> groupIdsOf(DataFile.Product p) {
        return p.groupIds() == null ? List.of() : p.groupIds();
    }

    private List<String> groupNamesOf(DataFile.Product p) {
        return groupIdsOf(p).stream().map(groups::get).filter(g -> g != null).map(DataFile.Group::name).toList();
    }

    /** Takes over a newer load of the data file; the version moves on only when the catalogue differs. */
    private void refresh() {
        DataFile.Loaded loaded = dataFile.current();
        if (loaded.generation() == appliedGeneration) {
            return;
        }
        appliedGeneration = loaded.generation();
        Content next = new Content(loaded.data().articleGroups(), loaded.data().products(),
                loaded.data().settledMerges());
        if (next.equals(content)) {
            return;
        }
        Map<UUID, DataFile.Product> byId = new LinkedHashMap<>();
        next.products().forEach(p -> byId.put(p.id(), p));
        Map<UUID, DataFile.Group> groupById = new LinkedHashMap<>();
        next.groups().forEach(g -> groupById.put(g.id(), g));
        products = byId;
        groups = groupById;
        content = next;
        seq++;
        if (seq > 1) {
            log.info("Catalogue changed - version seq {}", seq);
        }
    }
}
