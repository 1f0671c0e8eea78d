package bg.market.sales.dto;

import bg.market.sales.domain.DiscountSource;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * One line of a sale as returned to the client. A line with removed set to true is still
 * representable, so readers must check the flag before adding it to totals.
 */
public record SaleLineResponse(
        UUID id,
        UUID articleId,
        String articleName,
        boolean weighted,
        BigDecimal quantity,
        BigDecimal unitPrice,
        BigDecimal lineTotal,
        boolean discountEligible,
        BigDecimal discountAmount,
        DiscountSource discountSource,
        boolean removed,
        /** Promotion percentage on the line (null when none). */
        BigDecimal promotionPercent,
        /** The client-side id of the line. */
        UUID clientLineId,
        /** ДДС ставка на реда. */
        BigDecimal vatPercent,
        /** Свързаното намаление; null = няма. */
        UUID markdownId,
        /** Предишната цена преди намалението. */
        BigDecimal markdownPreviousPrice) {

    /** Конструктор без полетата за намаление. */
    public SaleLineResponse(
            UUID id, UUID articleId, String articleName, boolean weighted, BigDecimal quantity,
            BigDecimal unitPrice, BigDecimal lineTotal, boolean discountEligible,
            BigDecimal discountAmount, DiscountSource discountSource, boolean removed,
            BigDecimal promotionPercent, UUID clientLineId, BigDecimal vatPercent) {
        // Delegates with markdownId and markdownPreviousPrice null, which means the line carries
        // no markdown.
        this(id, articleId, articleName, weighted, quantity, unitPrice, lineTotal,
                discountEligible, discountAmount, discountSource, removed,
                promotionPercent, clientLineId, vatPercent, null, null);
    }
}
