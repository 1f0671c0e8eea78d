/*
 * Builds accounting reports for a date range and an optional location: VAT turnover by rate for
 * each fiscal device, A4 and device invoice listings with number ranges, returned and voided
 * sales, and per-shift summaries with cash movements. It also records a device Z report onto a
 * closed shift. Each report first calls period(), which turns the dates into a half-open instant
 * range in Sofia time and loads the shifts closed in that range, plus open shifts while the period
 * is still running, filtered by location. Sales are tied to shifts through countingShift and the
 * return shift. Each shift gets one device serial, taken from the shift itself or from a majority
 * of its receipts.
 */
package bg.market.sales.service;

import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleInvoice;
import bg.market.sales.domain.SaleLine;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftCashMovement;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.AccountingDtos;
import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.repository.AccountingQueries;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Счетоводни справки: оборот по ставки ДДС и устройства, фактури, възстановени суми и смени,
 * както и запис на Z отчета от фискалното устройство към смяна.
 */
@Service
public class AccountingReportService {

    /** Часовата зона, по която се определят дните на справките. */
    public static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");

    /** Колко реда изброяваме най-много - броячите вървят нагоре без допълнение. */
    static final int LISTED = 100;

    /**
     * Source of shifts, invoices, sales and cash movements for every report method; each call
     * passes the instant range or the shift ids it needs.
     */
    private final AccountingQueries queries;
    /**
     * Supplies counted bills, grouped below by countingShift, and returned bills, grouped by
     * returnShiftId, for a set of shift ids.
     */
    private final AccountingSales bills;
    private final RegisterRepository registerRepository;
    private final ShiftRepository shiftRepository;
    /**
     * Used only by shifts(), which asks it for the Z report of each shift in the period.
     */
    private final ShiftService shiftService;
    /**
     * Decides "today" for the default period and the preliminary flag, and gives the Z time when a
     * request carries none.
     */
    private final Clock clock;

    /**
     * Spring uses this constructor and fixes the clock to the system clock in the Sofia zone.
     */
    @Autowired
    public AccountingReportService(AccountingQueries queries, AccountingSales bills,
            RegisterRepository registerRepository, ShiftRepository shiftRepository,
            ShiftService shiftService) {
        this(queries, bills, registerRepository, shiftRepository, shiftService, Clock.system(SOFIA));
    }

    /**
     * Package-private so that a caller in the same package can pass a fixed clock and get
     * repeatable periods and Z times.
     */
    AccountingReportService(AccountingQueries queries, AccountingSales bills,
            RegisterRepository registerRepository, ShiftRepository shiftRepository,
            ShiftService shiftService, Clock clock) {
        this.queries = queries;
        this.bills = bills;
        this.registerRepository = registerRepository;
        this.shiftRepository = shiftRepository;
        this.shiftService = shiftService;
        this.clock = clock;
    }

    // 1. ОБОРОТ ПО СТАВКИ ================================================================

