package bg.market.sales.dto;

import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleLine;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The shopping basket of a sale: its article ids and quantities aggregated per article.
 */
public record BasketResponse(UUID saleId, Instant completedAt, List<UUID> articleIds, List<BasketLine> lines) {

    public record BasketLine(UUID articleId, BigDecimal quantity) {}

    /** Builds the basket of a sale from its non-removed lines, quantities summed per article. */
    public static BasketResponse of(Sale sale) {
        // Insertion order keeps articleIds and lines in the same order, by first appearance of
        // each article.
        Map<UUID, BigDecimal> byArticle = new LinkedHashMap<>();
        for (SaleLine line : sale.getLines()) {
            // Removed lines and lines without an article never reach the basket.
            if (line.isRemoved() || line.getArticleId() == null) {
                continue;
            }
            // A null quantity counts as zero, so the article still appears. Lines of 1 and 2 for
            // the same article merge into one line of 3.
            BigDecimal quantity = line.getQuantity() == null ? BigDecimal.ZERO : line.getQuantity();
            byArticle.merge(line.getArticleId(), quantity, BigDecimal::add);
        }
        List<BasketLine> lines = new ArrayList<>(byArticle.size());
        byArticle.forEach((articleId, quantity) -> lines.add(new BasketLine(articleId, quantity)));
        // Both lists are unmodifiable copies taken from the same map.
        return new BasketResponse(
                sale.getId(), sale.getCompletedAt(), List.copyOf(byArticle.keySet()), List.copyOf(lines));
    }
}
