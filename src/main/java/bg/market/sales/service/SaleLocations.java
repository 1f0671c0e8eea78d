package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.Shift;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.ShiftRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

/**
 * Resolves the store a sale, shift or audit event is accounted to. The precedence is the entity's
 * own store, then its shift's, then the register's, then the default store. Instance methods query
 * the repositories; the static forms only read what they are given.
 */
@Component
public class SaleLocations {

    /** The store a register belongs to, or the default store when it names none. */
    public static UUID of(Register register) {
        return register != null && register.getLocationId() != null
                ? register.getLocationId()
                : SalesDemandService.DEFAULT_LOCATION;
    }

    /* The store a register feeds right now. No register, or one that cannot be found, is null
       rather than a guess: the caller decides whether that means no location or the default
       store. */
    static UUID atThisMoment(RegisterRepository registers, UUID registerId) {
        if (registers == null || registerId == null) return null;
        return registers.findById(registerId)
                .map(SaleLocations::of)
                .orElse(null);
    }

    /** The register's current store, falling back to the default store. */
    private UUID registerNow(UUID registerId) {
        UUID now = atThisMoment(registers, registerId);
        return now == null ? SalesDemandService.DEFAULT_LOCATION : now;
    }

    /**
     * The shift must not be null. A shift without its own store takes its register's store as the
     * register stands now, so moving the register moves such shifts too. A missing register gives
     * the default store.
     */
    public UUID effective(Shift shift) {
        if (shift.getLocationId() != null) {
            return shift.getLocationId();
        }
        return registerNow(shift.getRegisterId());
    }

    /** Pure form of {@link #effective(Shift)} — the shift's own store wins, the register it worked
     *  is next best, the default store last. For callers that already hold both entities. */
    public static UUID effective(Shift shift, Register register) {
        if (shift != null && shift.getLocationId() != null) {
            return shift.getLocationId();
        }
        return of(register);
    }

    public UUID effective(Sale sale) {
        if (sale.getLocationId() != null) {
            return sale.getLocationId();
        }
        // A shift id that is set but not found leaves this empty, so the register lookup below
        // gets null and the default store wins.
        Optional<Shift> shift = (sale.getShiftId() == null)
                ? Optional.empty() : shifts.findById(sale.getShiftId());
        if (shift.isPresent() && shift.get().getLocationId() != null) {
            return shift.get().getLocationId();
        }
        // The sale's register is reached only through its shift. With no shift, the result is the
        // default store.
        return registerNow(shift.map(Shift::getRegisterId).orElse(null));
    }

    /** The store of every sale given, keyed by sale id. Shifts and registers are fetched in
        batches, and only for sales that carry no store of their own. */
    public Map<UUID, UUID> effective(Collection<Sale> sales) {
        Set<UUID> shiftIds = new HashSet<>();
        for (Sale sale : sales) {
            // Only sales without a store of their own need their shift. The set fetches each shift
            // once, however many sales share it.
            if (sale.getLocationId() == null && sale.getShiftId() != null) {
                shiftIds.add(sale.getShiftId());
            }
        }
        Map<UUID, Shift> byShift = new HashMap<>();
        // An empty collection, or one where every sale has its own store, makes no query.
        if (!shiftIds.isEmpty()) {
            shifts.findAllById(shiftIds).forEach(s -> byShift.put(s.getId(), s));
        }
        Set<UUID> registerIds = new HashSet<>();
        for (Shift shift : byShift.values()) {
            // Registers are fetched only for shifts that carry no store, since a shift store wins
            // over its register.
            if (shift.getLocationId() == null && shift.getRegisterId() != null) {
                registerIds.add(shift.getRegisterId());
            }
        }
        Map<UUID, Register> byRegister = new HashMap<>();
        if (!registerIds.isEmpty()) {
            registers.findAllById(registerIds).forEach(r -> byRegister.put(r.getId(), r));
        }
        Map<UUID, UUID> out = new HashMap<>();
        for (Sale sale : sales) {
            // Sales skipped above find no shift here and get null. That is harmless, because their
            // own store is returned first.
            Shift shift = (sale.getShiftId() == null) ? null : byShift.get(sale.getShiftId());
            Register register = shift == null || shift.getRegisterId() == null
                    ? null : byRegister.get(shift.getRegisterId());
            // Duplicate sales overwrite the same key with the same store.
            out.put(sale.getId(), effective(sale, shift, register));
        }
        return out;
    }

    /** Pure form of {@link #effective(Sale)}: the sale's own store if it carries one, then its
        shift's, then its register's, then the default store. */
    public static UUID effective(Sale sale, Shift shift, Register register) {
        if (sale.getLocationId() != null) return sale.getLocationId();
        return effective(shift, register);
    }

    /** The store of an audit event: its shift's, then its register's, then the default store. */
    public static UUID effective(AuditEvent event, Shift shift, Register register) {
        return effective(shift, register);
    }