    @Transactional(readOnly = true)
    public AccountingDtos.VatByRate vatByRate(LocalDate from, LocalDate to, UUID locationId,
            String deviceSerial) {
        // The period holds the range [start, end) and the shifts whose turnover is counted; every
        // later filter checks against it.
        Period period = period(from, to, locationId);
        Map<UUID, Shift> shifts = period.shifts();
        // Counted bills are the sales reported in a shift's Z, and returned bills are the refunds
        // made in the period shifts; both use the same key set.
        List<AccountingSales.Bill> counted = bills.counted(shifts.keySet());
        List<AccountingSales.Bill> returned = bills.returned(shifts.keySet());
        // Device for each period shift: the serial stored on the shift, otherwise the serial used
        // most often by its counted bills.
        Map<UUID, String> shiftDevices = shiftDevices(shifts.values(), votesOfBills(counted));
        // A blank filter means all devices. A device resolved to the empty string never equals a
        // non-blank filter, so such bills are dropped whenever a filter is set.
        String only = blank(deviceSerial) ? null : deviceSerial.trim();

        // Keyed by device serial. Bills with no serial on the bill or the shift collect under the
        // empty-string key.
        Map<String, DeviceAcc> devices = new LinkedHashMap<>();
        int linesWithoutRate = 0;
        int zeroRateLines = 0;
        List<AccountingDtos.SaleRef> withoutNumber = new ArrayList<>();
        int withoutNumberCount = 0;
        BigDecimal withoutNumberTotal = BigDecimal.ZERO;

        for (AccountingSales.Bill bill : counted) {
            UUID shift = bill.countingShift();
            // The bill's own serial takes priority over the shift's device, so one shift can feed
            // several device rows.
            String device = deviceOf(bill.fiscalDeviceSerial(), shiftDevices.get(shift));
            if (only != null && !only.equals(device)) continue;
            DeviceAcc acc = devices.computeIfAbsent(device, DeviceAcc::new);
            // Each kept bill adds one receipt. Its shift is recorded so toRow can compute the
            // per-Z turnover from that shift's sales and returns.
            acc.receipts++;
            acc.shifts.add(shift);
            InvoiceVat.Split split = bill.split();
            // The gross VAT split of the bill is added to that shift's sales totals for this
            // device.
            acc.sales(shift).addSale(split);
            for (SaleLine line : bill.lines()) {
                // Lines with no rate and lines at 0% are counted separately, across every line of
                // every bill that passed the device filter.
                if (line.getVatPercent() == null) {
                    linesWithoutRate++;                                              // непопълнени данни
                } else if (line.getVatPercent().signum() == 0) {
                    zeroRateLines++;
                }
            }
            // Every bill without a fiscal receipt number is counted and totalled, but only the
            // first LISTED are listed; with 130 such bills the count is 130 and the list holds
            // 100.
            if (blank(bill.fiscalReceiptNumber())) {
                withoutNumberCount++;
                withoutNumberTotal = withoutNumberTotal.add(nz(bill.totalAmount()));
                if (withoutNumber.size() < LISTED) {
                    withoutNumber.add(new AccountingDtos.SaleRef(bill.id(), bill.receiptNumber(),
                            bill.fiscalReceiptNumber(), bill.fiscalDeviceSerial(),
                            bill.completedAt(), nz(bill.totalAmount())));
                }
            }
            // A bill that is itself an invoice adds its split to the invoiced totals here. A4
            // invoices are added later, when they are settled.
            if (bill.invoice()) {                                                      // данъчна основа по фактура
                acc.invoices++;
                acc.invoiced.add(VatRateTotals.ofInvoice(split));
            }
        }

        // Candidate A4 invoices are those issued inside the range. Invoices issued before the
        // start are added when their sale belongs to a period shift.
        List<SaleInvoice> candidates = new ArrayList<>(
                queries.invoicesIssuedBetween(period.start(), period.end()));
        if (!shifts.isEmpty()) {
            // Фактури на продажби от смените на периода, издадени преди него.
            candidates.addAll(queries.invoicesOfShiftsIssuedBefore(shifts.keySet(), period.start()));
        }
        // For every sale among the candidates, the first invoice that invoicesOfSales yields for
        // it, taken from all of that sale's invoices and not only the candidates.
        Map<UUID, SaleInvoice> earliest = earliestOfSales(candidates);
        // Повторно издадена фактура се брои веднъж - по най-ранната за продажбата.
        Map<UUID, SaleInvoice> firstOfSale = new LinkedHashMap<>();
        Set<UUID> duplicated = new HashSet<>();
        // A candidate that is not its sale's first invoice marks the sale as duplicated and is
        // skipped. With invoices I1 then I2, and only I2 issued in the period, the sale is counted
        // as duplicated and I2 is not taxed again.
        for (SaleInvoice invoice : candidates) {
            // getOrDefault treats an invoice as its own first when its sale is missing from the
            // earliest map.
            SaleInvoice first = earliest.getOrDefault(invoice.getSaleId(), invoice);
            if (!first.getId().equals(invoice.getId())) {
                duplicated.add(invoice.getSaleId());
                continue;
            }
            // putIfAbsent keeps one entry per sale even when both candidate queries return the
            // same invoice.
            firstOfSale.putIfAbsent(invoice.getSaleId(), invoice);
        }

        Set<UUID> returnedIds = returned.stream().map(AccountingSales.Bill::id)
                .collect(Collectors.toSet());
        // A4 invoices of returned bills decide below whether a refund needs a credit note. The
        // query is skipped when there are no returns.
        List<SaleInvoice> ofReturned = returnedIds.isEmpty() ? List.of()
                : queries.invoicesOfSales(returnedIds);
        // One load, with lines, covers the first invoices of the period and the invoices of
        // returned sales.
        Set<UUID> invoicedSaleIds = new HashSet<>(firstOfSale.keySet());
        ofReturned.forEach(i -> invoicedSaleIds.add(i.getSaleId()));
        Map<UUID, Sale> invoicedSales = byId(invoicedSaleIds.isEmpty() ? List.of()
                : queries.withLines(invoicedSaleIds));
        // Shifts already in the period are reused. Counting, original and return shifts outside it
        // are loaded in one query.
        Map<UUID, Shift> theirShifts = shiftsOf(invoicedSales.values(), shifts);
        // Устройствата на смените от периода (с гласовете на бележките) имат предимство.
        Map<UUID, String> theirDevices = shiftDevices(theirShifts.values(), Map.of());
        theirDevices.putAll(shiftDevices);

        // Възстановяването дава кредитно известие, ако бележката е фактура или фактурата А4
        // на продажбата вече е уредена.
        Map<UUID, List<SaleInvoice>> a4OfReturned = ofReturned.stream()
                .collect(Collectors.groupingBy(SaleInvoice::getSaleId));
        for (AccountingSales.Bill bill : returned) {
            // A refund is attributed to the shift where it was made, not to the shift of the
            // original sale.
            UUID shift = bill.returnShiftId();
            // Unlike sales, a refund prefers the device of its return shift and falls back to the
            // bill's serial only when that shift has no device.
            String device = shiftDevices.get(shift) != null ? shiftDevices.get(shift)
                    : deviceOf(bill.fiscalDeviceSerial(), null);
            if (only != null && !only.equals(device)) continue;
            DeviceAcc acc = devices.computeIfAbsent(device, DeviceAcc::new);
            acc.returns++;
            acc.shifts.add(shift);
            InvoiceVat.Split split = bill.split();
            acc.returns(shift).addSale(split);
            Sale sale = invoicedSales.get(bill.id());
            // The refunded sale's A4 counts as taken out only when its first loaded invoice
            // already has a settlement time under settledAt.
            boolean a4TakenOut = a4OfReturned.containsKey(bill.id()) && sale != null
                    && settledAt(a4OfReturned.get(bill.id()).get(0), sale,
                            theirShifts.get(countingShift(sale))) != null;
            // A refund with neither an invoice receipt nor a settled A4 lowers turnover only and
            // adds no credit note.
            if (!bill.invoice() && !a4TakenOut) continue;
            acc.creditNotes++;
            acc.creditDue.add(VatRateTotals.ofInvoice(split));
        }

        // Фактурата се отчита, когато е и издадена, и смяната ѝ е затворена (по-късното от двете).
        int unsettled = 0;
        // Only the first invoice of each sale is taxed, so a reissued invoice does not add the
        // same base twice.
        for (SaleInvoice invoice : firstOfSale.values()) {
            Sale sale = invoicedSales.get(invoice.getSaleId());
            if (sale == null) continue;
            Shift counting = theirShifts.get(countingShift(sale));
            // Location comes from the counting shift, or from the invoice's register when that
            // shift is unknown.
            if (!period.holds(counting, invoice.getRegisterId())) continue;
            String device = deviceOf(sale, theirDevices.get(countingShift(sale)));
            if (only != null && !only.equals(device)) continue;
            // Settlement is the later of the issue time and the close of the counting shift; it is
            // null while the sale is not fiscalised or the shift is not closed.
            Instant takenOutAt = settledAt(invoice, sale, counting);
            if (takenOutAt == null) {
                // Продажбата още не е отчетена в затворена смяна.
                if (fiscalisable(sale) && !invoice.getIssuedAt().isBefore(period.start())) {
                    unsettled++;
                }
                continue;
            }
            // Данъкът влиза в периода на уреждането, не в периода на издаването.
            if (takenOutAt.isBefore(period.start()) || !takenOutAt.isBefore(period.end())) continue;
            DeviceAcc acc = devices.computeIfAbsent(device, DeviceAcc::new);
            acc.invoices++;
            // The base is recomputed from the sale's lines through split(sale), not taken from the
            // invoice record.
            acc.invoiced.add(VatRateTotals.ofInvoice(split(sale)));
            // Издадени преди периода, уредени в него.
            if (invoice.getIssuedAt().isBefore(period.start())) {
                acc.invoicedFromOtherPeriods++;
            }
        }

        List<AccountingDtos.DeviceVat> rows = new ArrayList<>();
        // toRow receives the period shifts so it can find each device's last numbered Z.
        for (DeviceAcc acc : devices.values()) rows.add(acc.toRow(shifts));
        // Rows are sorted by serial, so the empty-string device, if present, comes first.
        rows.sort(Comparator.comparing(AccountingDtos.DeviceVat::deviceSerial));

        // Report totals are per-device rows summed rate by rate through VatRateTotals.sum.
        List<AccountingDtos.RateAmount> turnover = VatRateTotals.sum(rows.stream()
                .map(AccountingDtos.DeviceVat::turnover).toList());
        List<AccountingDtos.RateAmount> invoiced = VatRateTotals.sum(rows.stream()
                .map(AccountingDtos.DeviceVat::invoiced).toList());
        List<AccountingDtos.RateAmount> creditDue = VatRateTotals.sum(rows.stream()
                .map(AccountingDtos.DeviceVat::creditNotesDue).toList());
        // Remaining equals turnover − (invoiced − creditDue). For example, turnover 1000, invoiced
        // 300 and credit notes 50 give 1000 − 250 = 750.
        List<AccountingDtos.RateAmount> remaining = VatRateTotals.minus(turnover,
                VatRateTotals.minus(invoiced, creditDue));

        List<AccountingDtos.SaleRef> waiting = new ArrayList<>();
        int waitingCount = 0;
        BigDecimal waitingTotal = BigDecimal.ZERO;
        // Sales waiting for a fiscal receipt in the range are filtered by their own shift's
        // location and, when set, by device.
        List<Sale> pending = queries.waitingForReceiptBetween(period.start(), period.end());
        Map<UUID, Shift> pendingShifts = shiftsOf(pending, shifts);
        for (Sale sale : pending) {
            if (!period.holdsLocation(pendingShifts.get(sale.getShiftId()))) continue;
            if (only != null && !only.equals(deviceOf(sale,
                    shiftDevices.get(sale.getShiftId())))) continue;
            waitingCount++;
            waitingTotal = waitingTotal.add(nz(sale.getTotalAmount()));
            // As with missing numbers, the count and total cover every waiting sale, while the
            // listed refs stop at LISTED.
            if (waiting.size() < LISTED) waiting.add(ref(sale));
        }
        // Open shifts are in the map only for a preliminary period. With a device filter, an open
        // shift whose device is unresolved is not counted.
        int open = (int) shifts.values().stream()
                .filter(s -> s.getStatus() == ShiftStatus.OPEN)
                .filter(s -> only == null || only.equals(shiftDevices.get(s.getId()))).count();

        return new AccountingDtos.VatByRate(period.from(), period.to(), locationId, only,
                period.preliminary(), rows, turnover, invoiced, remaining, open,
                linesWithoutRate, zeroRateLines, waitingCount, waitingTotal, waiting,
                withoutNumberCount, withoutNumberTotal, withoutNumber, creditDue, unsettled,
                duplicated.size());
    }

