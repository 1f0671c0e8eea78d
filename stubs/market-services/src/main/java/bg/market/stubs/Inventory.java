// Stand-in for inventory-, product- and partner-service (and the sign-in service) for running
// sales-service locally. Not part of sales-service.
package bg.market.stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * inventory-service's data: locations, the stock of each batch, markdown stickers, and per sale
 * what its stock calls took. A sale's deduct and release calls carry a revision: an older one is
 * answered {@code superseded} with the revision held, the same one is answered again as it was
 * ({@code replayed}), a newer one first puts back what the sale held and then does its work.
 * A sale's return is done once and replayed after that.
 */
@Component
public class Inventory {

    private static final Logger log = LoggerFactory.getLogger(Inventory.class);

    private static final ZoneId SHOP_ZONE = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final String DEDUCT = "DEDUCT";
    private static final String RELEASE = "RELEASE";
    private static final String ACTIVE = "ACTIVE";
    private static final String USE_BY = "USE_BY";
    private static final String BEST_BEFORE = "BEST_BEFORE";

    public record DeductionLine(UUID lineId, UUID articleId, BigDecimal quantity, UUID batchId) {
    }

    public record DeductSaleRequest(UUID saleId, UUID locationId, List<DeductionLine> lines, Long revision) {
    }

    public record LineCost(UUID lineId, BigDecimal costOfBatches, BigDecimal backordered) {
    }

    /** Answer of deduct-sale and release-sale. */
    public record SaleStockView(UUID saleId, boolean replayed, List<LineCost> lines, boolean superseded,
                                Long storedRevision) {
    }

    public record ReleaseSaleRequest(UUID saleId, UUID locationId, Long revision, String reason) {
    }

    public record ReturnLine(UUID articleId, BigDecimal quantity, UUID markdownBatchId) {
    }

    public record ReturnSaleRequest(UUID saleId, UUID locationId, List<ReturnLine> lines) {
    }

    public record ReturnSaleView(UUID saleId, boolean replayed) {
    }

    public record DeductionRequest(UUID articleId, BigDecimal quantity, String reference, UUID locationId,
                                   UUID batchId) {
    }

    public record DeductionView(BigDecimal costOfBatches, BigDecimal backordered) {
    }

    public record MarkdownView(UUID id, UUID batchId, UUID articleId, String articleName, BigDecimal previousPrice,
                               BigDecimal newPrice, BigDecimal percent, LocalDate validUntil, LocalDate expiryDate,
                               String expiryDateType, String status, UUID locationId,
                               BigDecimal remainingQuantity) {
    }

    public record StickerView(String code, MarkdownView markdown, boolean usable, String refusal,
                              boolean pastBestBefore, String confirmText) {
    }

    /** A batch and its stock now; fileQuantity is what the data file said when last read. */
    private static final class BatchState {
        private final UUID id;
        private UUID articleId;
        private UUID locationId;
        private BigDecimal quantity;
        private BigDecimal fileQuantity;
        private LocalDate expiryDate;
        private String expiryDateType;

        private BatchState(UUID id) {
            this.id = id;
        }
    }

    /** Stock a sale's calls took from one batch, for one of its lines (null for a single deduction). */
    private record Take(UUID lineId, UUID batchId, BigDecimal quantity) {
    }

    /** What inventory holds for one sale. */
    private static final class SaleLedger {
        private Long revision;
        private String lastOp;
        private SaleStockView lastView;
        private final List<Take> held = new ArrayList<>();
        private ReturnSaleView returned;
    }

    private record Taken(BigDecimal cost, BigDecimal backordered) {
    }

    private final DataFile dataFile;
    private final Catalogue catalogue;
    private final Map<UUID, BatchState> batches = new LinkedHashMap<>();
    private final Map<UUID, SaleLedger> ledgers = new HashMap<>();
    private List<DataFile.Location> locations = List.of();
    private Map<UUID, DataFile.Markdown> markdowns = Map.of();
    private long appliedGeneration;

    public Inventory(DataFile dataFile, Catalogue catalogue) {
        this.dataFile = dataFile;
        this.catalogue = catalogue;
        refresh();
    }

    /** All locations, or only the active ones. */
    public synchronized List<DataFile.Location> locations(boolean all) {
        refresh();
        return locations.stream().filter(l -> all || l.active()).toList();
    }