    /* The store of every event given, keyed by event id, with shifts and registers fetched in
       batches. Registers are only looked up for events whose shift carries no store. */
    public Map<UUID, UUID> ofEvents(Collection<AuditEvent> events) {
        Set<UUID> shiftIds = new HashSet<>();
        for (AuditEvent e : events) {
            if (e.getShiftId() != null) shiftIds.add(e.getShiftId());
        }
        Map<UUID, Shift> byShift = new HashMap<>();
        if (!shiftIds.isEmpty()) {
            shifts.findAllById(shiftIds).forEach(s -> byShift.put(s.getId(), s));
        }
        Set<UUID> registerIds = new HashSet<>();
        for (AuditEvent e : events) {
            Shift shift = e.getShiftId() == null ? null : byShift.get(e.getShiftId());
            // A shift with a store decides alone, so its register is not fetched.
            if (shift != null && shift.getLocationId() != null) continue;
            // The register the event names itself wins over its shift's register, but not over the
            // shift's own store.
            UUID till = tillOf(e, shift);
            if (till != null) registerIds.add(till);
        }
        Map<UUID, Register> byRegister = new HashMap<>();
        if (!registerIds.isEmpty()) {
            registers.findAllById(registerIds).forEach(r -> byRegister.put(r.getId(), r));
        }
        Map<UUID, UUID> out = new HashMap<>();
        for (AuditEvent e : events) {
            Shift shift = e.getShiftId() == null ? null : byShift.get(e.getShiftId());
            // For events skipped above, the register is not in the batch and comes back null. That
            // is harmless, because the shift's store is returned first.
            UUID till = tillOf(e, shift);
            out.put(e.getId(), effective(e, shift,
                    till == null ? null : byRegister.get(till)));
        }
        return out;
    }

    /* The register an event names itself, otherwise its shift's. */
    private static UUID tillOf(AuditEvent e, Shift shift) {
        return e.getRegisterId() != null ? e.getRegisterId()
                : shift == null ? null : shift.getRegisterId();
    }

    /** The store of the shift a sale was returned on when that shift is found, otherwise the
        sale's own. */
    public UUID ofReturn(Sale sale) {
        // A return shift id that is set but not found falls back to the sale's own rule, not to
        // the default store.
        if (sale.getReturnShiftId() != null) {
            Optional<Shift> back = shifts.findById(sale.getReturnShiftId());
            if (back.isPresent()) return effective(back.get());
        }
        return effective(sale);
    }

    /* SQL form of the same rule: the first non-null location_id among the aliases given, then
       the default store. The aliases are interpolated into the query text, so they are checked
       rather than trusted. */
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,30}");

    /** The store a sale is accounted to, as a SQL expression over the aliases given. */
    public static String saleSql(String sale, String shift, String register) {
        // The argument order is the precedence. For example, saleSql("s", "sh", "r") gives
        // COALESCE(s.location_id, sh.location_id, r.location_id, CAST('<default>' AS uuid)).
        return coalesce(alias(sale), alias(shift), alias(register));
    }

    /** The store a shift is accounted to, as a SQL expression over the aliases given. */
    public static String shiftSql(String shift, String register) {
        return coalesce(alias(shift), alias(register));
    }

    /** The store a sale's stock is accounted to, as a SQL CASE: the return shift's store when
        the sale was returned, otherwise the sale's own. */
    public static String returnSql(String sale, String shift, String register,
                                   String returnShift, String returnRegister) {
        // The sale's rule is used when the return-shift row has a null id. This matches ofReturn,
        // where a return shift that is not found falls back to the sale.
        return "CASE WHEN " + alias(returnShift) + ".id IS NULL THEN "
                + saleSql(sale, shift, register) + " ELSE "
                + shiftSql(returnShift, returnRegister)
                + " END";
    }

    /* The default store is written into the query text as a literal rather than bound. */
    private static String coalesce(String... aliases) {
        StringBuilder sql = new StringBuilder("COALESCE(");
        // Each alias is followed by ", ", which stays valid because the default store is always
        // the last argument.
        for (String alias : aliases) sql.append(alias).append(".location_id, ");
        // A UUID prints as hex digits and dashes only, so it cannot break out of the quoted
        // literal.
        return sql.append("CAST('").append(SalesDemandService.DEFAULT_LOCATION).append("' AS uuid))")
                .toString();
    }

    /**
     * Only a bare identifier of at most 31 characters passes: no dots, quotes or spaces. Null or
     * anything else throws IllegalArgumentException.
     */
    private static String alias(String alias) {
        if (alias == null || !ALIAS.matcher(alias).matches()) {
            throw new IllegalArgumentException("Not an SQL alias: " + alias);
        }
        return alias;
    }

    private final ShiftRepository shifts;
    private final RegisterRepository registers;

    public SaleLocations(ShiftRepository shifts, RegisterRepository registers) {
        this.shifts = shifts;
        this.registers = registers;
    }
}