    /**
     * Package-private and static. With an invoice issued at 10:00 and a shift closed at 18:00 it
     * returns 18:00; with the invoice issued after the close it returns the issue time.
     */
    static Instant settledAt(SaleInvoice invoice, Sale sale, Shift counting) {
        if (fiscalised(sale) && counting != null && counting.getStatus() == ShiftStatus.CLOSED
                && counting.getClosedAt() != null) {
            return invoice.getIssuedAt().isAfter(counting.getClosedAt()) ? invoice.getIssuedAt()
                    : counting.getClosedAt();
        }
        return null;
    }

    /** Най-ранната фактура на всяка от продажбите. */
    private Map<UUID, SaleInvoice> earliestOfSales(Collection<SaleInvoice> invoices) {
        // The empty check spares a query for no sales and returns an empty map.
        Set<UUID> saleIds = invoices.stream().map(SaleInvoice::getSaleId).collect(Collectors.toSet());
        Map<UUID, SaleInvoice> earliest = new HashMap<>();
        if (!saleIds.isEmpty()) {
            // putIfAbsent keeps the first invoice the query yields for each sale; later ones for
            // the same sale are ignored.
            for (SaleInvoice invoice : queries.invoicesOfSales(saleIds)) {
                earliest.putIfAbsent(invoice.getSaleId(), invoice);
            }
        }
        return earliest;
    }

    private static boolean fiscalisable(Sale sale) {
        // Unlike fiscalised, this ignores countsAsMoney; it decides only whether an unsettled
        // invoice is counted.
        return sale.getStatus() == SaleStatus.COMPLETED || sale.getStatus() == SaleStatus.RETURNED;
    }

    // 2. ФАКТУРИ А4 ======================================================================

