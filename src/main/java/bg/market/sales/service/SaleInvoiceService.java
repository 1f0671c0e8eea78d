/*
 * Issues invoices for completed sales and renders them as PDFs from a snapshot stored when the
 * invoice is issued. issue takes the numbering lock and then the sale lock. It then rejects a sale
 * that already has an invoice, is not COMPLETED, or was printed as an invoice by the fiscal
 * device. Buyer address and seller data are checked before a number is taken from the issuing
 * till's range. It saves the buyer and seller snapshot with an audit event. pdf picks a stored
 * invoice and builds an InvoiceDocument that merges the snapshot with the sale's lines and
 * payments.
 */
package bg.market.sales.service;

import bg.market.sales.client.PartnerServiceClient;
import bg.market.sales.cluster.TillBinding;
import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.BuyerIdType;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleInvoice;
import bg.market.sales.domain.SalePayment;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.dto.SaleResponse;
import bg.market.sales.dto.SetSaleBuyerRequest;
import bg.market.sales.pdf.CompanyHeader;
import bg.market.sales.pdf.InvoiceDocument;
import bg.market.sales.pdf.InvoicePdfGenerator;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.SaleInvoiceRepository;
import bg.market.sales.repository.SaleRepository;

import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Издава фактури към приключени бонове и ги рендира като PDF от
 * запазената при издаването снимка на данните.
 */
@Service
public class SaleInvoiceService {

    private static final Logger log = LoggerFactory.getLogger(SaleInvoiceService.class);
    /**
     * DateTimeFormatter needs a zone to format an Instant, so DAY is bound to Sofia and error
     * messages show the local calendar day of issue.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    // Само за текстови съобщения в грешките.
    private static final DateTimeFormatter DAY =
        DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(SOFIA);

    private final SaleRepository saleRepository;
    private final SaleInvoiceRepository invoiceRepository;
    private final AuditEventRepository auditEventRepository;
    private final SaleService saleService;
    private final CompanyHeader companyHeader;
    private final TillBinding tillBinding;
    private final InvoicePdfGenerator pdfGenerator;
    /**
     * Clamped to at least 1 in the constructor and handed to every InvoiceNumbers.next call as the
     * starting sequence.
     */
    private final long firstSequence;
    /**
     * Null when the configured text is blank; otherwise copied into each new invoice's snapshot,
     * so later config changes do not alter already issued invoices.
     */
    private final String zeroRateBasis;

    public SaleInvoiceService(SaleRepository saleRepository,
                              SaleInvoiceRepository invoiceRepository,
                              AuditEventRepository auditEventRepository,
                              SaleService saleService,
                              CompanyHeader companyHeader,
                              TillBinding tillBinding,
                              InvoicePdfGenerator pdfGenerator,
                              @Value("${sales.invoice.first-number:1}") long firstSequence,
                              @Value("${sales.invoice.zero-rate-basis:Доставка с нулева ставка на ДДС съгласно ЗДДС}") String zeroRateBasis) {
        this.saleRepository = saleRepository;
        this.invoiceRepository = invoiceRepository;
        this.auditEventRepository = auditEventRepository;
        this.saleService = saleService;
        this.companyHeader = companyHeader;
        this.tillBinding = tillBinding;
        this.pdfGenerator = pdfGenerator;
        // A configured value of 0 or -5 becomes 1; a value of 100 stays 100.
        this.firstSequence = Math.max(1, firstSequence);
        // Blank config yields null rather than an empty string, so the invoice stores no zero-rate
        // basis at all.
        this.zeroRateBasis = (zeroRateBasis == null || zeroRateBasis.isBlank())
            ? null : zeroRateBasis.trim();
    }

    /**
     * Издава фактура с номер от обхвата на касата. {@code registerId} е
     * касата, от чийто обхват се взема номерът; null ⇒ касата по биндинга.
     */
    @Transactional
    public SaleResponse issue(UUID saleId, SetSaleBuyerRequest buyer, String issuedBy, UUID registerId) {
        // Сериализация на номерацията, после заключване на продажбата.
        saleRepository.lockInvoiceNumbering();
        // Both locks are taken before any read, so the existing-invoice check and the max-number
        // read below run while this transaction holds them.
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);

