package bg.market.sales.dto;

import jakarta.validation.constraints.Size;

/**
 * Данни за УНП: серийният номер на фискалното устройство и кодът на оператора.
 */
public record SaleUnpRequest(@Size(max = 40) String fiscalDeviceSerial,
                             @Size(max = 10) String fiscalOperatorCode,
                             /** May be null. */
                             Long lastElsewhere,
                             /** May be null. */
                             Long deviceFloor) {
    /**
     * Delegates with lastElsewhere and deviceFloor both null.
     */
    public SaleUnpRequest(String fiscalDeviceSerial, String fiscalOperatorCode) {
        this(fiscalDeviceSerial, fiscalOperatorCode, null, null);
    }

    /**
     * Delegates with deviceFloor null. lastElsewhere is passed through and may itself be null.
     */
    public SaleUnpRequest(String fiscalDeviceSerial, String fiscalOperatorCode, Long lastElsewhere) {
        this(fiscalDeviceSerial, fiscalOperatorCode, lastElsewhere, null);
    }
}
