package bg.market.sales.service;

import bg.market.sales.cluster.TillBinding;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Shift;
import bg.market.sales.dto.SaleResponse;
import bg.market.sales.repository.ShiftRepository;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.security.UserRole;

import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * What a cashier reads back at its own till: only today's bills rung in the
 * shifts of the register this server's till is bound to.
 */
@Service
public class CashierBills {

    /** The refusal a cashier gets when asking for another day. */
    public static final String REFUSAL = "Касиер вижда само боновете от днес на тази каса - "
            + "за друг ден потърсете по номер.";

    /** How far back the till's shifts are looked up. */
    private static final Duration SHIFTS_BACK = Duration.ofDays(7);

    private final SaleService sales;
    private final TillBinding till;
    private final ShiftRepository shifts;
    private final Clock clock;
    /**
     * The clock runs in UTC while "today" is cut at midnight in this zone.
     */
    private final ZoneId zone = ZoneId.of("Europe/Sofia");

    @Autowired
    public CashierBills(SaleService sales, TillBinding till, ShiftRepository shifts) {
        this(sales, till, shifts, Clock.systemUTC());
    }

    CashierBills(SaleService sales, TillBinding till, ShiftRepository shifts, Clock clock) {
        this.sales = sales;
        this.till = till;
        this.shifts = shifts;
        this.clock = clock;
    }

    /** Admins and warehouse keepers see all bills. */
    public static boolean seesAll(AuthenticatedUser user) {
        return user != null && (user.role() == UserRole.ADMIN || user.role() == UserRole.WAREHOUSE);
    }

    /** The bills closed today in this till's shifts. */
    public List<SaleResponse> today(int limit) {
        LocalDate today = LocalDate.now(clock.withZone(zone));
        // The day window is half-open, from midnight to the next midnight in the Sofia zone.
        return sales.closedBetweenInShifts(today.atStartOfDay(zone).toInstant(),
                today.plusDays(1).atStartOfDay(zone).toInstant(), ownShifts(), limit);
    }

    /** Today's own bills; any other day is refused. */
    public List<SaleResponse> day(LocalDate day, int limit) {
        LocalDate today = LocalDate.now(clock.withZone(zone));
        // A null day means today.
        if (day != null && !day.equals(today)) throw new Refused(REFUSAL);
        return today(limit);
    }

    /** The shifts of the bound register opened within {@link #SHIFTS_BACK};
     *  none when the till is not bound. */
    private Set<UUID> ownShifts() {
        Optional<Register> mine = till.bound();
        // An unbound till has no shifts of its own.
        if (mine.isEmpty()) return Set.of();
        // Only shifts opened within the last 7 days count. A shift opened earlier, even if still
        // running, is left out.
        return shifts.findByRegisterIdAndOpenedAtGreaterThanEqual(
                        mine.get().getId(), clock.instant().minus(SHIFTS_BACK)).stream()
                .map(Shift::getId)
                .collect(Collectors.toSet());
    }

    /** A question a cashier may not ask. */
    public static final class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }
}