    /** Издадени фактури А4 и фактури от устройството, диапазоните на номерата по каса и повторно издадените. */
    @Transactional(readOnly = true)
    public AccountingDtos.Invoices invoices(LocalDate from, LocalDate to, UUID locationId) {
        // Lists A4 invoices issued in the range, device invoices from the period shifts, one
        // number range per till code, and reissued invoices.
        Period period = period(from, to, locationId);
        List<AccountingDtos.InvoiceRow> rows = new ArrayList<>();

        List<SaleInvoice> invoices = queries.invoicesIssuedBetween(period.start(), period.end());
        Map<UUID, Sale> sales = byId(invoices.isEmpty() ? List.of()
                : queries.withLines(invoices.stream().map(SaleInvoice::getSaleId).collect(Collectors.toSet())));
        // Counting shifts of the invoiced sales; period shifts are reused and the others are
        // loaded.
        Map<UUID, Shift> shifts = shiftsOf(sales.values(), period.shifts());
        // Without votes, an A4 row shows a device only when the sale or its shift has a stored
        // serial.
        Map<UUID, String> devices = shiftDevices(shifts.values(), Map.of());
        Map<Integer, AccountingDtos.InvoiceRange> ranges = new TreeMap<>();
        for (SaleInvoice invoice : invoices) {
            Sale sale = sales.get(invoice.getSaleId());
            // With no loaded sale there is no shift, and holds falls back to the invoice's
            // register location.
            Shift shift = sale == null ? null : shifts.get(countingShift(sale));
            if (!period.holds(shift, invoice.getRegisterId())) continue;
            rows.add(a4Row(invoice, sale, shift, devices, period.registers()));
            // Each till code gets its range once, from its first invoice in the list. The TreeMap
            // returns the ranges in till-code order.
            if (invoice.getTillCode() != null && !ranges.containsKey(invoice.getTillCode())) {
                int till = invoice.getTillCode();
                try {
                    // When the bounds cannot be produced for a till and IllegalStateException is
                    // thrown, the range is still listed, with null bounds and a null last number.
                    String low = InvoiceNumbers.low(till);
                    String high = InvoiceNumbers.high(till);
                    // The last number is asked for within these bounds and before the period
                    // start.
                    ranges.put(till, new AccountingDtos.InvoiceRange(till, low, high,
                            queries.lastNumberBefore(low, high, period.start())));
                } catch (IllegalStateException outOfRange) {
                    ranges.put(till, new AccountingDtos.InvoiceRange(till, null, null, null));
                }
            }
        }

        // Фактурите от фискалното устройство се вземат по смените на периода.
        Map<UUID, Shift> periodShifts = period.shifts();
        // Device invoices come from the period shifts only, and their serial votes feed the device
        // lookup of their rows.
        List<Sale> deviceInvoices = periodShifts.isEmpty() ? List.of()
                : queries.deviceInvoicesInShifts(periodShifts.keySet());
        Map<UUID, String> periodDevices = shiftDevices(periodShifts.values(), votesOfSales(deviceInvoices));
        for (Sale sale : deviceInvoices) {
            rows.add(deviceRow(sale, periodShifts.get(countingShift(sale)), periodDevices,
                    period.registers()));
        }
        // Sorted by issue time, then number, with nulls last; device rows have a null number and
        // fall after A4 rows issued at the same instant.
        rows.sort(Comparator.comparing(AccountingDtos.InvoiceRow::issuedAt,
                Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(AccountingDtos.InvoiceRow::number,
                        Comparator.nullsLast(Comparator.naturalOrder())));

        // Изброените фактури А4, чиято продажба има по-ранна фактура отпреди периода.
        List<AccountingDtos.Reissued> reissued = new ArrayList<>();
        // Every A4 invoice that made it into the rows after the location check.
        Set<UUID> listed = rows.stream()
                .filter(r -> "A4".equals(r.kind())).map(AccountingDtos.InvoiceRow::invoiceId)
                .collect(Collectors.toSet());
        // The earliest invoice over all invoices of each listed sale, including ones issued before
        // the period.
        Map<UUID, SaleInvoice> earliest = earliestOfSales(
                invoices.stream().filter(i -> listed.contains(i.getId())).toList());
        for (SaleInvoice invoice : invoices) {
            SaleInvoice first = earliest.get(invoice.getSaleId());
            // An invoice counts as reissued when the first invoice of its sale was issued before
            // the start. It is reported with both numbers and the first issue time.
            if (listed.contains(invoice.getId()) && first != null
                    && first.getIssuedAt().isBefore(period.start())) {
                reissued.add(new AccountingDtos.Reissued(invoice.getSaleId(), invoice.getNumber(),
                        first.getNumber(), first.getIssuedAt()));
            }
        }

        return new AccountingDtos.Invoices(period.from(), period.to(), locationId, rows,
                new ArrayList<>(ranges.values()), reissued);
    }

    private static AccountingDtos.InvoiceRow a4Row(SaleInvoice invoice, Sale sale, Shift shift,
                                                   Map<UUID, String> devices,
                                                   Map<UUID, Register> registers) {
        // A null sale yields an empty rate list and null amounts instead of failing.
        InvoiceVat.Split split = sale == null ? null : split(sale);
        List<AccountingDtos.RateAmount> rates = split == null ? List.of()
                : VatRateTotals.ofInvoice(split);
        // The returned flag is set for both RETURNED and VOIDED, and the time picked below follows
        // the same status: voidedAt for VOIDED, returnedAt otherwise.
        boolean returned = sale != null && (sale.getStatus() == SaleStatus.RETURNED
                || sale.getStatus() == SaleStatus.VOIDED);
        return new AccountingDtos.InvoiceRow(invoice.getId(), invoice.getSaleId(), "A4",
                invoice.getNumber(), invoice.getIssuedAt(), invoice.getIssuedBy(),
                invoice.getTillCode(),
                sale == null ? null : sale.getCompletedAt(),
                sale == null ? null : countingShift(sale),
                shift == null ? null : shift.getClosedAt(),
                invoice.getBuyerName(), invoice.getBuyerReceiver(),
                invoice.getBuyerIdType() == null ? null : invoice.getBuyerIdType().name(),
                invoice.getBuyerIdNumber(), invoice.getBuyerVatNumber(), invoice.getBuyerAddress(),
                rates, split == null ? null : split.totalBase(),
                split == null ? null : split.totalVat(),
                split == null ? null : split.total(),
                sale == null ? null : paymentOf(sale),
                sale == null ? null : sale.receiptNumber(),
                sale == null ? null : sale.getFiscalReceiptNumber(),
                sale == null ? null : sale.getUnp(),
                sale == null ? null : deviceOf(sale, shift == null ? null
                        : devices.get(shift.getId())),
                sale == null ? null : sale.getStatus().name(),
                sale != null && fiscalised(sale), returned,
                sale == null ? null
                        : sale.getStatus() == SaleStatus.VOIDED ? sale.getVoidedAt() : sale.getReturnedAt(),
                invoice.getZeroRateBasis(),
                locationOf(registers, shift, invoice.getRegisterId()));
    }

    /**
     * Invoice row for a device invoice: there is no invoice id or number, the issue time is the
     * completion time, and the fiscalised flag is always true.
     */
    private static AccountingDtos.InvoiceRow deviceRow(Sale sale, Shift shift,
                                                       Map<UUID, String> devices,
                                                       Map<UUID, Register> registers) {
        InvoiceVat.Split split = split(sale);
        // Only RETURNED sets the returned flag here. Location comes from the shift alone, because
        // there is no invoice register.
        return new AccountingDtos.InvoiceRow(null, sale.getId(), "DEVICE", null,
                sale.getCompletedAt(), sale.getCashierName(), sale.getReceiptTill(),
                sale.getCompletedAt(), countingShift(sale),
                shift == null ? null : shift.getClosedAt(),
                sale.getBuyerName(), sale.getBuyerReceiver(),
                sale.getBuyerIdType() == null ? null : sale.getBuyerIdType().name(),
                sale.getBuyerIdNumber(), sale.getBuyerVatNumber(), sale.getBuyerAddress(),
                VatRateTotals.ofInvoice(split), split.totalBase(), split.totalVat(), split.total(),
                paymentOf(sale), sale.receiptNumber(), sale.getFiscalReceiptNumber(),
                sale.getUnp(), deviceOf(sale, shift == null ? null : devices.get(shift.getId())),
                sale.getStatus().name(), true, sale.getStatus() == SaleStatus.RETURNED,
                sale.getReturnedAt(), null,
                locationOf(registers, shift, null));
    }

    // 3. ВЪЗСТАНОВЕНИ СУМИ ===============================================================

    @Transactional(readOnly = true)
    public AccountingDtos.Returns returns(LocalDate from, LocalDate to, UUID locationId) {
        // Collects sales returned in the period shifts, sales returned with no shift in the range,
        // and sales voided in the range.
        Period period = period(from, to, locationId);
        Map<UUID, Shift> shifts = period.shifts();
        List<Sale> sales = new ArrayList<>();
        if (!shifts.isEmpty()) {
            // These come from the period shifts, so their location is already checked.
            sales.addAll(queries.anyReturnedInShifts(shifts.keySet()));
        }
        List<Sale> loose = new ArrayList<>(queries.returnedWithoutShiftBetween(
                period.start(), period.end()));
        loose.addAll(queries.voidedBetween(period.start(), period.end()));
        // With an empty known map, every shift of the loose sales is loaded; the location test
        // uses the sale's original shift.
        Map<UUID, Shift> looseShifts = shiftsOf(loose, Map.of());
        for (Sale sale : loose) {
            if (period.holdsLocation(looseShifts.get(sale.getShiftId()))) sales.add(sale);
        }

        // Invoice numbers per sale, in query order; the query is skipped for no sales.
        Map<UUID, List<SaleInvoice>> invoices = sales.isEmpty() ? Map.of()
                : queries.invoicesOfSales(sales.stream().map(Sale::getId).collect(Collectors.toSet()))
                .stream().collect(Collectors.groupingBy(SaleInvoice::getSaleId,
                        LinkedHashMap::new, Collectors.toList()));
        Map<UUID, Shift> own = shiftsOf(sales, shifts);
        // Devices here come only from stored shift serials, so an unserialised sale in an
        // unserialised shift shows an empty device.
        Map<UUID, String> devices = shiftDevices(own.values(), Map.of());

        List<AccountingDtos.ReturnRow> rows = new ArrayList<>();
        for (Sale sale : sales) {
            InvoiceVat.Split split = split(sale);
            List<String> numbers = new ArrayList<>(
                    invoices.getOrDefault(sale.getId(), List.of()).stream()
                            .map(SaleInvoice::getNumber).toList());
            // Бележката е фактура от устройството.
            if (sale.isInvoice()) numbers.add("ФУ");
            // Обектът е по смяната на възстановяването, ако е в периода, иначе по смяната на продажбата.
            UUID returnShift = sale.getReturnShiftId();
            // A return shift outside the period falls back to the sale's original shift, which may
            // itself be unknown.
            Shift where = returnShift != null && shifts.containsKey(returnShift)
                    ? shifts.get(returnShift) : own.get(sale.getShiftId());
            rows.add(new AccountingDtos.ReturnRow(sale.getId(), sale.getStatus().name(),
                    sale.receiptNumber(), sale.getFiscalReceiptNumber(), sale.getUnp(),
                    deviceOf(sale, devices.get(countingShift(sale))), sale.getCompletedAt(),
                    sale.getReturnedAt(), sale.getReturnedBy(), sale.getReturnReason(),
                    sale.getVoidedAt(), sale.getVoidedBy(), sale.getVoidReason(),
                    nz(sale.getTotalAmount()), VatRateTotals.ofInvoice(split), paymentOf(sale),
                    sale.countsAsMoney(), !numbers.isEmpty(), numbers, returnShift,
                    locationOf(period.registers(), where, null)));
        }
        // Ordered by return time, or void time when there is none; rows with neither go last.
        rows.sort(Comparator.comparing(
                r -> r.returnedAt() != null ? r.returnedAt() : r.voidedAt(),
                Comparator.nullsLast(Comparator.naturalOrder())));
        return new AccountingDtos.Returns(period.from(), period.to(), locationId, rows);
    }

    // 4. СМЕНИ И ЖУРНАЛ =================================================================

    @Transactional(readOnly = true)
    public AccountingDtos.Shifts shifts(LocalDate from, LocalDate to, UUID locationId) {
        Period period = period(from, to, locationId);
        Map<UUID, Shift> shifts = period.shifts();
        // Cash movements in the range whose shift is not in this report; only their source ids are
        // returned, even when the period has no shifts.
        List<UUID> onOtherShifts = queries.movementsBetween(period.start(), period.end()).stream()
                .filter(m -> !shifts.containsKey(m.getShiftId()))
                .map(ShiftCashMovement::getSourceId).toList();
        if (shifts.isEmpty()) {
            return new AccountingDtos.Shifts(period.from(), period.to(), locationId, List.of(),
                    onOtherShifts);
        }

        // Bills are grouped by counting shift for sales and by return shift for refunds, so one
        // sale can count in one shift and be refunded in another.
        List<AccountingSales.Bill> counted = bills.counted(shifts.keySet());
        Map<UUID, List<AccountingSales.Bill>> salesOf = counted.stream()
                .collect(Collectors.groupingBy(AccountingSales.Bill::countingShift));
        Map<UUID, List<AccountingSales.Bill>> returnsOf = bills.returned(shifts.keySet())
                .stream().collect(Collectors.groupingBy(AccountingSales.Bill::returnShiftId));
        Map<UUID, List<ShiftCashMovement>> movementsOf = queries.movementsOfShifts(shifts.keySet())
                .stream().collect(Collectors.groupingBy(ShiftCashMovement::getShiftId));
        // The same vote-based device rule as in vatByRate.
        Map<UUID, String> devices = shiftDevices(shifts.values(), votesOfBills(counted));
        Map<UUID, Register> registers = period.registers();

        List<AccountingDtos.ShiftRow> rows = new ArrayList<>();
        for (Shift shift : shifts.values()) {
            // One Z report is fetched for each shift; its cash figures feed the row alongside the
            // locally computed VAT totals.
            ShiftReportResponse z = shiftService.getReport(shift.getId());
            List<AccountingSales.Bill> sales = salesOf.getOrDefault(shift.getId(), List.of());
            List<AccountingSales.Bill> returns = returnsOf.getOrDefault(shift.getId(), List.of());
            VatRateTotals salesByRate = new VatRateTotals();
            sales.forEach(s -> salesByRate.addSale(s.split()));
            VatRateTotals returnsByRate = new VatRateTotals();
            returns.forEach(s -> returnsByRate.addSale(s.split()));
            // Gross amounts per rate for sales and returns. The row's net column is sales −
            // returns per rate.
            List<AccountingDtos.RateAmount> salesRates = salesByRate.ofGross();
            List<AccountingDtos.RateAmount> returnRates = returnsByRate.ofGross();
            Register register = registers.get(shift.getRegisterId());
            List<AccountingDtos.CashMovementRow> movements = movementsOf
                    .getOrDefault(shift.getId(), List.of()).stream()
                    .map(m -> new AccountingDtos.CashMovementRow(m.getKind(), m.getAmount(),
                            m.getReason(), m.getPerformedAt(), m.getSourceId()))
                    .toList();
            // Distinct Sofia calendar days, in sorted order, on which the shift's bills without a
            // fiscal shift id were completed; the TreeSet removes repeated days.
            List<LocalDate> days = sales.stream()
                    .filter(s -> s.fiscalShiftId() == null)
                    .map(AccountingSales.Bill::completedAt).filter(Objects::nonNull)
                    .map(at -> at.atZone(SOFIA).toLocalDate())
                    .collect(Collectors.toCollection(TreeSet::new))
                    .stream().toList();
            rows.add(new AccountingDtos.ShiftRow(
                    shift.getId(), shift.getRegisterId(), register == null ? null : register.getName(),
                    locationOf(registers, shift, null), shift.getStatus().name(),
                    shift.getOpenedAt(), shift.getOpenedBy(), shift.getClosedAt(), shift.getClosedBy(),
                    z.startingCashAmount(), z.expectedCashAmount(), z.countedCashAmount(),
                    z.cashDifference(), sales.size(), returns.size(), salesRates, returnRates,
                    VatRateTotals.minus(salesRates, returnRates), z.cashSalesTotal(),
                    z.cardSalesTotal(), z.voucherSalesTotal(), z.cashReturnsTotal(),
                    z.cardReturnsTotal(), z.voucherReturnsTotal(),
                    nz(z.cashDepositsTotal()), nz(z.cashWithdrawalsTotal()), movements,
                    z.nonFiscalSalesCount(), nz(z.nonFiscalSalesTotal()),
                    devices.get(shift.getId()), shift.getFiscalZNumber(), shift.getFiscalZAt(),
                    shift.getFiscalDeviceSerial(), days));
        }
        return new AccountingDtos.Shifts(period.from(), period.to(), locationId, rows, onOtherShifts);
    }

    /**
     * Записва Z отчета от фискалното устройство към затворена смяна.
     *
     * <ul>
     *   <li>Празните полета на смяната се попълват.</li>
     *   <li>Различни от вече записаните стойности връщат конфликт, освен при {@code overwrite}.</li>
     * </ul>
     *
     * @param overwrite презаписва стойностите и пропуска проверката за касиера и касата.
     */
    @Transactional
    public FiscalZOutcome recordFiscalZ(UUID shiftId, AccountingDtos.FiscalZRequest request,
                                        boolean overwrite, String callerName) {
        // An unknown id throws NoSuchElementException before any other check.
        Shift shift = shiftRepository.findById(shiftId)
                .orElseThrow(() -> new NoSuchElementException("Смяната не е намерена: " + shiftId));
        // Only a closed shift takes a device Z; an open one throws IllegalStateException.
        if (shift.getStatus() != ShiftStatus.CLOSED) {
            throw new IllegalStateException(
                    "Z отчетът на устройството се записва към затворена смяна.");
        }
        if (!overwrite) {
            // Обикновен запис прави само касиерът, затворил смяната.
            if (callerName == null || !callerName.equals(shift.getClosedBy())) {
                throw new AccessDeniedException(
                        "Z отчетът е на смяна, затворена от друг касиер.");
            }
            // Подадената каса трябва да е касата на смяната.
            UUID till = request == null ? null : request.registerId();
            if (till != null && !till.equals(shift.getRegisterId())) {
                throw new AccessDeniedException("Z отчетът е на друга каса.");
            }
        }
        // Values are trimmed, blank becomes null, and anything longer than 40 characters keeps its
        // first 40.
        String number = clip(request == null ? null : request.zNumber());
        String serial = clip(request == null ? null : request.deviceSerial());
        // Without an explicit time the clock supplies one, but it is stored only when the shift
        // has no Z time yet.
        Instant at = request != null && request.zAt() != null ? request.zAt() : clock.instant();

        List<String> clashes = new ArrayList<>();
        // A clash needs both a new and a stored value that differ; a null on either side is never
        // a clash.
        if (number != null && shift.getFiscalZNumber() != null
                && !number.equals(shift.getFiscalZNumber())) {
            clashes.add("номер " + shift.getFiscalZNumber());
        }
        if (serial != null && shift.getFiscalDeviceSerial() != null
                && !serial.equals(shift.getFiscalDeviceSerial())) {
            clashes.add("устройство " + shift.getFiscalDeviceSerial());
        }
        // On a clash without overwrite, nothing is saved, not even empty fields that could be
        // filled, and the current values come back with the message.
        if (!clashes.isEmpty() && !overwrite) {
            return new FiscalZOutcome(fiscalZ(shift),
                    "Смяната вече има Z от устройството ("
                            + String.join(", ", clashes) + ") - не се сменя.");
        }

        // Непопълнено поле не изтрива записаното.
        boolean changed = false;
        // A number is written when none is stored, or on overwrite when it differs. A null request
        // value leaves the stored one as it is.
        if (number != null && (shift.getFiscalZNumber() == null
                || (overwrite && !number.equals(shift.getFiscalZNumber())))) {
            shift.setFiscalZNumber(number);
            changed = true;
        }
        if (serial != null && (shift.getFiscalDeviceSerial() == null
                || (overwrite && !serial.equals(shift.getFiscalDeviceSerial())))) {
            shift.setFiscalDeviceSerial(serial);
            changed = true;
        }
        // An overwrite without an explicit zAt keeps the stored time; with one, the stored time is
        // replaced even if equal.
        if (shift.getFiscalZAt() == null || (overwrite && request != null && request.zAt() != null)) {
            shift.setFiscalZAt(at);
            changed = true;
        }
        // Saving only when something changed avoids a write for a repeated identical request.
        if (changed) shift = shiftRepository.save(shift);
        // A null conflict means the request was accepted, whether or not anything changed.
        return new FiscalZOutcome(fiscalZ(shift), null);
    }

    /** Резултат от Z записа; {@code conflict} е причината за отказ или {@code null}. */
    public record FiscalZOutcome(AccountingDtos.FiscalZResponse shift, String conflict) {
    }

    private static AccountingDtos.FiscalZResponse fiscalZ(Shift shift) {
        return new AccountingDtos.FiscalZResponse(shift.getId(), shift.getFiscalZNumber(),
                shift.getFiscalZAt(), shift.getFiscalDeviceSerial());
    }

    // ПЕРИОД И ОБЕКТ =====================================================================

    /**
     * Периодът на справката - по подразбиране текущият месец - и смените в него.
     *
     * @throws IllegalArgumentException при неподходящ период
     */
    private Period period(LocalDate from, LocalDate to, UUID locationId) {
        // "Today" is taken in Sofia, whatever zone the injected clock carries.
        LocalDate today = LocalDate.now(clock.withZone(SOFIA));
        // The default is the current month; with only from given, the end defaults to the last day
        // of from's month, e.g. from the 10th of a 30-day month gives the 10th to the 30th.
        LocalDate first = from != null ? from : today.withDayOfMonth(1);
        LocalDate last = to != null ? to : first.withDayOfMonth(first.lengthOfMonth());
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("Краят на периода е преди началото му.");
        }
        // Rejects spans where last is more than 400 days after first; a 400-day gap is still
        // accepted.
        if (first.plusDays(400).isBefore(last)) {
            throw new IllegalArgumentException("Периодът е най-много една година.");
        }
        // The range is half-open: end is midnight after the last day in Sofia, so the whole last
        // day is included.
        Instant start = first.atStartOfDay(SOFIA).toInstant();
        Instant end = last.plusDays(1).atStartOfDay(SOFIA).toInstant();
        // A period ending today or later is preliminary and also takes open shifts.
        boolean preliminary = !last.isBefore(today);

        // All registers are loaded once and shared by the location function and the row builders.
        Map<UUID, Register> registers = registers();
        Map<UUID, Shift> shifts = new LinkedHashMap<>();
        // Location of a shift resolved together with its register; shared by the filters here and
        // by Period.
        Function<Shift, UUID> where = s -> SaleLocations.effective(s,
                s == null ? null : registers.get(s.getRegisterId()));
        // A closed shift belongs to the period by its close time; the location filter applies only
        // when a location is given.
        for (Shift shift : queries.shiftsClosedBetween(start, end)) {
            if (locationId != null && !locationId.equals(where.apply(shift))) continue;
            shifts.put(shift.getId(), shift);
        }
        // Докато периодът не е приключил, включва и отворените смени.
        if (preliminary) {
            for (Shift shift : queries.openShifts()) {
                // An open shift counts when it was opened before the end; one without an opening
                // time is skipped.
                if (shift.getOpenedAt() != null && shift.getOpenedAt().isBefore(end)
                        && (locationId == null || locationId.equals(where.apply(shift)))) {
                    shifts.put(shift.getId(), shift);
                }
            }
        }
        return new Period(first, last, start, end, preliminary, locationId, shifts, registers, where);
    }

