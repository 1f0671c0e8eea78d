package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.AuditEventResponse;
import bg.market.sales.dto.RecordAuditEventRequest;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.ShiftRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Audit trail: lists events in a day-range, accepts client-reported events, and records server events. */
@Service
public class AuditEventService {

    /** Formats event instants in the system zone. */
    private static final DateTimeFormatter DAY_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault());

    private final AuditEventRepository auditEventRepository;
    private final ShiftRepository shiftRepository;
    /**
     * Set through a setter and may stay null. Without it, only listing without a location works.
     */
    private SaleLocations saleLocations;

    public AuditEventService(AuditEventRepository auditEventRepository, ShiftRepository shiftRepository) {
        this.auditEventRepository = auditEventRepository;
        this.shiftRepository = shiftRepository;
    }

    @Transactional(readOnly = true)
    public List<AuditEventResponse> list(LocalDate from, LocalDate to) {
        return list(from, to, null);
    }

    /**
     * Events in an inclusive day-range, newest first, optionally only the events whose type name is in
     * the comma-separated {@code types} (a blank token selects nothing). A filter that names no
     * real type yields an empty list without touching the database; {@code null} or blank keeps every
     * event.
     */
    @Transactional(readOnly = true)
    public List<AuditEventResponse> list(LocalDate from, LocalDate to, String types) {
        return list(from, to, types, null);
    }

    /**
     * Like {@link #list(LocalDate, LocalDate, String)}, narrowed to the events of one location when
     * {@code locationId} is given; {@code null} keeps every event.
     */
    @Transactional(readOnly = true)
    public List<AuditEventResponse> list(LocalDate from, LocalDate to, String types, UUID locationId) {
        Set<AuditEventType> kinds = null;
        if (types != null && !types.isBlank()) {
            kinds = EnumSet.noneOf(AuditEventType.class);
            // Names match exactly after trimming and are case-sensitive. Unknown names are
            // dropped, so "A, x" keeps A when A is a type name.
            for (String name : types.split(",")) {
                for (AuditEventType type : AuditEventType.values()) {
                    if (type.name().equals(name.trim())) {
                        kinds.add(type);
                    }
                }
            }
            if (kinds.isEmpty()) {
                return List.of(); // only names this model does not know - matches nothing
            }
        }
        // A missing bound takes the other one, and with both missing the range is today.
        LocalDate first = from != null ? from : to != null ? to : LocalDate.now();
        LocalDate last = to != null ? to : first;
        // Reversed bounds are swapped, not rejected.
        if (last.isBefore(first)) {
            LocalDate swap = first;
            first = last;
            last = swap;
        }
        ZoneId zone = ZoneId.systemDefault();
        Instant start = first.atStartOfDay(zone).toInstant();
        // The end is exclusive at the start of the following day, so the last day is included
        // whole. 1.03 to 1.03 spans 1.03 00:00 up to 2.03 00:00 in the system zone.
        Instant end = last.plusDays(1).atStartOfDay(zone).toInstant();
        List<AuditEvent> events = kinds == null
                ? auditEventRepository.findByOccurredAtGreaterThanEqualAndOccurredAtLessThanOrderByOccurredAtDesc(start, end)
                : auditEventRepository.findByOccurredAtGreaterThanEqualAndOccurredAtLessThanAndTypeInOrderByOccurredAtDesc(start, end, kinds);
        // Without a location every event stays; an event with no known location never matches one.
        Map<UUID, UUID> places = placesOf(events, locationId);
        return events.stream()
                .filter(e -> locationId == null || locationId.equals(places.get(e.getId())))
                .map(e -> toResponse(e, places.get(e.getId())))
                .toList();
    }

    /**
     * The locations of the events by event id. Narrowing to a location without
     * {@link SaleLocations} fails instead of returning unnarrowed events.
     */
    private Map<UUID, UUID> placesOf(List<AuditEvent> events, UUID locationId) {
        if (saleLocations == null) {
            if (locationId != null) {
                throw new IllegalStateException("No SaleLocations - cannot narrow Контрол to one Обект");
            }
            return Map.of();
        }
        // An empty list skips the location lookup.
        return events.isEmpty() ? Map.of() : saleLocations.ofEvents(events);
    }

    @Autowired
    public void setSaleLocations(SaleLocations saleLocations) {
        this.saleLocations = saleLocations;
    }

    @Transactional
    public AuditEventResponse record(RecordAuditEventRequest request, String performedBy) {
        AuditEventType type = request.type();
        // Server-only types cannot come in through a request.
        if (!type.clientReported()) {
            throw new IllegalArgumentException(
                    "Събитие „" + type.label() + "“ се записва само от сървъра.");
        }
        UUID registerId = request.registerId();
        UUID shiftId = null;
        if (registerId != null) {
            // The event is tied to the register's open shift, or to no shift when none is open.
            shiftId = shiftRepository.findByRegisterIdAndStatus(registerId, ShiftStatus.OPEN)
                    .map(Shift::getId)
                    .orElse(null); // a register without an open shift
        }
        // Blank details become empty here and are stored as null.
        String details = request.details() == null || request.details().isBlank()
                ? "" : request.details().trim();
        // A start whose last start/close event was a start: the previous run did not
        // close normally, so the new start is marked with a warning.
        if (type == AuditEventType.TILL_STARTED && registerId != null) {
            // This start is not saved yet, so the lookup cannot find the event being recorded.
            java.util.Optional<AuditEvent> last = auditEventRepository
                    .findFirstByRegisterIdAndTypeInOrderByOccurredAtDesc(
                            registerId, java.util.List.of(AuditEventType.TILL_STARTED,
                                    AuditEventType.TILL_CLOSED))
                    .filter(e -> e.getType() == AuditEventType.TILL_STARTED);
            String appendix = last.map(e -> "ВНИМАНИЕ: предишното пускане ("
                            + DAY_TIME.format(e.getOccurredAt()) + ") не е затворено нормално"
                            + " - спрян ток, срив или принудително спиране")
                    .orElse(null);
            if (appendix != null) {
                details = details.isEmpty() ? appendix : details + "; " + appendix;
            }
        }
        // The cut comes after the warning is appended, so details plus warning stay within 1000
        // characters.
        if (details.length() > 1000) {
            details = details.substring(0, 1000);
        }
        AuditEvent saved = auditEventRepository.save(AuditEvent.builder()
                .type(type)
                .performedBy(performedBy)
                .registerId(registerId)
                .shiftId(shiftId)
                .details(details.isEmpty() ? null : details)
                .build());
        // Passing no location means a missing SaleLocations does not make recording fail.
        return toResponse(saved, placesOf(List.of(saved), null).get(saved.getId()));
    }

    /** Records an event raised by the server itself; details are cut to 1000 characters. */
    @Transactional
    public void recordServer(AuditEventType type, String performedBy, String details) {
        // Server events carry no register or shift.
        auditEventRepository.save(AuditEvent.builder()
                .type(type)
                .performedBy(performedBy)
                .details(details == null || details.isBlank() ? null
                        : details.length() > 1000 ? details.substring(0, 1000) : details)
                .build());
    }

    static AuditEventResponse toResponse(AuditEvent e, UUID location) {
        return new AuditEventResponse(
                e.getId(), e.getOccurredAt(), e.getType(), e.getType().label(),
                e.getPerformedBy(), e.getRegisterId(), e.getShiftId(), e.getSaleId(),
                e.getArticleId(), e.getArticleName(), e.getQuantity(), e.getAmount(),
                e.getDetails(), location);
    }
}
