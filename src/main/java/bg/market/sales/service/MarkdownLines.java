package bg.market.sales.service;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.domain.SaleLine;
import bg.market.sales.dto.AddSaleLineRequest;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Rules for sale lines sold at the price of a markdown sticker.
 */
@Component
public class MarkdownLines {

    private final InventoryServiceClient inventoryServiceClient;

    public MarkdownLines(InventoryServiceClient inventoryServiceClient) {
        this.inventoryServiceClient = inventoryServiceClient;
    }

    /**
     * remaining, articleName and percent are null through the shorter constructors. withinLot then
     * skips the lot check, and name() leaves the name unchanged.
     */
    public record Resolved(UUID markdownId, UUID batchId, BigDecimal price, BigDecimal previousPrice, UUID locationId,
                           BigDecimal remaining, String articleName, BigDecimal percent) {
        public Resolved(UUID markdownId, UUID batchId, BigDecimal price, BigDecimal previousPrice, UUID locationId) {
            this(markdownId, batchId, price, previousPrice, locationId, null, null, null);
        }

        public Resolved(UUID markdownId, UUID batchId, BigDecimal price, BigDecimal previousPrice, UUID locationId,
                        BigDecimal remaining, String articleName) {
            this(markdownId, batchId, price, previousPrice, locationId, remaining, articleName, null);
        }
    }

    /**
     * The warehouse's answers for the stickers of one sale, kept per sticker: found ones and refusals.
     */
    public static final class Asked {

        /**
         * A shared empty answer for a sale with no markdown lines; its maps are immutable.
         */
        static final Asked NOTHING = new Asked(Map.of(), Map.of());
        private final Map<UUID, Resolved> found;
        private final Map<UUID, RuntimeException> refused;

        private Asked(Map<UUID, Resolved> found, Map<UUID, RuntimeException> refused) {
            this.found = found;
            this.refused = refused;
        }
    }

    /** A sticker from another location is refused at this till. */
    static void samePlace(Resolved markdown, UUID tillLocation) {
        // A null location on either side lets the sticker through.
        if (tillLocation != null && markdown.locationId() != null
                && !tillLocation.equals(markdown.locationId())) {
            throw new IllegalStateException("Стикерът „Намаление“ е за партида от друг обект - "
                    + "тук не се продава с намаление.");
        }
    }

    // The quantity on the bill from the sticker's lot may not exceed what the lot still has.
    static void withinLot(Resolved markdown, List<SaleLine> lines, UUID except, BigDecimal quantity) {
        if (markdown.remaining() == null || markdown.batchId() == null) {
            // No lot to count against.
            return;
        }
        // quantity is the line being added or changed; null counts as zero.
        BigDecimal onBill = quantity == null ? BigDecimal.ZERO : quantity;
        for (SaleLine line : lines == null ? List.<SaleLine>of() : lines) {
            if (line.isRemoved() || !markdown.batchId().equals(line.getMarkdownBatchId())) {
                continue;
            }
            // && binds tighter than ||, so a line is skipped when it is the excepted line or has
            // no quantity. Excepting the line being edited stops its old quantity being counted
            // next to the new one.
            if (except != null && except.equals(line.getId()) || line.getQuantity() == null) {
                continue;
            }
            onBill = onBill.add(line.getQuantity());
        }
        // Equal is allowed. With 3 left in the lot, 2 on the bill plus 1 new passes, but 2 plus 2
        // is refused.
        if (onBill.compareTo(markdown.remaining()) > 0) {
            throw new IllegalStateException("Партидата на стикера „Намаление“ има само "
                    + qty(markdown.remaining()) + " - на сметката не може да е повече с намалението ("
                    + qty(onBill) + "). Останалите са по редовна цена.");
        }
    }

