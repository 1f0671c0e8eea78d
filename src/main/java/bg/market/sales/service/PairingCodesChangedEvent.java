package bg.market.sales.service;

/**
 * Published (in-process) whenever a new pairing code is generated.
 */
public record PairingCodesChangedEvent() {
}