        // Ordered by issue time and then number, so the message reports the earliest invoice.
        List<SaleInvoice> existing = invoiceRepository.findBySaleIdOrderByIssuedAtAscNumberAsc(saleId);
        if (!existing.isEmpty()) {
            SaleInvoice first = existing.get(0);
            throw new InvoiceException.AlreadyIssued(first.getNumber(),
                "Бонът вече има фактура № " + first.getNumber() + " от "
                    + DAY.format(first.getIssuedAt()) + " - може само да се отпечата отново.");
        }
        // Runs after the existing-invoice check, so a sale with an invoice always gets
        // AlreadyIssued, whatever its status.
        if (sale.getStatus() != SaleStatus.COMPLETED) {
            throw new InvoiceException.NotInvoiceable(notInvoiceableMessage(sale.getStatus()));
        }
        // The fiscal-device invoice has no row in the invoice table, so the exception carries a
        // null number.
        if (sale.isInvoice()) {
            throw new InvoiceException.AlreadyIssued(null,
                "Бонът е отпечатан от касовия апарат като фактура за " + sale.getBuyerName()
                    + " - втора фактура за него не се издава.");
        }
        // A whitespace-only address counts as missing, because trimmedOrNull turns it into null.
        String buyerAddress = trimmedOrNull(buyer.address());
        if (buyerAddress == null) {
            throw new InvoiceException.Incomplete("Адресът на купувача е задължителен за фактура.");
        }

        // Без данни за фирмата фактура не се издава - проверява се преди
        // да се вземе номер.
        PartnerServiceClient.CompanyView seller = requireSeller();

        // An explicit registerId wins; otherwise the register bound to this machine is used. With
        // neither, the call fails before any number is reserved.
        UUID issuingRegister = registerId != null ? registerId : tillBinding.bound()
            .map(Register::getId)
            .orElseThrow(() -> new InvoiceException.Incomplete(
                "Тази машина не е свързана с каса - фактурата не може да получи номер."));
        int till = tillOf(issuingRegister);
        // The next number is derived from the highest existing number inside the till's range
        // low(till)..high(till).
        String number = InvoiceNumbers.next(till,
            invoiceRepository.maxNumberBetween(InvoiceNumbers.low(till), InvoiceNumbers.high(till)), firstSequence);
        // При вече зает номер се продължава напред до свободен.
        while (invoiceRepository.existsByNumber(number)) {
            number = InvoiceNumbers.next(till, number, firstSequence);
        }

        // saveAndFlush forces the insert now, so a database error on it surfaces here, before the
        // audit event is written. Buyer and seller fields are copied so the PDF never depends on
        // later changes to the company settings or the partner.
        SaleInvoice invoice = invoiceRepository.saveAndFlush(SaleInvoice.builder()
            .saleId(saleId)
            .number(number)
            .issuedAt(Instant.now())
            .issuedBy(issuedBy)
            .registerId(issuingRegister)
            .tillCode(till)
            .buyerPartnerId(buyer.partnerId())
            .buyerName(trimmedOrNull(buyer.name()))
            .buyerReceiver(trimmedOrNull(buyer.receiver()))
            .buyerIdType(buyer.idType())
            .buyerIdNumber(trimmedOrNull(buyer.idNumber()))
            .buyerVatNumber(trimmedOrNull(buyer.vatNumber()))
            .buyerAddress(buyerAddress)
            .sellerName(seller.name().trim())
            .sellerEik(blankToNull(seller.eik()))
            .sellerVatNumber(blankToNull(seller.vatNumber()))
            .sellerAddress(addressOf(seller))
            .sellerManager(blankToNull(seller.managerName()))
            .zeroRateBasis(zeroRateBasis)
            .build());

        // The details text drops the "№ … " part when the sale has no receipt number. A missing
        // fiscal number reads "без фискален №" instead of the parenthesised number.
        auditEventRepository.save(AuditEvent.builder()
            .type(AuditEventType.INVOICE_ISSUED)
            .performedBy(issuedBy)
            .registerId(issuingRegister)
            .shiftId(sale.getShiftId())
            .saleId(saleId)
            .amount(sale.getTotalAmount())
            .details("Фактура № " + invoice.getNumber() + " за " + invoice.getBuyerName()
                + " към бон " + (sale.receiptNumber() == null ? "" : "№ " + sale.receiptNumber() + " ")
                + (sale.getFiscalReceiptNumber() == null
                    ? "без фискален №"
                    : "(фискален № " + sale.getFiscalReceiptNumber() + ")"))
            .build());

