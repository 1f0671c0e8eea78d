package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.Sale;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Narrows control findings to one location, using the places
 * {@link SaleLocations} resolves for them.
 */
@Component
public class ControlByLocation {

    private final SaleLocations saleLocations;

    public ControlByLocation(SaleLocations saleLocations) {
        this.saleLocations = saleLocations;
    }

    /** The events of the given location; with no location, {@code events}
     *  itself. */
    public List<AuditEvent> events(List<AuditEvent> events, UUID location) {
        // With no location, or an empty list, the same list instance comes back. Otherwise the
        // result is a new unmodifiable list.
        if (location == null || events.isEmpty()) return events;
        Map<UUID, UUID> places = saleLocations.ofEvents(events);
        // Events with no resolved place are dropped.
        return events.stream().filter(e -> location.equals(places.get(e.getId()))).toList();
    }

    /** The sales of the given location; with no location, {@code sales}
     *  itself. */
    public List<Sale> sales(List<Sale> sales, UUID location) {
        if (location == null || sales.isEmpty()) return sales;
        Map<UUID, UUID> places = saleLocations.effective(sales);
        // Sales with no resolved place are dropped.
        return sales.stream().filter(s -> location.equals(places.get(s.getId()))).toList();
    }

}