    /** Takes a whole sale's stock, batch by batch, and reports each line's cost. */
    public synchronized SaleStockView deductSale(DeductSaleRequest request) {
        refresh();
        require(request.saleId() != null, "saleId is required");
        List<DeductionLine> lines = request.lines() == null ? List.of() : request.lines();
        for (DeductionLine line : lines) {
            require(line.articleId() != null, "every line needs an articleId");
            require(line.quantity() != null && line.quantity().signum() > 0, "every line needs a positive quantity");
        }
        SaleLedger ledger = ledgers.computeIfAbsent(request.saleId(), id -> new SaleLedger());
        SaleStockView earlier = settled(ledger, request.saleId(), request.revision(), DEDUCT);
        if (earlier != null) {
            return earlier;
        }
        UUID location = locationOr(request.locationId());
        // A newer deduction replaces whatever an earlier, interrupted one took for the sale.
        putBackHeld(ledger);
        List<LineCost> costs = new ArrayList<>();
        for (DeductionLine line : lines) {
            Taken taken = take(line.articleId(), location, line.quantity(), line.batchId(), line.lineId(), ledger);
            costs.add(new LineCost(line.lineId(), taken.cost(), taken.backordered()));
        }
        log.info("Sale {} revision {}: stock taken for {} line(s)", request.saleId(), request.revision(), lines.size());
        return record(ledger, request.saleId(), request.revision(), DEDUCT, costs);
    }

    /** Puts back all stock the sale holds (cancelled or parked bill). */
    public synchronized SaleStockView releaseSale(ReleaseSaleRequest request) {
        refresh();
        require(request.saleId() != null, "saleId is required");
        SaleLedger ledger = ledgers.computeIfAbsent(request.saleId(), id -> new SaleLedger());
        SaleStockView earlier = settled(ledger, request.saleId(), request.revision(), RELEASE);
        if (earlier != null) {
            return earlier;
        }
        int given = putBackHeld(ledger);
        log.info("Sale {} revision {} released ({}): {} batch take(s) put back", request.saleId(),
                request.revision(), request.reason(), given);
        return record(ledger, request.saleId(), request.revision(), RELEASE, List.of());
    }

    /** Puts a returned or voided sale's goods back at the given location; once per sale. */
    public synchronized ReturnSaleView returnSale(ReturnSaleRequest request) {
        refresh();
        require(request.saleId() != null, "saleId is required");
        List<ReturnLine> lines = request.lines() == null ? List.of() : request.lines();
        for (ReturnLine line : lines) {
            require(line.articleId() != null, "every line needs an articleId");
            require(line.quantity() != null && line.quantity().signum() > 0, "every line needs a positive quantity");
        }
        SaleLedger ledger = ledgers.computeIfAbsent(request.saleId(), id -> new SaleLedger());
        if (ledger.returned != null) {
            return new ReturnSaleView(request.saleId(), true);
        }
        UUID location = locationOr(request.locationId());
        for (ReturnLine line : lines) {
            BatchState target = returnTarget(line, location, ledger);
            target.quantity = target.quantity.add(line.quantity());
        }
        // The sale's takes are settled by the return; nothing is left to release.
        ledger.held.clear();
        ledger.returned = new ReturnSaleView(request.saleId(), false);
        log.info("Sale {}: {} line(s) returned to location {}", request.saleId(), lines.size(), location);
        return ledger.returned;
    }

    /** One article's decrement; the reference (a sale id) keeps the take so a release can undo it. */
    public synchronized DeductionView deduct(DeductionRequest request) {
        refresh();
        require(request.articleId() != null, "articleId is required");
        require(request.quantity() != null && request.quantity().signum() > 0, "quantity must be positive");
        UUID location = locationOr(request.locationId());
        UUID saleId = uuidOrNull(request.reference());
        SaleLedger ledger = saleId == null ? new SaleLedger() : ledgers.computeIfAbsent(saleId, id -> new SaleLedger());
        Taken taken = take(request.articleId(), location, request.quantity(), request.batchId(), null, ledger);
        return new DeductionView(taken.cost(), taken.backordered());
    }

    public synchronized Optional<StickerView> markdownByCode(String code, UUID saleId) {
        refresh();
        String wanted = code == null ? "" : code.strip();
        return markdowns.values().stream().filter(m -> wanted.equalsIgnoreCase(m.code())).findFirst()
                .map(m -> sticker(m, saleId));
    }

    public synchronized Optional<StickerView> markdownById(UUID id, UUID saleId) {
        refresh();
        return Optional.ofNullable(markdowns.get(id)).map(m -> sticker(m, saleId));
    }

    /**
     * The answer already given when this call is not newer than the sale's last one, else null.
     * Without a revision there is no order; a repeat of the last kind of call is then replayed.
     */
    private static SaleStockView settled(SaleLedger ledger, UUID saleId, Long revision, String op) {
        if (revision == null || ledger.revision == null) {
            return revision == null && op.equals(ledger.lastOp) ? replay(ledger.lastView) : null;
        }
        if (revision < ledger.revision || revision.equals(ledger.revision) && !op.equals(ledger.lastOp)) {
            return new SaleStockView(saleId, false, List.of(), true, ledger.revision);
        }
        return revision.equals(ledger.revision) ? replay(ledger.lastView) : null;
    }

