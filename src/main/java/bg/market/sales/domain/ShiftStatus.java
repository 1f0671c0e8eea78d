/*
 * Lists the two states a till shift moves through, from OPEN to CLOSED.
 */
package bg.market.sales.domain;

/**
 * State of a till shift. Stored by constant name; native SQL compares it with {@code OPEN.name()}.
 */
public enum ShiftStatus {
    OPEN,
    CLOSED
}
