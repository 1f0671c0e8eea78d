package bg.market.sales.service;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.domain.Register;
import bg.market.sales.repository.RegisterRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refuses sales on a register without a {@code locationId} once there are two or more active
 * locations. With a single location (or when the count is unavailable) such a register keeps selling.
 */
@Component
public class RegisterLocationGuard {

    private static final Logger log = LoggerFactory.getLogger(RegisterLocationGuard.class);

    /** How long the location count is reused. */
    static final Duration CACHE = Duration.ofMinutes(1);

    private final RegisterRepository registers;
    private final InventoryServiceClient inventory;
    private final Clock clock;

    @Autowired
    public RegisterLocationGuard(RegisterRepository registers, InventoryServiceClient inventory) {
        // Production code reads the UTC system clock; the package constructor lets a fixed clock
        // drive the cache.
        this(registers, inventory, Clock.systemUTC());
    }

    RegisterLocationGuard(RegisterRepository registers, InventoryServiceClient inventory, Clock clock) {
        this.registers = registers;
        this.inventory = inventory;
        this.clock = clock;
    }

    private volatile Instant countedAt;
    /**
     * -1 means either never counted or not countable; countedAt null means no count has been made
     * yet.
     */
    private volatile int activeLocations = -1;

    /** Refuses the sale of an unassigned register, once there are two or more active locations. */
    public void check(UUID registerId) {
        if (registerId == null) return;                       // no register given
        Register register = registers.findById(registerId).orElse(null);
        // An unknown register, or one that already has a location, returns here and never triggers
        // an inventory call.
        if (register == null || register.getLocationId() != null) return;
        int active = activeLocations();
        // The -1 from an unreachable inventory is also below 2, so an outage lets unassigned
        // registers sell.
        if (active < 2) return;                               // fewer than two locations: sells as before
        throw new IllegalStateException("Касата „" + register.getName()
                + "“ няма обект, а веригата има " + active + " обекта - не продава, докато управителят не"
                + " ѝ назначи обект в Настройки → Обекти.");
    }

    /**
     * The number of active locations, cached for {@link #CACHE}; -1 when inventory could not be asked.
     */
    private int activeLocations() {
        Instant now = clock.instant();
        Instant at = countedAt;
        // A count made at time t is reused for reads before t + 60 s; the first read at or after
        // that recounts.
        if (at != null && now.isBefore(at.plus(CACHE))) return activeLocations;
        try {
            // Only entries whose active() is true are counted; the stream's long count is narrowed
            // to int.
            activeLocations = (int) inventory.locations(true).stream()
                    .filter(InventoryServiceClient.LocationView::active).count();
        } catch (RuntimeException offline) {
            // no count, no gate: an unreachable inventory must not stop the till.
            // The failure is cached too - one outage must not cost a call from every sale.
            log.warn("The Обекти could not be counted ({}) - the till without an Обект sells", offline.getMessage());
            activeLocations = -1;
        }
        // The timestamp is set on both the success and the failure path, so a failure is also held
        // for CACHE.
        countedAt = now;
        return activeLocations;
    }
}