    /** Обхватът на справката: дати, обект и смените в него. */
    private record Period(LocalDate from, LocalDate to, Instant start, Instant end,
                          boolean preliminary, UUID locationId, Map<UUID, Shift> shifts,
                          Map<UUID, Register> registers, Function<Shift, UUID> where) {

        /** Дали смяната, а без смяна - касата, е в обекта на справката. */
        boolean holds(Shift shift, UUID registerId) {
            // Without a location every shift and register matches; with a shift, the register id
            // is ignored.
            if (locationId == null) return true;
            if (shift != null) return locationId.equals(where.apply(shift));
            return locationId.equals(SaleLocations.of(
                    registerId == null ? null : registers.get(registerId)));
        }

        /** Дали смяната е в обекта на справката. */
        boolean holdsLocation(Shift shift) {
            return locationId == null || locationId.equals(where.apply(shift));
        }
    }

    /** Обектът на смяната, а без смяна - на касата. */
    private static UUID locationOf(Map<UUID, Register> registers, Shift shift, UUID registerId) {
        // A shift takes priority over the register id, which only matters when the shift is
        // unknown.
        if (shift != null) {
            return SaleLocations.effective(shift, registers.get(shift.getRegisterId()));
        }
        return SaleLocations.of(registerId == null ? null : registers.get(registerId));
    }

