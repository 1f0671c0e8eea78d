/*
 * Kinds of buyer identification, each tied to one character code from '0' to '3'.
 */
package bg.market.sales.domain;

public enum BuyerIdType {

    BULSTAT('0'),
    EGN('1'),
    FOREIGNER('2'),
    NRA_OFFICIAL('3');

    private final char code;

    BuyerIdType(char code) {
        this.code = code;
    }

    public char code() {
        return code;
    }
}