    private static SaleStockView replay(SaleStockView view) {
        return new SaleStockView(view.saleId(), true, view.lines(), false, view.storedRevision());
    }

    private static SaleStockView record(SaleLedger ledger, UUID saleId, Long revision, String op, List<LineCost> lines) {
        if (revision != null) {
            ledger.revision = revision;
        }
        ledger.lastOp = op;
        ledger.lastView = new SaleStockView(saleId, false, List.copyOf(lines), false, ledger.revision);
        return ledger.lastView;
    }

    /**
     * Takes the quantity: from the named batch first, then from the location's other batches of
     * the article, soonest expiry first (batches under an active markdown are kept for their
     * stickers). What cannot be taken is backordered; the cost is the taken part at purchase price.
     */
    private Taken take(UUID articleId, UUID location, BigDecimal quantity, UUID batchId, UUID lineId,
                       SaleLedger ledger) {
        List<BatchState> sources = new ArrayList<>();
        BatchState named = batchId == null ? null : batches.get(batchId);
        if (named != null && articleId.equals(named.articleId)) {
            sources.add(named);
        }
        batches.values().stream()
                .filter(b -> b != named && articleId.equals(b.articleId) && location.equals(b.locationId)
                        && !markedDown(b.id))
                .sorted(Comparator.comparing((BatchState b) -> b.expiryDate,
                        Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(sources::add);
        BigDecimal left = quantity;
        BigDecimal taken = BigDecimal.ZERO;
        for (BatchState batch : sources) {
            if (left.signum() <= 0) {
                break;
            }
            BigDecimal part = left.min(batch.quantity);
            if (part.signum() > 0) {
                batch.quantity = batch.quantity.subtract(part);
                left = left.subtract(part);
                taken = taken.add(part);
                ledger.held.add(new Take(lineId, batch.id, part));
            }
        }
        BigDecimal purchasePrice = catalogue.raw(articleId).map(DataFile.Product::purchasePrice).orElse(null);
        BigDecimal cost = purchasePrice == null ? null
                : purchasePrice.multiply(taken).setScale(2, RoundingMode.HALF_UP);
        return new Taken(cost, left.signum() == 0 ? BigDecimal.ZERO : left);
    }

    /** Puts every take the sale holds back into its batch; returns how many there were. */
    private int putBackHeld(SaleLedger ledger) {
        int count = ledger.held.size();
        for (Take take : ledger.held) {
            BatchState batch = batches.get(take.batchId());
            if (batch != null) {
                batch.quantity = batch.quantity.add(take.quantity());
            }
        }
        ledger.held.clear();
        return count;
    }

    /**
     * Where a returned line goes: its markdown batch, else the batch the sale took most of the
     * article from, else the location's batch of the article, else a new batch there.
     */
    private BatchState returnTarget(ReturnLine line, UUID location, SaleLedger ledger) {
        BatchState marked = line.markdownBatchId() == null ? null : batches.get(line.markdownBatchId());
        if (marked != null && line.articleId().equals(marked.articleId) && location.equals(marked.locationId)) {
            return marked;
        }
        Map<UUID, BigDecimal> takenFrom = new HashMap<>();
        for (Take take : ledger.held) {
            BatchState batch = batches.get(take.batchId());
            if (batch != null && line.articleId().equals(batch.articleId) && location.equals(batch.locationId)) {
                takenFrom.merge(batch.id, take.quantity(), BigDecimal::add);
            }
        }
        Optional<BatchState> most = takenFrom.entrySet().stream().max(Map.Entry.comparingByValue())
                .map(e -> batches.get(e.getKey()));
        if (most.isPresent()) {
            return most.get();
        }
        Optional<BatchState> any = batches.values().stream()
                .filter(b -> line.articleId().equals(b.articleId) && location.equals(b.locationId) && !markedDown(b.id))
                .findFirst();
        if (any.isPresent()) {
            return any.get();
        }
        BatchState created = new BatchState(UUID.randomUUID());
        created.articleId = line.articleId();
        created.locationId = location;
        created.quantity = BigDecimal.ZERO;
        batches.put(created.id, created);
        return created;
    }

    /** The sticker as the till sees it now; usable unless status, validity, expiry or stock say no. */
    private StickerView sticker(DataFile.Markdown m, UUID saleId) {
        BatchState batch = m.batchId() == null ? null : batches.get(m.batchId());
        BigDecimal remaining = batch == null ? BigDecimal.ZERO : batch.quantity.add(heldBy(saleId, batch.id));
        DataFile.Product product = batch == null ? null : catalogue.raw(batch.articleId).orElse(null);
        BigDecimal percent = m.percent() != null ? m.percent() : percentOf(m.previousPrice(), m.newPrice());
        MarkdownView view = new MarkdownView(m.id(), m.batchId(), batch == null ? null : batch.articleId,
                product == null ? null : product.shownName(), m.previousPrice(), m.newPrice(), percent,
                m.validUntil(), batch == null ? null : batch.expiryDate, batch == null ? null : batch.expiryDateType,
                m.status(), batch == null ? null : batch.locationId, remaining);
        LocalDate today = LocalDate.now(SHOP_ZONE);
        boolean expired = batch != null && batch.expiryDate != null && batch.expiryDate.isBefore(today);
        String refusal = null;
        if (batch == null) {
            refusal = "Партидата на стикера вече я няма в склада.";
        } else if (!ACTIVE.equalsIgnoreCase(m.status())) {
            refusal = "Намалението не е активно (" + m.status() + ").";
        } else if (m.validUntil() != null && m.validUntil().isBefore(today)) {
            refusal = "Намалението важеше до " + DAY.format(m.validUntil()) + ".";
        } else if (expired && USE_BY.equalsIgnoreCase(batch.expiryDateType)) {
            refusal = "Срокът „Да се консумира до“ " + DAY.format(batch.expiryDate) + " е изтекъл - не се продава.";
        } else if (remaining.signum() <= 0) {
            refusal = "Партидата на стикера е изчерпана.";
        }
        boolean pastBestBefore = expired && BEST_BEFORE.equalsIgnoreCase(batch.expiryDateType);
        String confirmText = pastBestBefore
                ? "Срокът „Най-добър до“ " + DAY.format(batch.expiryDate)
                        + " е изтекъл - потвърдете, че клиентът е уведомен."
                : null;
        return new StickerView(m.code(), view, refusal == null, refusal, pastBestBefore, confirmText);
    }

    /** What the sale's earlier calls hold from the batch: it would come back before this sale takes again. */
    private BigDecimal heldBy(UUID saleId, UUID batchId) {
        SaleLedger ledger = saleId == null ? null : ledgers.get(saleId);
        if (ledger == null) {
            return BigDecimal.ZERO;
        }
        return ledger.held.stream().filter(t -> batchId.equals(t.batchId())).map(Take::quantity)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private boolean markedDown(UUID batchId) {
        return markdowns.values().stream()
                .anyMatch(m -> batchId.equals(m.batchId()) && ACTIVE.equalsIgnoreCase(m.status()));
    }

    private static BigDecimal percentOf(BigDecimal previous, BigDecimal now) {
        if (previous == null || now == null || previous.signum() <= 0) {
            return null;
        }
        return previous.subtract(now).multiply(BigDecimal.valueOf(100)).divide(previous, 2, RoundingMode.HALF_UP);
    }

    /** The named location, which must be known, or the default one. */
    private UUID locationOr(UUID id) {
        if (id != null) {
            require(locations.stream().anyMatch(l -> l.id().equals(id)), "unknown location " + id);
            return id;
        }
        return locations.stream().filter(l -> l.isDefault() && l.active()).findFirst()
                .or(() -> locations.stream().filter(DataFile.Location::active).findFirst())
                .map(DataFile.Location::id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.BAD_REQUEST, "no active location"));
    }

    private static UUID uuidOrNull(String text) {
        try {
            return text == null ? null : UUID.fromString(text.strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
        }
    }

    /**
     * Takes over a newer load of the data file. Batches are never dropped and keep the stock the
     * sales left them; a quantity edited in the file replaces it.
     */
    private void refresh() {
        DataFile.Loaded loaded = dataFile.current();
        if (loaded.generation() == appliedGeneration) {
            return;
        }
        appliedGeneration = loaded.generation();
        locations = loaded.data().locations();
        Map<UUID, DataFile.Markdown> byId = new LinkedHashMap<>();
        loaded.data().markdowns().forEach(m -> byId.put(m.id(), m));
        markdowns = byId;
        for (DataFile.Batch b : loaded.data().batches()) {
            BatchState state = batches.computeIfAbsent(b.id(), BatchState::new);
            BigDecimal fileQuantity = b.quantity() == null ? BigDecimal.ZERO : b.quantity();
            if (state.fileQuantity == null || state.fileQuantity.compareTo(fileQuantity) != 0) {
                state.quantity = fileQuantity;
                state.fileQuantity = fileQuantity;
            }
            state.articleId = b.articleId();
            state.locationId = b.locationId();
            state.expiryDate = b.expiryDate();
            state.expiryDateType = b.expiryDateType();
        }
    }
}