    /** Всички каси по идентификатор. */
    private Map<UUID, Register> registers() {
        // When ids repeat, the first register is kept instead of throwing.
        return registerRepository.findAll().stream()
                .collect(Collectors.toMap(Register::getId, r -> r, (a, b) -> a));
    }

    /**
     * Смените на продажбите - отчитаща, оригинална и на възстановяване; известните не се
     * зареждат наново.
     */
    private Map<UUID, Shift> shiftsOf(Collection<Sale> sales, Map<UUID, Shift> known) {
        // Gathers the counting, original and return shift ids of every sale.
        Set<UUID> ids = new HashSet<>();
        for (Sale sale : sales) {
            ids.add(countingShift(sale));
            if (sale.getShiftId() != null) ids.add(sale.getShiftId());
            if (sale.getReturnShiftId() != null) ids.add(sale.getReturnShiftId());
        }
        // countingShift can be null when a sale has neither shift id, so null is removed before
        // lookup.
        ids.remove(null);
        Map<UUID, Shift> out = new HashMap<>();
        Set<UUID> missing = new HashSet<>();
        for (UUID id : ids) {
            if (known.containsKey(id)) {
                out.put(id, known.get(id));
            } else {
                missing.add(id);
            }
        }
        // Only shifts missing from known are loaded, in one query; ids the query does not return
        // are simply absent from the result.
        if (!missing.isEmpty()) {
            queries.shifts(missing).forEach(s -> out.put(s.getId(), s));
        }
        return out;
    }

