/*
 * Runs the cash register shift lifecycle: opening a shift on an active register, recording interim
 * cash counts and cash taken out or put in, and closing the shift against a counted amount. Every
 * step that changes money saves an audit event with the performer, register, shift, an amount and
 * a formatted detail text. The expected drawer cash is derived in one place from the starting
 * amount, completed and returned cash sales and the OUT/IN movement sums, and counts, closing and
 * reports all use it. The movement repository and the event publisher may be absent; movements
 * then count as zero and closing publishes nothing.
 */
package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftCashCount;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.CashCountRequest;
import bg.market.sales.dto.CloseShiftRequest;
import bg.market.sales.dto.OpenShiftRequest;
import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.dto.ShiftResponse;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftCashCountRepository;
import bg.market.sales.repository.ShiftCashMovementRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Касова смяна - отваряне, междинни пребройвания, движения на пари и затваряне с отчет.
 */
@Service
public class ShiftService {private final ShiftRepository shiftRepository;
    private final SaleRepository saleRepository;
    private final RegisterRepository registerRepository;
    private final AuditEventRepository auditEventRepository;
    private final ShiftCashCountRepository shiftCashCountRepository;
    /**
     * Set only through the optional setter, so it stays null when no publisher bean is injected;
     * closeShift checks for that before publishing.
     */
    private ApplicationEventPublisher eventPublisher;

    public ShiftService(ShiftRepository shiftRepository,
                        SaleRepository saleRepository,
                        RegisterRepository registerRepository,
                        AuditEventRepository auditEventRepository) {
        // Delegates with a null cash-count repository; buildReport then returns an empty list of
        // interim counts.
        this(shiftRepository, saleRepository, registerRepository, auditEventRepository, null);
    }

//    @Autowired: без него, Spring с двата конструктора не знае кой да ползва и гърми при стартиране.
    @org.springframework.beans.factory.annotation.Autowired
    public ShiftService(ShiftRepository shiftRepository,
                        SaleRepository saleRepository,
                        RegisterRepository registerRepository,
                        AuditEventRepository auditEventRepository,
                        ShiftCashCountRepository shiftCashCountRepository) {
        this.shiftRepository = shiftRepository;
        this.saleRepository = saleRepository;
        this.registerRepository = registerRepository;
        this.auditEventRepository = auditEventRepository;
        this.shiftCashCountRepository = shiftCashCountRepository;
    }