    // The shelf price after the promotion percent, if any.
    static BigDecimal shelf(BigDecimal salePrice, BigDecimal promotionPercent) {
        if (salePrice == null) {
            return null;
        }
        // A zero or negative percent leaves the price as is. 9.99 at 15% gives 9.99 * 85 / 100 =
        // 8.4915, which rounds to 8.49.
        return promotionPercent == null || promotionPercent.signum() <= 0
                ? salePrice
                : salePrice.multiply(BigDecimal.valueOf(100).subtract(promotionPercent))
                .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    // The lower of the sticker's price and the shelf price.
    static BigDecimal price(Resolved markdown, BigDecimal salePrice, BigDecimal promotionPercent) {
        BigDecimal sticker = markdown.price();
        BigDecimal shelf = shelf(salePrice, promotionPercent);
        // On a tie, or with no shelf price, the sticker's price is used.
        return shelf != null && shelf.compareTo(sticker) < 0 ? shelf : sticker;
    }

    // Appends the sticker's percent to the name, unless the line sells below the sticker's price.
    static String name(String shown, Resolved markdown, BigDecimal unitPrice) {
        if (shown == null || markdown.percent() == null || markdown.percent().signum() <= 0) {
            return shown;
        }
        // When the line sells below the sticker's price, the sticker's percent would misstate the
        // discount.
        if (unitPrice != null && unitPrice.compareTo(markdown.price()) < 0) {
            return shown;
        }
        // The percent is truncated, so 33.7 shows as "-33%".
        return shown + " -" + markdown.percent().setScale(0, RoundingMode.DOWN).toPlainString() + "%";
    }

    // The lower of the sticker's previous price and the shelf price; null when there is no previous price.
    static BigDecimal reference(Resolved markdown, BigDecimal shelf) {
        BigDecimal previous = markdown.previousPrice();
        if (previous == null) {
            return null;
        }
        return shelf != null && shelf.compareTo(previous) < 0 ? shelf : previous;
    }

    /**
     * Resolves the sticker scanned for a new line by its code.
     */
    public Resolved resolve(AddSaleLineRequest request, UUID saleId) {
        // A null markdownCode fails here. The code is stripped so surrounding whitespace from the
        // scan does not change which sticker is looked up.
        String code = request.markdownCode().strip();
        InventoryServiceClient.StickerView sticker;
        try {
            sticker = inventoryServiceClient.markdownByCode(code, saleId);
        } catch (FeignException.NotFound missing) {
            throw new IllegalStateException("Няма намаление със стикер " + code
                    + " - маркирайте артикула по баркода му.");
        }
        return check(request, sticker);
    }

    /**
     * Asks the warehouse once per sticker of a sale. Each row holds the markdown id and the line name.
     */
    public Asked ask(UUID saleId, List<Object[]> lines) {
        if (lines == null || lines.isEmpty()) {
            return Asked.NOTHING;
        }
        Map<UUID, Resolved> found = new HashMap<>();
        Map<UUID, RuntimeException> refused = new HashMap<>();
        for (Object[] row : lines) {
            // Rows without a UUID first are skipped. A missing name becomes "".
            UUID markdownId = row.length > 0 && row[0] instanceof UUID id ? id : null;
            String name = row.length > 1 && row[1] != null ? row[1].toString() : "";
            // Each sticker is asked at most once per call; repeated rows reuse the first answer.
            if (markdownId == null || found.containsKey(markdownId) || refused.containsKey(markdownId)) {
                continue;
            }
            try {
                found.put(markdownId, current(markdownId, name, saleId));
            } catch (RuntimeException refusedOrUnreachable) {
                // Kept so that every line holding this sticker is refused the same way.
                refused.put(markdownId, refusedOrUnreachable);
            }
        }
        return new Asked(found, refused);
    }

    /**
     * A line's sticker, taken from the sale's answers when present, otherwise asked for anew.
     */
    public Resolved current(Asked asked, UUID markdownId, String lineName, UUID saleId) {
        // Refusals are checked first. The stored exception is rethrown as is, so its message names
        // the first line seen with that sticker.
        RuntimeException refusal = asked == null ? null : asked.refused.get(markdownId);
        if (refusal != null) {
            throw refusal;
        }
        Resolved known = asked == null ? null : asked.found.get(markdownId);
        // A sticker missing from the answers, or a null asked, is looked up again on its own.
        return known != null ? known : current(markdownId, lineName, saleId);
    }

    /**
     * A line's sticker as the warehouse knows it now; refused, naming the line, when it is gone or not usable.
     */
    public Resolved current(UUID markdownId, String lineName, UUID saleId) {
        InventoryServiceClient.StickerView sticker;
        try {
            sticker = inventoryServiceClient.markdownById(markdownId, saleId);
        } catch (feign.FeignException.NotFound missing) {
            throw new IllegalStateException("„" + lineName + "“: намалението на стикера вече го няма - "
                    + "махнете реда и маркирайте стоката отново.");
        }
        if (sticker == null || sticker.markdown() == null) {
            throw new IllegalStateException("„" + lineName + "“: складът не върна намалението - "
                    + "махнете реда и маркирайте отново.");
        }
        if (!sticker.usable()) {
            throw new IllegalStateException("„" + lineName + "“: "
                    + (sticker.refusal() == null ? "намалението вече не важи." : sticker.refusal())
                    + " Махнете реда и маркирайте стоката отново.");
        }
        return resolved(sticker.markdown());
    }

    /**
     * The checks run in a fixed order: no answer, unusable, wrong article, then best-before
     * confirmation. The cashier sees the first that applies.
     */
    static Resolved check(AddSaleLineRequest request, InventoryServiceClient.StickerView sticker) {
        if (sticker == null || sticker.markdown() == null) {
            throw new IllegalStateException("Складът не върна намалението на стикера - маркирайте по баркода.");
        }
        InventoryServiceClient.MarkdownView m = sticker.markdown();
        if (!sticker.usable()) {
            throw new IllegalStateException(sticker.refusal() == null
                    ? "Стикерът не може да се продаде с намаление."
                    : sticker.refusal());
        }
        // The sticker was issued for one article; its price is not carried onto another.
        if (request.articleId() != null && m.articleId() != null && !request.articleId().equals(m.articleId())) {
            throw new IllegalStateException("Стикерът е на друг артикул („" + m.articleName() + "“).");
        }
        // Only an explicit TRUE confirms; a null markdownConfirmed counts as not confirmed.
        if (sticker.pastBestBefore() && !Boolean.TRUE.equals(request.markdownConfirmed())) {
            throw new IllegalStateException(sticker.confirmText() == null
                    ? "Срокът „Най-добър до“ е изтекъл - касиерът трябва да потвърди продажбата."
                    : sticker.confirmText());
        }
        return resolved(m);
    }

    private static Resolved resolved(InventoryServiceClient.MarkdownView m) {
        // Every Resolved built here has a positive price, so price() and name() compare against it
        // without a null check.
        if (m.newPrice() == null || m.newPrice().signum() <= 0) {
            throw new IllegalStateException("Намалението няма цена.");
        }
        return new Resolved(m.id(), m.batchId(), m.newPrice(), m.previousPrice(), m.locationId(),
                m.remainingQuantity(), m.articleName(), m.percent());
    }

    private static String qty(BigDecimal value) {
        // Prints the number with a decimal comma and no trailing zeros, so 2.500 becomes "2,5".
        return value.stripTrailingZeros().toPlainString().replace('.', ',');
    }
}