    /** Смяната, в чийто Z се отчита продажбата. */
    static UUID countingShift(Sale sale) {
        // The fiscal shift, when set, overrides the sale's own shift as the one whose Z reports
        // it.
        return sale.getFiscalShiftId() != null ? sale.getFiscalShiftId() : sale.getShiftId();
    }

    /** Завършена или възстановена продажба, която се брои като пари. */
    static boolean fiscalised(Sale sale) {
        // Both a finished status and countsAsMoney are required; settledAt returns null otherwise.
        return (sale.getStatus() == SaleStatus.COMPLETED || sale.getStatus() == SaleStatus.RETURNED)
                && sale.countsAsMoney();
    }

    /**
     * Устройството на всяка смяна: записаното в нея, иначе най-често срещаното в бележките ѝ
     * (при равенство - най-малкият сериен номер).
     */
    static Map<UUID, String> shiftDevices(Collection<Shift> shifts, Map<UUID, Map<String, Integer>> votes) {
        // A stored serial always wins over votes. With votes {B:3, A:3, C:1} the highest count
        // ties, and the reversed key order makes max pick A, the smallest serial.
        Map<UUID, String> devices = new HashMap<>();
        for (Shift shift : shifts) {
            // A shift with neither a stored serial nor votes gets no entry, so lookups for it
            // return null.
            if (!blank(shift.getFiscalDeviceSerial())) {
                devices.put(shift.getId(), shift.getFiscalDeviceSerial().trim());
            } else if (votes.containsKey(shift.getId())) {
                devices.put(shift.getId(), votes.get(shift.getId()).entrySet().stream()
                        .max(Map.Entry.<String, Integer>comparingByValue()
                                .thenComparing(Map.Entry.<String, Integer>comparingByKey().reversed()))
                        .map(Map.Entry::getKey).orElse(null));
            }
        }
        return devices;
    }

    /** Брой бележки по устройство за всяка смяна. */
    static Map<UUID, Map<String, Integer>> votesOfBills(Collection<AccountingSales.Bill> counted) {
        Map<UUID, Map<String, Integer>> votes = new HashMap<>();
        for (AccountingSales.Bill bill : counted) {
            // Bills with a blank serial cast no vote. Votes use trimmed serials, so "A " and "A"
            // count together.
            if (blank(bill.fiscalDeviceSerial())) continue;
            votes.computeIfAbsent(bill.countingShift(), k -> new HashMap<>())
                    .merge(bill.fiscalDeviceSerial().trim(), 1, Integer::sum);
        }
        return votes;
    }