        // Returns the sale as re-read through SaleService rather than the saved invoice.
        return saleService.getById(saleId);
    }

    /**
     * Рендира фактурата от запазената снимка. Без зададен номер се печата
     * най-ранната; при няколко фактури за един бон се вдига WARN.
     */
    @Transactional(readOnly = true)
    public InvoicePdf pdf(UUID saleId, String number) {
        // A missing sale throws NoSuchElementException before any invoice lookup.
        Sale sale = findOrThrow(saleId);
        List<SaleInvoice> invoices = invoiceRepository.findBySaleIdOrderByIssuedAtAscNumberAsc(saleId);
        // Several invoices for one sale are only logged; rendering still proceeds.
        if (invoices.size() > 1) {
            log.warn("Бон {} има {} фактури: {} - издадени от каси, разделени една от друга.",
                saleId, invoices.size(),
                invoices.stream().map(SaleInvoice::getNumber).collect(Collectors.joining(", ")));
        }
        // A null or blank number selects the earliest invoice. Otherwise the trimmed text must
        // equal a stored number exactly, e.g. " X " matches "X".
        SaleInvoice invoice = invoices.stream()
            .filter(i -> number == null || number.isBlank()
                || number.trim().equals(i.getNumber()))
            .findFirst()
            .orElseThrow(() -> new NoSuchElementException(
                number == null || number.isBlank()
                    ? "Бонът няма издадена фактура."
                    : "Бонът няма фактура № " + number.trim() + "."));
        // The stored number is returned, not the caller's text, so the file name matches the
        // invoice.
        return new InvoicePdf(invoice.getNumber(), pdfGenerator.generate(document(sale, invoice)));
    }

    /**
     * Holds the invoice number with the generated PDF bytes.
     */
    public record InvoicePdf(String number, byte[] bytes) {}

    /** Име на файла за PDF-а на фактурата. */
    public static String fileName(String invoiceNumber) {
        // Number "X" gives "Фактура-X.pdf".
        return "Фактура-" + invoiceNumber + ".pdf";
    }

    // --------------------------------------------------------------
    // Документ от снимката
    // --------------------------------------------------------------

    /**
     * Документ от снимката на фактурата; редовете с ДДС разбивката,
     * плащането, данъчната дата и номерата на бона идват от продажбата.
     */
    static InvoiceDocument document(Sale sale, SaleInvoice invoice) {
        // The seller's ID label is always "ЕИК"; the manager goes in the last Party slot.
        InvoiceDocument.Party seller = new InvoiceDocument.Party(
            invoice.getSellerName(), "ЕИК", invoice.getSellerEik(),
            invoice.getSellerVatNumber(), invoice.getSellerAddress(), invoice.getSellerManager());
        // For the buyer the last Party slot carries the receiver, in the place the seller uses for
        // the manager.
        InvoiceDocument.Party buyer = new InvoiceDocument.Party(
            invoice.getBuyerName(), idLabel(invoice.getBuyerIdType()), invoice.getBuyerIdNumber(),
            invoice.getBuyerVatNumber(), invoice.getBuyerAddress(), invoice.getBuyerReceiver());
        // The tax event is the completion instant, falling back to creation time when completedAt
        // is null.
        Instant taxEvent = sale.getCompletedAt() != null ? sale.getCompletedAt() : sale.getCreatedAt();
        // Line items, manual discount and total are read from the sale at render time, not from
        // the snapshot.
        return new InvoiceDocument(
            invoice.getNumber(), invoice.getIssuedAt(), taxEvent, invoice.getIssuedBy(), seller, buyer,
            InvoiceVat.split(sale.getLines(), sale.getManualDiscountApplied(), sale.getTotalAmount()),
            payment(sale), sale.getFiscalReceiptNumber(), sale.receiptNumber(),
            taxEvent, invoice.getZeroRateBasis());
    }

    // --- Номерът е КАСОВ, не на продажбата ----------------------------

    /**
     * Кодът на касата за номерацията на фактурите - взема се от номерата
     * на нейните бонове.
     */
    private int tillOf(UUID registerId) {
        // Only the first returned code is used. A null list, an empty list or a null first element
        // all mean the register has no receipt till yet.
        List<Integer> codes = saleRepository.receiptTillOfRegister(registerId);
        if (codes == null || codes.isEmpty() || codes.get(0) == null) {
            throw new InvoiceException.Incomplete(
                "Касата още няма свой номер на бон - номерът на фактурата се взема от него. "
                    + "Приключи един бон на тази каса и опитай отново.");
        }
        return codes.get(0);
    }

    // --- Данни на продавача -------------------------------------------

    private PartnerServiceClient.CompanyView requireSeller() {
        // A null company or a blank name is reported as SellerUnknown. Missing EIK or address are
        // gathered and reported together as Incomplete.
        PartnerServiceClient.CompanyView company = companyHeader.company();
        if (company == null || company.name() == null || company.name().isBlank()) {
            throw new InvoiceException.SellerUnknown(
                "Данните на фирмата (доставчика във фактурата) не са достъпни - попълни „Фирма“ "
                    + "в Настройки или опитай отново след малко.");
        }
        List<String> missing = new ArrayList<>();
        if (blankToNull(company.eik()) == null) missing.add("ЕИК");
        // Address presence uses addressOf, so a city alone is enough.
        if (addressOf(company) == null) missing.add("адрес");
        if (!missing.isEmpty()) {
            // With both missing the message names "ЕИК и адрес"; with one, only that one.
            throw new InvoiceException.Incomplete(
                "Във „Фирма“ (Настройки) липсва " + String.join(" и ", missing)
                    + " на фирмата - без тях фактура не се издава.");
        }
        return company;
    }

    /** Населеното място и адресът, разделени със запетая; празно ⇒ null. */
    private static String addressOf(PartnerServiceClient.CompanyView company) {
        // City " A " and address "B" give "A, B". City "A" with a blank address gives "A". Both
        // blank give an empty join, which becomes null.
        String address = Stream.of(company.city(), company.address())
            .filter(s -> s != null && !s.isBlank())
            .map(String::trim)
            .collect(Collectors.joining(", "));
        return address.isEmpty() ? null : address;
    }

    private Sale findOrThrow(UUID id) {
        return saleRepository.findById(id)
            .orElseThrow(() -> new NoSuchElementException("Продажбата не е намерена: " + id));
    }

    /**
     * The default branch covers every other status; issue calls this only for statuses other than
     * COMPLETED.
     */
    private static String notInvoiceableMessage(SaleStatus status) {
        return switch (status) {
            case PENDING, PARKED -> "Бонът още не е приключен - фактура се издава само за приключен бон.";
            case RETURNED -> "Бонът е сторниран - по него не се издава фактура.";
            case VOIDED -> "Бонът е анулиран - по него не се издава фактура.";
            case CANCELLED -> "Сметката е отказана - по нея няма бон и не се издава фактура.";
            default -> "Фактура се издава само за приключен бон.";
        };
    }

    private static String idLabel(BuyerIdType type) {
        // A null ID type gets the same "ЕИК" label as BULSTAT.
        if (type == null) return "ЕИК";
        return switch (type) {
            case BULSTAT -> "ЕИК";
            case EGN -> "ЕГН";
            case FOREIGNER -> "ЛНЧ";
            case NRA_OFFICIAL -> "Служебен №";
        };
    }

    /**
     * Начин на плащане за документа; при няколко плащания - всяко със
     * своята сума.
     */
    private static String payment(Sale sale) {
        // With no payment rows, the sale's single payment method label is used, or an empty string
        // when that is null too.
        List<SalePayment> payments = sale.getPayments();
        if (payments == null || payments.isEmpty()) {
            return sale.getPaymentMethod() == null ? "" : sale.getPaymentMethod().label();
        }
        // A single payment shows only its method label, without an amount.
        if (payments.size() == 1) {
            return payments.get(0).getMethod().label();
        }
        // Several payments give "label amount" pairs joined by "; ". A payment with a null amount
        // keeps its label followed by a trailing space.
        return payments.stream()
            .map(p -> p.getMethod().label() + " " + (p.getAmount() == null ? "" : moneyLabel(p.getAmount())))
            .collect(Collectors.joining("; "));
    }

    private static String moneyLabel(java.math.BigDecimal amount) {
        // 12.345 rounds HALF_UP to "12,35 €"; 12.5 becomes "12,50 €", and the decimal point is
        // always replaced by a comma.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " €";
    }

    /** Празно/бяло ⇒ null. */
    private static String trimmedOrNull(String value) {
        // Null stays null and "  " becomes null; "  a " gives "a".
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private static String blankToNull(String value) {
        // Gives the same result as trimmedOrNull, returning null for null or whitespace and
        // trimmed text otherwise.
        return value == null || value.isBlank() ? null : value.trim();
    }
}