    //    Незадължителен - без него затварянето на смяната не се съобщава.
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setEventPublisher(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    //    Междинно пребройване на парите в касата на отворена смяна; записва разликата спрямо очакваната сума.
    @Transactional
    public ShiftReportResponse recordCashCount(UUID id, CashCountRequest request, String countedBy) {
        Shift shift = findOrThrow(id);
        // Only an OPEN shift can be counted; the count does not change the shift itself and is
        // stored as a separate count record.
        if (shift.getStatus() != ShiftStatus.OPEN) {
            throw new IllegalStateException("Смяната е затворена - междинно пребройване се прави само на отворена смяна.");
        }
        BigDecimal expected = computeExpectedCashAmount(shift);
        // The difference is counted minus expected, so a negative value means money is missing:
        // expected 290.00 and counted 285.50 give -4.50, reported as a shortage of "4,50 €".
        BigDecimal difference = request.countedCashAmount().subtract(expected);
        // A blank or whitespace-only note is stored as null, so the audit text gets no trailing ";
        // " part; otherwise the trimmed note is used.
        String note = request.note() == null || request.note().isBlank() ? null : request.note().trim();
        shiftCashCountRepository.save(ShiftCashCount.builder()
                .shiftId(shift.getId())
                .countedBy(countedBy)
                .expectedCashAmount(expected)
                .countedCashAmount(request.countedCashAmount())
                .difference(difference)
                .note(note)
                .build());
        // The sign picks the label and money() prints the absolute value, so the amount in the
        // text is never negative while the audit amount keeps its sign.
        String differenceText = difference.signum() == 0 ? "без разлика"
                : (difference.signum() < 0 ? "ЛИПСА " : "излишък ") + money(difference.abs()) + " €";
        auditEventRepository.save(AuditEvent.builder()
                .type(AuditEventType.CASH_COUNTED)
                .performedBy(countedBy)
                .registerId(shift.getRegisterId())
                .shiftId(shift.getId())
                .amount(difference)
                .details("очаквано " + money(expected) + " €, преброено "
                        + money(request.countedCashAmount()) + " € - " + differenceText
                        + (note == null ? "" : "; " + note))
                .build());
        // The report is rebuilt from the repositories rather than from the values computed above,
        // so it shows the shift's current totals.
        return buildReport(shift);
    }

    //    Незадължително - без него движенията на пари не се отчитат.
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    public void setShiftCashMovementRepository(ShiftCashMovementRepository repository) {
        this.shiftCashMovementRepository = repository;
    }
    /**
     * Null when no movement repository bean exists; cashMoved and recordCashMovement both check
     * for that before use.
     */
    private bg.market.sales.repository.ShiftCashMovementRepository shiftCashMovementRepository;

    /**
     * Sums the movements of one kind, "OUT" or "IN", for a shift, treating a missing repository
     * and a null sum alike as zero, so the expected-cash arithmetic never receives null.
     */
    private BigDecimal cashMoved(Shift shift, String kind) {
        if (shiftCashMovementRepository == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal sum = shiftCashMovementRepository.sumByShiftAndKind(shift.getId(), kind);
        return sum == null ? BigDecimal.ZERO : sum;
    }

    //    Регистрира издадена или въведена сума пари от касата. Ако сумата е вече регистрирана, я пропуска.
    @Transactional
    public java.util.Optional<UUID> recordCashMovement(bg.market.sales.dto.CashMovementRequest request,
                                                       String performedBy) {
        // The kind is normalized before the check, so " out " becomes "OUT"; a null kind becomes
        // the empty string and is rejected, with the raw null shown in the message.
        String kind = request.kind() == null ? "" : request.kind().trim().toUpperCase(java.util.Locale.ROOT);
        if (!"OUT".equals(kind) && !"IN".equals(kind)) {
            throw new IllegalArgumentException("Непознат вид движение на пари: " + request.kind() + " (OUT или IN).");
        }
        // Validation of the kind comes first, so a bad kind throws even when movements are not
        // recorded; without the repository a valid request returns empty and nothing is saved or
        // audited.
        if (shiftCashMovementRepository == null) {
            return java.util.Optional.empty();
        }
        // Deduplicates by sourceId: a source that is already recorded returns the shift id of that
        // earlier movement, without saving again or looking up the current shift, so a repeated
        // request adds nothing.
        java.util.Optional<bg.market.sales.domain.ShiftCashMovement> known =
                shiftCashMovementRepository.findBySourceId(request.sourceId());
        if (known.isPresent()) {
            return java.util.Optional.of(known.get().getShiftId());
        }
        java.util.Optional<Shift> shift;
        // With a register id, that register's open shift is used; without one, the movement is
        // attached only when exactly one shift is open anywhere, so zero open shifts or two or
        // more yield empty.
        if (request.registerId() != null) {
            shift = shiftRepository.findByRegisterIdAndStatus(request.registerId(), ShiftStatus.OPEN);
        } else {
            java.util.List<Shift> open = shiftRepository.findByStatus(ShiftStatus.OPEN);
            shift = open.size() == 1 ? java.util.Optional.of(open.get(0)) : java.util.Optional.empty();
        }
        // With no matching open shift the movement is dropped: empty is returned and nothing is
        // saved.
        if (shift.isEmpty()) {
            return java.util.Optional.empty();
        }
        // The reason is trimmed and a blank one becomes null; it is stored cut to its first 255
        // characters, so a 300-character reason keeps 255, while the audit text uses the full
        // trimmed reason.
        String reason = request.reason() == null || request.reason().isBlank() ? null : request.reason().trim();
        shiftCashMovementRepository.save(bg.market.sales.domain.ShiftCashMovement.builder()
                .shiftId(shift.get().getId())
                .registerId(shift.get().getRegisterId())
                .kind(kind)
                .amount(request.amount())
                .sourceId(request.sourceId())
                .reason(reason != null && reason.length() > 255 ? reason.substring(0, 255) : reason)
                .performedBy(performedBy)
                .build());
        auditEventRepository.save(AuditEvent.builder()
                .type(AuditEventType.CASH_MOVEMENT)
                .performedBy(performedBy)
                .registerId(shift.get().getRegisterId())
                .shiftId(shift.get().getId())
                .amount(request.amount())
                .details(("OUT".equals(kind) ? "изведена" : "въведена") + " сума "
                        + money(request.amount()) + " €" + (reason == null ? "" : " - " + reason))
                .build());
        // The returned id is the shift the movement was booked on, so the caller can tell a
        // recorded movement from a dropped one by whether the result is present.
        return java.util.Optional.of(shift.get().getId());
    }

    //    Сумата с две места след запетаята, запетая вместо точка, за да се чете лесно.
    private static String money(BigDecimal value) {
        // Null is printed as zero; HALF_UP rounds ties away from zero, so 12.345 becomes "12,35"
        // and 7 becomes "7,00".
        BigDecimal m = value == null ? BigDecimal.ZERO : value;
        return m.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }


    //    Открива смяна на касата . Не можеш да отвориш нова, докато старата още не е приключила.
    @Transactional
    public ShiftResponse openShift(OpenShiftRequest request, String openedBy) {
        // An unknown register id throws NoSuchElementException and a deactivated register throws
        // IllegalStateException, so a shift opens only on an existing, active register.
        Register register = registerRepository.findById(request.registerId())
                .orElseThrow(() -> new NoSuchElementException(
                        "Каса с ID " + request.registerId() + " не съществува."));

        if (!register.isActive()) {
            throw new IllegalStateException("Касата '" + register.getName() + "' е деактивирана.");
        }

        // Opening is refused while the register already has an OPEN shift; the first shift must go
        // through closeShift before a new one is accepted.
        Optional<Shift> currentOpen = shiftRepository
                .findByRegisterIdAndStatus(request.registerId(), ShiftStatus.OPEN);
        if (currentOpen.isPresent()) {
            throw new IllegalStateException(
                    "Вече има отворена смяна - трябва да се затвори, преди да се отвори нова.");
        }

        // The location comes from the register, not from the request.
        Shift shift = Shift.builder()
                .registerId(request.registerId())
                .locationId(SaleLocations.of(register))
                .openedBy(openedBy)
                .startingCashAmount(request.startingCashAmount())
                .build();
        // The shift is saved before the audit event so the event can carry the saved shift's id.
        Shift saved = shiftRepository.save(shift);
        auditEventRepository.save(AuditEvent.builder()
                .type(AuditEventType.SHIFT_OPENED)
                .performedBy(openedBy)
                .registerId(register.getId())
                .shiftId(saved.getId())
                .amount(request.startingCashAmount())
                .details("каса „" + register.getName() + "“, начална сума "
                        + money(request.startingCashAmount()) + " €")
                .build());
        SaleFiscalState.collectPrinted(saleRepository, shiftRepository, request.registerId());
        return toResponse(saved);
    }

    //    Показва коя смяна сега е отворена, и какво е започнало с пари.
    @Transactional(readOnly = true)
    public ShiftResponse getCurrentOpenShift(UUID registerId) {
        // Throws NoSuchElementException when the register has no open shift, rather than returning
        // null.
        Shift shift = shiftRepository.findByRegisterIdAndStatus(registerId, ShiftStatus.OPEN)
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма отворена смяна в момента."));
        return toResponse(shift);
    }

    //    Взима една определена смяна по ID.
    @Transactional(readOnly = true)
    public ShiftResponse getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    //    Колко пари е имало в касата при НАЙ-ПОСЛЕДНИЯ (по дата) Z-отчет на касата.
    @Transactional(readOnly = true)
    public BigDecimal cashAtLastZ(UUID registerId) {
        // Takes the register's most recently closed shift by closedAt; its counted amount is used,
        // and only when that is null is the expected amount recomputed from its sales and
        // movements. With no closed shift the result is null, not zero.
        return shiftRepository.findFirstByRegisterIdAndStatusOrderByClosedAtDesc(
                        registerId, ShiftStatus.CLOSED)
                .map(last -> last.getCountedCashAmount() != null
                        ? last.getCountedCashAmount()
                        : computeExpectedCashAmount(last))
                .orElse(null);
    }

    //    Прави отчет за текущата смяна, без да я затваря.
    public ShiftReportResponse getReport(UUID id) {
        // Works for open and closed shifts alike; on an open shift the counted amount, difference
        // and closing fields are null in the report, because only closeShift sets them.
        return buildReport(findOrThrow(id));
    }

    //    Затваря смяната. Проверява за незавършени или задържани продажби, изчислява разликата в касата и съобщава затварянето.
    @Transactional
    public ShiftReportResponse closeShift(UUID id, CloseShiftRequest request, String closedBy) {
        // Runs before the shift is loaded and checked, inside the same transaction as the rest of
        // the close.
        shiftRepository.lockForNewBill(id);
        Shift shift = findOrThrow(id);
        // A second close fails here, so the closing fields and the SHIFT_CLOSED audit event are
        // written once per shift.
        if (shift.getStatus() != ShiftStatus.OPEN) {
            throw new IllegalStateException("Смяната вече е затворена.");
        }
        // PENDING and PARKED sales each block the close with their own message, and both checks
        // run before anything is computed or saved.
        if (saleRepository.existsByShiftIdAndStatus(id, SaleStatus.PENDING)) {
            throw new IllegalStateException(
                    "Има недовършена (PENDING) продажба на тази смяна - довърши я или я анулирай, преди да затвориш смяната.");
        }
        if (saleRepository.existsByShiftIdAndStatus(id, SaleStatus.PARKED)) {
            throw new IllegalStateException(
                    "Има задържана (резервна) сметка на тази смяна - върни я и я приключи или я анулирай, преди да затвориш смяната.");
        }

        // Example: start 100.00, cash sales 250.00, cash returns 20.00, OUT 50.00 and IN 10.00
        // give an expected 290.00; a count of 295.00 gives +5.00, a surplus of "5,00 €".
        BigDecimal expectedCashAmount = computeExpectedCashAmount(shift);
        BigDecimal countedCashAmount = request.countedCashAmount();
        BigDecimal cashDifference = countedCashAmount.subtract(expectedCashAmount);
        // The counted amount and difference are stored on the shift itself, and this is what
        // cashAtLastZ and later reports read.
        shift.setCountedCashAmount(countedCashAmount);
        shift.setCashDifference(cashDifference);
        String difference = cashDifference.signum() == 0 ? "без разлика"
                : (cashDifference.signum() < 0 ? "ЛИПСА " : "излишък ") + money(cashDifference.abs()) + " €";
        // The audit event is saved before the status change, but both run in one transaction, so a
        // runtime failure in either rolls back the whole close.
        auditEventRepository.save(AuditEvent.builder()
                .type(AuditEventType.SHIFT_CLOSED)
                .performedBy(closedBy)
                .registerId(shift.getRegisterId())
                .shiftId(shift.getId())
                .amount(cashDifference)
                .details("очаквано " + money(expectedCashAmount) + " €, преброено "
                        + money(countedCashAmount) + " € - " + difference)
                .build());

        shift.setStatus(ShiftStatus.CLOSED);
        shift.setClosedBy(closedBy);
        // closedAt is the server clock at the time of closing; cashAtLastZ orders closed shifts by
        // it.
        shift.setClosedAt(Instant.now());
        Shift saved = shiftRepository.save(shift);

        // Publishing happens only after the closed shift is saved; a RuntimeException from it is
        // logged as a warning and swallowed, so the close still completes and returns the report.
        if (eventPublisher != null) {
            try {
                eventPublisher.publishEvent(new ShiftClosedEvent(saved.getId(), saved.getRegisterId(),
                        saved.getOpenedAt(), saved.getClosedAt(), closedBy));
            } catch (RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(ShiftService.class)
                        .warn("Дневници БАБХ: затварянето на смяната не може да бъде съобщено: {}", e.toString());
            }
        }
        return buildReport(saved);
    }

    private Shift findOrThrow(UUID id) {
        // Throws NoSuchElementException with the id in the message; every public method here that
        // takes a shift id loads the shift through this method.
        return shiftRepository.findById(id)
                .orElseThrow(() -> new NoSuchElementException("Смяната не е намерена: " + id));
    }

    /**
     * Reads only cash totals, completed and returned, plus the OUT and IN movement sums, and
     * passes them to expectedCash.
     */
    private BigDecimal computeExpectedCashAmount(Shift shift) {
        return expectedCash(shift,
                saleRepository.sumCompletedSalesAmount(shift.getId(), PaymentMethod.CASH),
                saleRepository.sumReturnedSalesAmount(shift.getId(), PaymentMethod.CASH),
                cashMoved(shift, "OUT"),
                cashMoved(shift, "IN"));
    }

    /**
     * Computes start + cash sales - cash returns - OUT + IN; every argument must be non-null,
     * because BigDecimal arithmetic on null throws.
     */
    private static BigDecimal expectedCash(Shift shift, BigDecimal cashSales, BigDecimal cashReturns,
                                           BigDecimal out, BigDecimal in) {
        return shift.getStartingCashAmount()
                .add(cashSales)
                .subtract(cashReturns)
                .subtract(out)
                .add(in);
    }

    /**
     * Card and voucher totals appear in the report, but only the cash figures feed the expected
     * amount.
     */
    private ShiftReportResponse buildReport(Shift shift) {
        BigDecimal cashSalesTotal     = saleRepository.sumCompletedSalesAmount(shift.getId(), PaymentMethod.CASH);
        BigDecimal cardSalesTotal     = saleRepository.sumCompletedSalesAmount(shift.getId(), PaymentMethod.CARD);
        BigDecimal voucherSalesTotal  = saleRepository.sumCompletedSalesAmount(shift.getId(), PaymentMethod.VOUCHER);
        BigDecimal cashReturnsTotal   = saleRepository.sumReturnedSalesAmount(shift.getId(), PaymentMethod.CASH);
        BigDecimal cardReturnsTotal   = saleRepository.sumReturnedSalesAmount(shift.getId(), PaymentMethod.CARD);
        BigDecimal voucherReturnsTotal = saleRepository.sumReturnedSalesAmount(shift.getId(), PaymentMethod.VOUCHER);
        BigDecimal cashWithdrawalsTotal = cashMoved(shift, "OUT");
        BigDecimal cashDepositsTotal    = cashMoved(shift, "IN");

        // The expected cash is computed from the same totals the report shows, so the displayed
        // figures add up to it.
        BigDecimal expectedCashAmount = expectedCash(shift, cashSalesTotal, cashReturnsTotal,
                cashWithdrawalsTotal, cashDepositsTotal);
        // Drawer openings are counted from this shift's DRAWER_OPENED audit events and narrowed
        // from long to int.
        int drawerOpenings = (int) auditEventRepository
                .countByShiftIdAndType(shift.getId(), AuditEventType.DRAWER_OPENED);

        // Interim counts are listed oldest first, and the list is empty when the count repository
        // is absent.
        java.util.List<ShiftReportResponse.CashCountResponse> cashCounts = shiftCashCountRepository == null
                ? java.util.List.<ShiftReportResponse.CashCountResponse>of()
                : shiftCashCountRepository.findByShiftIdOrderByCountedAtAsc(shift.getId()).stream()
                .map(c -> new ShiftReportResponse.CashCountResponse(c.getCountedAt(), c.getCountedBy(),
                        c.getExpectedCashAmount(), c.getCountedCashAmount(), c.getDifference(), c.getNote()))
                .toList();
        // The last two values are the count and the sum of the shift's non-fiscal sales, taken
        // straight from the sale repository.
        return new ShiftReportResponse(
                shift.getId(),
                shift.getRegisterId(),
                shift.getStatus(),
                shift.getOpenedBy(),
                shift.getOpenedAt(),
                shift.getStartingCashAmount(),
                cashSalesTotal,
                cardSalesTotal,
                voucherSalesTotal,
                cashReturnsTotal,
                cardReturnsTotal,
                voucherReturnsTotal,
                expectedCashAmount,
                shift.getCountedCashAmount(),
                shift.getCashDifference(),
                shift.getClosedBy(),
                shift.getClosedAt(),
                drawerOpenings,
                cashCounts,
                cashWithdrawalsTotal,
                cashDepositsTotal,
                (int) saleRepository.countNonFiscalSales(shift.getId()),
                saleRepository.sumNonFiscalSalesAmount(shift.getId())
        );
    }

    /**
     * A shorter view than the report: it holds only the stored shift fields, with no sales totals
     * and no expected amount.
     */
    private ShiftResponse toResponse(Shift shift) {
        return new ShiftResponse(
                shift.getId(),
                shift.getRegisterId(),
                shift.getStatus(),
                shift.getOpenedBy(),
                shift.getOpenedAt(),
                shift.getStartingCashAmount(),
                shift.getClosedBy(),
                shift.getClosedAt(),
                shift.getCountedCashAmount(),
                shift.getCashDifference()
        );
    }
}