    /** Брой продажби по устройство за всяка смяна. */
    static Map<UUID, Map<String, Integer>> votesOfSales(Collection<Sale> counted) {
        Map<UUID, Map<String, Integer>> votes = new HashMap<>();
        for (Sale sale : counted) {
            // Same counting as votesOfBills, keyed by the sale's counting shift.
            if (blank(sale.getFiscalDeviceSerial())) continue;
            votes.computeIfAbsent(countingShift(sale), k -> new HashMap<>())
                    .merge(sale.getFiscalDeviceSerial().trim(), 1, Integer::sum);
        }
        return votes;
    }

    static String deviceOf(Sale sale, String shiftDevice) {
        return deviceOf(sale.getFiscalDeviceSerial(), shiftDevice);
    }

    /** Серийният номер от продажбата, иначе устройството на смяната или празен низ. */
    static String deviceOf(String saleSerial, String shiftDevice) {
        // The trimmed sale serial wins; otherwise the shift device; otherwise the empty string,
        // never null.
        if (!blank(saleSerial)) return saleSerial.trim();
        return shiftDevice == null ? "" : shiftDevice;
    }

    /** Разбивката на продажбата по ставки ДДС. */
    static InvoiceVat.Split split(Sale sale) {
        // Splits the lines by rate with the manual discount and total amount; every report builds
        // its VAT figures through this.
        return InvoiceVat.split(sale.getLines(), sale.getManualDiscountApplied(),
                sale.getTotalAmount());
    }

    private static String paymentOf(Sale sale) {
        return sale.getPaymentMethod() == null ? null : sale.getPaymentMethod().name();
    }

    private static AccountingDtos.SaleRef ref(Sale sale) {
        return new AccountingDtos.SaleRef(sale.getId(), sale.receiptNumber(),
                sale.getFiscalReceiptNumber(), sale.getFiscalDeviceSerial(),
                sale.getCompletedAt(), nz(sale.getTotalAmount()));
    }

    /**
     * A later sale with the same id replaces an earlier one.
     */
    private static Map<UUID, Sale> byId(List<Sale> sales) {
        Map<UUID, Sale> map = new HashMap<>();
        sales.forEach(s -> map.put(s.getId(), s));
        return map;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Used only for the Z number and serial; for example, a 45-character serial keeps its first 40
     * characters.
     */
    private static String clip(String value) {
        if (blank(value)) return null;
        String trimmed = value.trim();
        return trimmed.length() > 40 ? trimmed.substring(0, 40) : trimmed;
    }

    /**
     * Treats a missing amount as zero so totals and refs never carry null.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /** Натрупване на оборота, фактурите и кредитните известия по устройство. */
    private static final class DeviceAcc {
        /**
         * Serial the row is keyed by, possibly the empty string.
         */
        final String serial;
        /**
         * Shifts of both sales and refunds for this device; its size is the row's shift count and
         * it drives the per-Z loop.
         */
        final Set<UUID> shifts = new HashSet<>();
        /**
         * Gross rate totals per counting shift, kept apart from refunds so each Z can be netted
         * separately.
         */
        final Map<UUID, VatRateTotals> salesByShift = new LinkedHashMap<>();
        final Map<UUID, VatRateTotals> returnsByShift = new LinkedHashMap<>();
        /**
         * One rate list per bill invoice, settled A4 invoice or credit note, summed only in toRow.
         */
        final List<List<AccountingDtos.RateAmount>> invoiced = new ArrayList<>();
        final List<List<AccountingDtos.RateAmount>> creditDue = new ArrayList<>();
        /**
         * Counters for receipts, refunds, invoices, invoices issued before the period, and credit
         * notes.
         */
        int receipts;
        int returns;
        int invoices;
        int invoicedFromOtherPeriods;
        int creditNotes;

        DeviceAcc(String serial) {
            this.serial = serial;
        }

        VatRateTotals sales(UUID shift) {
            return salesByShift.computeIfAbsent(shift, k -> new VatRateTotals());
        }

        VatRateTotals returns(UUID shift) {
            return returnsByShift.computeIfAbsent(shift, k -> new VatRateTotals());
        }

        AccountingDtos.DeviceVat toRow(Map<UUID, Shift> periodShifts) {
            // Sales and refund columns are totals over all shifts, before netting.
            List<AccountingDtos.RateAmount> sales = VatRateTotals.sum(salesByShift.values().stream()
                    .map(VatRateTotals::ofGross).toList());
            List<AccountingDtos.RateAmount> returned = VatRateTotals.sum(returnsByShift.values().stream()
                    .map(VatRateTotals::ofGross).toList());

            // Оборотът по Z: продажби минус възстановявания за всяка смяна.
            List<List<AccountingDtos.RateAmount>> perZ = new ArrayList<>();
            // A shift with only refunds gives an empty sales side, so its refunds still reduce
            // turnover.
            for (UUID shift : shifts) {
                List<AccountingDtos.RateAmount> s = salesByShift.containsKey(shift)
                        ? salesByShift.get(shift).ofGross() : List.of();
                List<AccountingDtos.RateAmount> r = returnsByShift.containsKey(shift)
                        ? returnsByShift.get(shift).ofGross() : List.of();
                perZ.add(VatRateTotals.minus(s, r));
            }
            List<AccountingDtos.RateAmount> turnover = VatRateTotals.sum(perZ);
            List<AccountingDtos.RateAmount> invoicedSum = VatRateTotals.sum(invoiced);
            List<AccountingDtos.RateAmount> creditSum = VatRateTotals.sum(creditDue);

            // Последният затворен Z с номер сред смените на периода.
            Shift lastZ = shifts.stream().map(periodShifts::get).filter(Objects::nonNull)
                    .filter(s -> s.getClosedAt() != null && s.getFiscalZNumber() != null)
                    .max(Comparator.comparing(Shift::getClosedAt)).orElse(null);
            // The device's remaining amount follows the same formula as the report total, turnover
            // − (invoiced − credit notes).
            return new AccountingDtos.DeviceVat(serial, shifts.size(), receipts, returns,
                    invoices, lastZ == null ? null : lastZ.getFiscalZNumber(),
                    lastZ == null ? null : lastZ.getFiscalZAt(),
                    sales, returned, turnover, invoicedSum,
                    VatRateTotals.minus(turnover, VatRateTotals.minus(invoicedSum, creditSum)),
                    invoicedFromOtherPeriods, creditNotes, creditSum);
        }
    }
}
