package bg.market.sales.domain;

/** Откъде е дошла намалената цена. */
public enum DiscountSource {
    /**
     * The price was not reduced by either a promotion or a loyalty card.
     */
    NONE,
    /** Отстъпка от промоция. */
    PROMOTION,
    /** Отстъпка от лоялна карта. */
    LOYALTY
}
