/*
 * Serves read-only traceability views of sales: headers for chosen ids, an article's settled lines
 * page by page, and invoiced sales grouped with their lines. It also records the fiscal receipt
 * number printed for a completed sale. Each path loads its sales first, then calls tillsOf once to
 * batch-fetch their shifts and registers. It maps each sale through header, or registerName for
 * article lines, which read register and store from that shared Tills. Date ranges run from
 * midnight of the first day to midnight after the last, in the Sofia zone.
 */
package bg.market.sales.service;

import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleLine;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.dto.SaleTraceDtos;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.SaleLineRepository;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftRepository;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaleTraceabilityService {

    /**
     * Upper bound on distinct non-null ids that one lookup call accepts; a larger request throws
     * rather than being cut short.
     */
    static final int MAX_LOOKUP = 500;
    /**
     * Largest page size articleLines passes to the repository; a bigger requested size is reduced
     * to this.
     */
    static final int MAX_PAGE_SIZE = 500;

    /**
     * Day boundaries and "today" are computed in this zone, so changing it moves which sales fall
     * on a given day in both range methods.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Sofia");
    /**
     * Start used when no first day is given, so an open-ended range still has a fixed lower
     * instant.
     */
    private static final LocalDate BEGINNING = LocalDate.of(2000, 1, 1);

    private final SaleRepository saleRepository;
    private final SaleLineRepository saleLineRepository;
    private final ShiftRepository shiftRepository;
    private final RegisterRepository registerRepository;

    public SaleTraceabilityService(SaleRepository saleRepository,
                                   SaleLineRepository saleLineRepository,
                                   ShiftRepository shiftRepository,
                                   RegisterRepository registerRepository) {
        this.saleRepository = saleRepository;
        this.saleLineRepository = saleLineRepository;
        this.shiftRepository = shiftRepository;
        this.registerRepository = registerRepository;
    }

    /* ── sale headers for the given ids, in the order asked ──────────── */

    @Transactional(readOnly = true)
    public List<SaleTraceDtos.SaleHeader> lookup(Collection<UUID> ids) {
        // The linked set drops repeated ids but keeps the order in which they were first asked,
        // and the result follows that order; a null or all-null input returns an empty list
        // without querying.
        Set<UUID> wanted = new LinkedHashSet<>();
        if (ids != null) ids.stream().filter(Objects::nonNull).forEach(wanted::add);
        if (wanted.isEmpty()) return List.of();
        // Counted after de-duplication, so 600 copies of one id pass as a single id.
        if (wanted.size() > MAX_LOOKUP) {
            throw new IllegalArgumentException(
                    "Най-много " + MAX_LOOKUP + " продажби наведнъж - поискани са "
                            + wanted.size() + ".");
        }
        Map<UUID, Sale> found = new HashMap<>();
        // Ids with no stored sale are simply absent from the map and therefore from the result; no
        // error is raised for them.
        for (Sale sale : saleRepository.findAllById(wanted)) found.put(sale.getId(), sale);
        Tills tills = tillsOf(found.values());
        List<SaleTraceDtos.SaleHeader> headers = new ArrayList<>(found.size());
        // Walking the asked ids rather than the fetched sales is what gives the caller's order.
        for (UUID id : wanted) {
            Sale sale = found.get(id);
            if (sale != null) headers.add(header(sale, tills));
        }
        return headers;
    }

    /* ── an article's settled sale lines within a date range, paged ──── */

    @Transactional(readOnly = true)
    public SaleTraceDtos.ArticleSaleLinePage articleLines(UUID articleId, LocalDate from, LocalDate to,
                                                          int page, int size) {
        // Page and size are clamped, so page -3 becomes 0, size 0 becomes 1 and size 1000 becomes
        // 500. The upper bound is midnight starting the day after the last day, so the whole last
        // day lies before it.
        Page<SaleLine> result = saleLineRepository.findSettledLinesOfArticle(articleId,
                startOf(from != null ? from : BEGINNING),
                startOf((to != null ? to : LocalDate.now(ZONE)).plusDays(1)),
                PageRequest.of(Math.max(0, page), Math.max(1, Math.min(MAX_PAGE_SIZE, size))));
        // One batch of shift and register lookups serves the whole page instead of one query per
        // line.
        Tills tills = tillsOf(result.getContent().stream().map(SaleLine::getSale).toList());
        List<SaleTraceDtos.ArticleSaleLine> items = result.getContent().stream()
                .map(line -> {
                    Sale sale = line.getSale();
                    return new SaleTraceDtos.ArticleSaleLine(sale.getId(), line.getId(), sale.getStatus(),
                            sale.getCompletedAt(), sale.getCashierName(), tills.registerName(sale),
                            line.getQuantity(), line.getUnitPrice(), line.getLineTotal(),
                            line.getDiscountAmount(), sale.getBuyerName(), sale.getBuyerIdNumber(),
                            sale.getFiscalReceiptNumber());
                }).toList();
        // hasNext and the total come from the repository page, letting the caller page on without
        // counting itself.
        return new SaleTraceDtos.ArticleSaleLinePage(items, result.hasNext(), result.getTotalElements());
    }

    /* ── invoiced sales within a date range, optionally for one article ─ */

    @Transactional(readOnly = true)
    public List<SaleTraceDtos.InvoicedSale> invoiced(LocalDate from, LocalDate to, UUID articleId) {
        Instant start = startOf(from != null ? from : BEGINNING);
        Instant end = startOf((to != null ? to : LocalDate.now(ZONE)).plusDays(1));
        List<SaleLine> lines = (articleId == null)
                ? saleLineRepository.findInvoicedLinesBetween(start, end)
                : saleLineRepository.findInvoicedLinesOfArticleBetween(articleId, start, end);

        // Linked maps keep sales in the order their first line arrived from the repository, and
        // each sale's lines in repository order.
        Map<UUID, Sale> sales = new LinkedHashMap<>();
        Map<UUID, List<SaleTraceDtos.InvoicedLine>> linesBySale = new LinkedHashMap<>();
        for (SaleLine line : lines) {
            Sale sale = line.getSale();
            sales.putIfAbsent(sale.getId(), sale);
            linesBySale.computeIfAbsent(sale.getId(), k -> new ArrayList<>()).add(
                    new SaleTraceDtos.InvoicedLine(line.getId(), line.getArticleId(), line.getArticleName(),
                            line.getQuantity(), line.getUnitPrice(), line.getLineTotal(),
                            line.getDiscountAmount()));
        }
        Tills tills = tillsOf(sales.values());
        List<SaleTraceDtos.InvoicedSale> result = new ArrayList<>(sales.size());
        for (Sale sale : sales.values()) {
            result.add(new SaleTraceDtos.InvoicedSale(header(sale, tills), linesBySale.get(sale.getId())));
        }
        return result;
    }

    /* ── the fiscal receipt number printed for a completed sale ──────── */

    @Transactional
    public SaleTraceDtos.SaleHeader recordFiscalReceipt(UUID saleId, SaleTraceDtos.FiscalReceiptRequest request) {
        // Taken before the sale is read, so the status check and the comparison with a stored
        // number see the row only once this lock is held.
        saleRepository.lockForCompletion(saleId);
        Sale sale = saleRepository.findById(saleId).orElseThrow(() ->
                new NoSuchElementException("Продажбата не е намерена: " + saleId));
        // Only these three statuses are refused; any other status may take a receipt.
        if (sale.getStatus() == SaleStatus.PENDING || sale.getStatus() == SaleStatus.PARKED
                || sale.getStatus() == SaleStatus.CANCELLED) {
            throw new IllegalStateException("Фискален бон се записва само към приключена продажба.");
        }
        String number = request.fiscalReceiptNumber().trim();
        // A blank or missing serial becomes null, which leaves any stored serial untouched.
        String serial = (request.fiscalDeviceSerial() == null || request.fiscalDeviceSerial().isBlank())
                ? null : request.fiscalDeviceSerial().trim();
        // A different stored number is a conflict; recording the same number again is allowed.
        if (sale.getFiscalReceiptNumber() != null && !sale.getFiscalReceiptNumber().equals(number)) {
            throw new IllegalStateException(
                    "Към продажбата вече е записан фискален бон № " + sale.getFiscalReceiptNumber() + ".");
        }
        boolean updated = false;
        // With stored number 0042 and serial A, a request for 0042 with serial B marks a change,
        // while 0042 with a blank serial does not.
        if (!number.equals(sale.getFiscalReceiptNumber())
                || (serial != null && !serial.equals(sale.getFiscalDeviceSerial()))) {
            sale.setFiscalReceiptNumber(number);
            if (serial != null) sale.setFiscalDeviceSerial(serial);
            updated = true;
        }
        // SaleFiscalState.printed runs on every call, and a true result also counts as a change
        // that must be saved.
        updated |= SaleFiscalState.printed(sale, shiftRepository);
        // Saving only on change means a repeated identical call writes nothing unless printed
        // reports a change.
        if (updated) sale = saleRepository.save(sale);
        // The returned header is built from a Tills fetched for this one sale.
        return header(sale, tillsOf(List.of(sale)));
    }

    /* ── shared mapping ──────────────────────────────────────────────── */

    /** The shifts and registers the given sales were rung up at, fetched in two batched queries. */
    private Tills tillsOf(Collection<Sale> sales) {
        // Null sales and sales without a shift add no id; when none remain, no shift query is
        // made.
        Set<UUID> shiftIds = new LinkedHashSet<>();
        for (Sale sale : sales) {
            if (sale != null && sale.getShiftId() != null) shiftIds.add(sale.getShiftId());
        }
        Map<UUID, Shift> shifts = new HashMap<>();
        if (!shiftIds.isEmpty()) {
            for (Shift shift : shiftRepository.findAllById(shiftIds)) shifts.put(shift.getId(), shift);
        }
        Set<UUID> registerIds = new LinkedHashSet<>();
        // Register ids come only from shifts actually found, so a sale whose shift is missing ends
        // up with no register.
        shifts.values().stream().map(Shift::getRegisterId).filter(Objects::nonNull).forEach(registerIds::add);
        Map<UUID, Register> registers = new HashMap<>();
        if (!registerIds.isEmpty()) {
            for (Register register : registerRepository.findAllById(registerIds)) {
                registers.put(register.getId(), register);
            }
        }
        return new Tills(shifts, registers);
    }

    /**
     * Holds the batch results for lookup only. registerOf yields null when the sale has no shift
     * id, its shift was not fetched, the shift names no register, or that register was not found.
     */
    private record Tills(Map<UUID, Shift> shifts, Map<UUID, Register> registers) {
        Register registerOf(Sale sale) {
            Shift shift = sale.getShiftId() == null ? null : shifts.get(sale.getShiftId());
            return shift == null || shift.getRegisterId() == null ? null : registers.get(shift.getRegisterId());
        }

        String registerName(Sale sale) {
            Register register = registerOf(sale);
            return register == null ? null : register.getName();
        }
    }

    /**
     * The register is reached only through the sale's shift. The store comes from
     * SaleLocations.effective using the same fetched shift and register, in the order sale's own,
     * shift's, register's, then the default, with no extra queries.
     */
    private static SaleTraceDtos.SaleHeader header(Sale sale, Tills tills) {
        Register register = tills.registerOf(sale);
        return new SaleTraceDtos.SaleHeader(sale.getId(), sale.getStatus(), sale.getCreatedAt(),
                sale.getCompletedAt(), sale.getCashierName(), sale.getShiftId(),
                register == null ? null : register.getId(), register == null ? null : register.getName(),
                SaleLocations.effective(sale, sale.getShiftId() == null ? null : tills.shifts().get(sale.getShiftId()), register),
                sale.getTotalAmount(), sale.getPaymentMethod(),
                sale.getBuyerPartnerId(), sale.getBuyerName(), sale.getBuyerReceiver(),
                sale.getBuyerIdType(), sale.getBuyerIdNumber(), sale.getBuyerVatNumber(),
                sale.getBuyerAddress(),
                sale.getReturnedBy(), sale.getReturnedAt(), sale.getVoidedBy(), sale.getVoidedAt(),
                sale.getFiscalReceiptNumber(), sale.getFiscalDeviceSerial());
    }

    /**
     * Midnight at the start of the day in Sofia, as an instant; since Sofia is ahead of UTC, that
     * instant falls late on the previous UTC day.
     */
    private static Instant startOf(LocalDate day) {
        return day.atStartOfDay(ZONE).toInstant();
    }
}
