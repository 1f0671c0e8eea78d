package bg.market.sales.service;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.client.PartnerServiceClient;
import bg.market.sales.client.ProductServiceClient;
import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.DiscountSource;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Register;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleInvoice;
import bg.market.sales.domain.SaleLine;
import bg.market.sales.domain.SalePayment;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.AddSaleLineRequest;
import bg.market.sales.dto.ApplyDiscountRequest;
import bg.market.sales.dto.BasketResponse;
import bg.market.sales.dto.CancelPaymentRequest;
import bg.market.sales.dto.CancelSaleRequest;
import bg.market.sales.dto.CompleteSaleRequest;
import bg.market.sales.dto.ParkSaleRequest;
import bg.market.sales.dto.ReturnSaleRequest;
import bg.market.sales.dto.SaleLineResponse;
import bg.market.sales.dto.SaleResponse;
import bg.market.sales.dto.SetSaleBuyerRequest;
import bg.market.sales.dto.StartSaleRequest;
import bg.market.sales.dto.UpdateSaleLineQuantityRequest;
import bg.market.sales.dto.VoidSaleRequest;
import bg.market.sales.repository.AuditEventRepository;
import bg.market.sales.repository.RegisterRepository;
import bg.market.sales.repository.SaleInvoiceRepository;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftRepository;
import bg.market.sales.security.AuthenticatedUser;
import bg.market.sales.security.UserRole;

import feign.FeignException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The sale (bill/receipt) engine of the cash register: lines, discounts, completion with
 * payments and stock deduction, park/resume, no-receipt reopen, returns, voids, buyer
 * details and receipt queries.
 */
@Service
public class SaleService {

    private final SaleRepository saleRepository;
    private final ProductServiceClient productServiceClient;
    private final InventoryServiceClient inventoryServiceClient;
    private final ShiftRepository shiftRepository;
    private final PartnerServiceClient partnerServiceClient;
    private final AuditEventRepository auditEventRepository;
    private final RegisterRepository registerRepository;
    /** A cashier's own manual-discount ceiling in percent; above it an admin must approve. */
    private final BigDecimal cashierMaxDiscountPercent;
    /** Cancelling a bill over this amount needs a manager's approval. */
    private final BigDecimal cancelApprovalThreshold;
    /** A return over this amount needs a manager's approval. */
    private final BigDecimal returnApprovalThreshold;
    private final ArticleCache articleCache;

    private static final Logger log = LoggerFactory.getLogger(SaleService.class);

    /** The marker a no-receipt reopen puts in front of the parked label. */
    static final String NO_RECEIPT_LABEL = "Без фискален бон";

    public SaleService(
            SaleRepository saleRepository,
            ProductServiceClient productServiceClient,
            InventoryServiceClient inventoryServiceClient,
            ShiftRepository shiftRepository,
            PartnerServiceClient partnerServiceClient,
            AuditEventRepository auditEventRepository,
            RegisterRepository registerRepository) {
        // Defaults: a cashier may discount up to 10 %; cancels over 30 and returns over 20 need an
        // ADMIN.
        this(saleRepository, productServiceClient, inventoryServiceClient, shiftRepository, partnerServiceClient,
                auditEventRepository, registerRepository,
                new BigDecimal("10"), new BigDecimal("30"), new BigDecimal("20"));
    }

    /** Constructor with explicit approval thresholds and no article cache. */
    public SaleService(
            SaleRepository saleRepository,
            ProductServiceClient productServiceClient,
            InventoryServiceClient inventoryServiceClient,
            ShiftRepository shiftRepository,
            PartnerServiceClient partnerServiceClient,
            AuditEventRepository auditEventRepository,
            RegisterRepository registerRepository,
            BigDecimal cashierMaxDiscountPercent,
            BigDecimal cancelApprovalThreshold,
            BigDecimal returnApprovalThreshold) {
        this(saleRepository, productServiceClient, inventoryServiceClient, shiftRepository, partnerServiceClient,
                auditEventRepository, registerRepository,
                cashierMaxDiscountPercent, cancelApprovalThreshold, returnApprovalThreshold, null);
    }

    @Autowired
    public SaleService(
            SaleRepository saleRepository,
            ProductServiceClient productServiceClient,
            InventoryServiceClient inventoryServiceClient,
            ShiftRepository shiftRepository,
            PartnerServiceClient partnerServiceClient,
            AuditEventRepository auditEventRepository,
            RegisterRepository registerRepository,
            @Value("${sales.discount.cashier-max-percent:10}") BigDecimal cashierMaxDiscountPercent,
            @Value("${sales.approval.cancel-threshold:30}") BigDecimal cancelApprovalThreshold,
            @Value("${sales.approval.return-threshold:20}") BigDecimal returnApprovalThreshold,
            ArticleCache articleCache) {
        // Without a cache every lookup goes straight to product-service.
        this.articleCache = articleCache != null ? articleCache : ArticleCache.passThrough(productServiceClient);
        this.saleRepository = saleRepository;
        this.productServiceClient = productServiceClient;
        this.inventoryServiceClient = inventoryServiceClient;
        this.shiftRepository = shiftRepository;
        this.partnerServiceClient = partnerServiceClient;
        this.auditEventRepository = auditEventRepository;
        this.registerRepository = registerRepository;
        // A null setting falls back to the same defaults the property placeholders use: 10 %, 30 €
        // and 20 €.
        this.cashierMaxDiscountPercent = cashierMaxDiscountPercent != null ? cashierMaxDiscountPercent : new BigDecimal("10");
        this.cancelApprovalThreshold = cancelApprovalThreshold != null ? cancelApprovalThreshold : new BigDecimal("30");
        this.returnApprovalThreshold = returnApprovalThreshold != null ? returnApprovalThreshold : new BigDecimal("20");
    }

    /** Location of {@code sale}'s stock - read through its shift's register ({@link SaleLocations}). */
    private UUID locationOf(Sale sale) {
        // Without a register repository or a shift there is no location, and the stock calls are
        // sent with a null location.
        if (sale.getShiftId() == null || registerRepository == null) {
            return null;
        }
        Shift shift = shiftRepository.findById(sale.getShiftId()).orElse(null);
        return SaleLocations.effective(sale, shift, registerOf(shift));
    }

    /** The location a return brings the stock back to (see {@link SaleLocations#effective(Shift, Register)}). */
    private UUID returnedTo(Shift returnShift) {
        return returnShift == null || registerRepository == null ? null
                : SaleLocations.effective(returnShift, registerOf(returnShift));
    }

    private Register registerOf(Shift shift) {
        return shift == null || shift.getRegisterId() == null ? null
                : registerRepository.findById(shift.getRegisterId()).orElse(null);
    }

    /**
     * Give this sale its receipt number: the next free sequence number in its till. A register
     * keeps the till of its first numbered sale; a register without one, or a sale without a
     * shift, takes the next unused till.
     */
    private void numberReceipt(Sale sale) {
        // A sale that already has a number keeps it. Without this check a repeated completion path
        // would take a second sequence number.
        if (sale.getReceiptSeq() != null) {
            return; // already numbered - a retry never renumbers
        }
        // One numbering transaction at a time, so two completions never take the same number.
        saleRepository.lockReceiptNumbering();
        java.util.UUID registerId = sale.getShiftId() == null ? null
                : shiftRepository.findById(sale.getShiftId()).map(Shift::getRegisterId).orElse(null);
        // The register's till is the till of the first numbered sale it has. A register with no
        // numbered sale yet, or a sale without a shift, gets a new till.
        java.util.List<Integer> earlier = registerId == null ? null : saleRepository.receiptTillOfRegister(registerId);
        // The register's own till, or - for a register's first sale - the first free one.
        Integer till =
                earlier != null && !earlier.isEmpty() ? earlier.get(0) : null;
        if (till == null) {
            Integer highest = saleRepository.maxReceiptTill();
            // The first till ever is 1. After that a new register takes one above the highest till
            // in use, e.g. 4 when tills 1..3 exist.
            till = highest == null ? 1 : highest + 1;
        }
        Long last = saleRepository.maxReceiptSeq(till);
        sale.setReceiptTill(till);
        // Sequence numbers count up separately in each till, starting at 1 in a fresh till.
        sale.setReceiptSeq(last == null ? 1L : last + 1);
    }

    /** Closed bills of the given shifts between {@code from} and {@code to}, at most {@code limit} (1..500). */
    @Transactional(readOnly = true)
    public List<SaleResponse> closedBetweenInShifts(Instant from, Instant to,
                                                    Collection<UUID> shiftIds, int limit) {
        if (shiftIds.isEmpty()) {
            return List.of();
        }
        // limit is clamped to 1..500: 0 becomes 1 and 1000 becomes 500.
        var pageable = PageRequest.of(0, Math.max(1, Math.min(500, limit)));
        return saleRepository.findClosedBetweenInShifts(from, to, shiftIds, pageable)
                .stream().map(this::toResponse).toList();
    }

    /**
     * Find bills for the "copy receipt" screen. A blank query lists the day's closed bills;
     * otherwise accepts the internal {@code till-seq} receipt number - with or without the till
     * ({@code 2-000418}, {@code 2/418} or a bare {@code 418}) - or the fiscal receipt number.
     *
     * @param day the shop-local day when {@code query} is blank; defaults to today
     */
    @Transactional(readOnly = true)
    public List<SaleResponse> searchReceipts(String query, LocalDate day, int limit) {
        // limit is clamped to 1..500 here as well.
        var pageable = PageRequest.of(0, Math.max(1, Math.min(500, limit)));
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) {
            // The day is cut in the shop's zone, not the server's. atStartOfDay handles
            // daylight-saving days of 23 or 25 hours.
            ZoneId shopZone = ZoneId.of("Europe/Sofia");
            LocalDate d = day != null ? day : LocalDate.now(shopZone);
            Instant from = d.atStartOfDay(shopZone).toInstant();
            Instant to = d.plusDays(1).atStartOfDay(shopZone).toInstant();
            return saleRepository.findClosedBetween(from, to, pageable)
                    .stream().map(this::toResponse).toList();
        }

        // A sale matched both as a sequence number and as a fiscal number is listed once.
        // Insertion order is kept until the sort below.
        var found = new LinkedHashMap<java.util.UUID, Sale>();
        // "2-000418" and "2 / 418" both give till 2 and sequence 418. Six till digits always fit
        // an int and twelve sequence digits always fit a long.
        var whole = Pattern.compile("(\\d{1,6})\\s*[-/]\\s*(\\d{1,12})").matcher(q);
        if (whole.matches()) {
            int till = Integer.parseInt(whole.group(1));
            long seq = Long.parseLong(whole.group(2));
            saleRepository.findByReceiptNumber(till, seq, pageable).forEach(s -> found.putIfAbsent(s.getId(), s));
        } else if (q.matches("\\d{1,18}")) {
            // Leading zeros are stripped but the last digit is always kept: "000418" becomes "418"
            // and "000" becomes "0".
            String digits = q.replaceFirst("^0+(?=.)", "");
            // A bare number is up to 18 digits. After zero stripping, one with 13 or more digits
            // is never parsed as a sequence, so Long.parseLong cannot overflow here.
            if (digits.length() <= 12) { // longer numbers are only tried as fiscal numbers
                long seq = Long.parseLong(digits);
                saleRepository.findByReceiptSeq(seq, pageable).forEach(s -> found.putIfAbsent(s.getId(), s));
            }
            // A bare number may also be a fiscal receipt number.
            String fiscalCandidate = q.replaceFirst("^0+", "");
            saleRepository.findByFiscalNumber(fiscalCandidate, pageable).forEach(s -> found.putIfAbsent(s.getId(), s));
        } else {
            throw new IllegalArgumentException(
                    "Въведи номер на бон - вътрешен (например 2-000418 или 418) или фискален.");
        }
        // reversed() also reverses nullsLast, so sales without a creation time come before all
        // others.
        return found.values().stream()
                .sorted(java.util.Comparator.comparing(Sale::getCreatedAt,
                        java.util.Comparator.nullsLast(java.util.Comparator.naturalOrder())).reversed())
                .limit(pageable.getPageSize())
                .map(this::toResponse)
                .toList();
    }

    /** Approval trail: names who asked and the approving manager when they differ. */
    private static String approvalNote(AuthenticatedUser user, String requestedBy) {
        boolean approvedByAdmin = user.role() == UserRole.ADMIN;
        String asked = requestedBy == null || requestedBy.isBlank() ? null : requestedBy.trim();
        // The note is empty unless an ADMIN acted on a named request from someone else.
        if (!approvedByAdmin || asked == null || asked.equals(user.fullName())) {
            return "";
        }
        return "; поискано от " + asked + "; одобрено от " + user.fullName();
    }

    /**
     * The name the act is recorded under (cancelled-by, returned-by). Under a manager's approval
     * it is the cashier who asked; an unnamed request keeps the user's own name.
     */
    private static String actor(AuthenticatedUser user, String requestedBy) {
        boolean approvedByAdmin = user.role() == UserRole.ADMIN;
        String asked = requestedBy == null || requestedBy.isBlank() ? null : requestedBy.trim();
        // Only under an ADMIN does the asker's name replace the user's own.
        return approvedByAdmin && asked != null ? asked : user.fullName();
    }

    /** A cashier-level identity for the name-only overloads. */
    private static AuthenticatedUser cashierNamed(String fullName) {
        // The name-only overloads act as a cashier, so the approval thresholds always apply to
        // them.
        return new AuthenticatedUser(null, null, fullName, UserRole.CASHIER);
    }

    /**
     * Record one bill fact in the audit journal. The owning register is resolved from the
     * sale's shift (a missing shift leaves it null). {@code details} is one human-readable line
     * that ends in {@link #describeBill} - the bill's state when the fact happened.
     */
    private void audit(AuditEventType type, Sale sale, String performedBy, SaleLine line,
                       BigDecimal amount, String details) {
        // The register is looked up from the shift for every audit row; a sale without a shift is
        // recorded with no register.
        java.util.UUID registerId = sale.getShiftId() == null ? null
                : shiftRepository.findById(sale.getShiftId()).map(Shift::getRegisterId).orElse(null);
        auditEventRepository.save(AuditEvent.builder()
                .type(type)
                .performedBy(performedBy)
                .registerId(registerId)
                .shiftId(sale.getShiftId())
                .saleId(sale.getId())
                .articleId(line == null ? null : line.getArticleId())
                .articleName(line == null ? null : line.getArticleName())
                .quantity(line == null ? null : line.getQuantity())
                .amount(amount)
                .details(details)
                .build());
    }

    /** The bill's current state, human: {@code "сметка от 14:32 - 5 реда, 23,50 €"}. */
    private static String describeBill(Sale sale) {
        // Removed lines are left out of both the count and the total.
        long lines = sale.getLines().stream().filter(l -> !l.isRemoved()).count();
        BigDecimal total = sale.getLines().stream()
                .filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The time is printed in the JVM's default zone, while searchReceipts cuts days in
        // Europe/Sofia.
        String opened = sale.getCreatedAt() == null ? "" : " от "
                + java.time.format.DateTimeFormatter.ofPattern("HH:mm")
                .withZone(java.time.ZoneId.systemDefault()).format(sale.getCreatedAt());
        return "сметка" + opened + " - " + lines + " реда, " + money(total) + " €";
    }

    /** A money amount, human: comma decimal, half-up, "23,50". */
    private static String money(BigDecimal amount) {
        BigDecimal v = amount == null ? BigDecimal.ZERO : amount;
        // 23.5 is shown as "23,50" and 2.345 as "2,35". A null amount is shown as "0,00".
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
    }

    /** A quantity, human: "1,5" not "1.5", "2" not "2.000". */
    private static String qty(BigDecimal q) {
        // 2.000 is shown as "2" and 1.50 as "1,5". toPlainString keeps 100 as "100" even though
        // stripTrailingZeros gives it the scale -2.
        return q == null ? "" : q.stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /**
     * Open a new PENDING sale on the register's open shift.
     *
     * @throws IllegalStateException if the register has no open shift, or a sale is already
     *                               PENDING in that shift
     */
    @Transactional
    public SaleResponse startSale(StartSaleRequest request, String cashierName) {
        return startSale(request, cashierName, null);
    }

    @Transactional
    public SaleResponse startSale(StartSaleRequest request, String cashierName,
                                  String operatorCode) {
        Shift openShift = shiftRepository
                .findByRegisterIdAndStatus(request.registerId(), ShiftStatus.OPEN)
                .orElseThrow(() -> new IllegalStateException(
                        "Няма отворена смяна - отвори смяна преди да продаваш."));
        // Serialises the open-bill check and the insert for this shift.
        shiftRepository.lockForNewBill(openShift.getId());
        // Only one PENDING sale per shift.
        if (saleRepository.existsByShiftIdAndStatus(openShift.getId(), SaleStatus.PENDING)) {
            throw new IllegalStateException(
                    "Има недовършена сметка на тази каса - приключи я или анулирай я, "
                            + "преди да започнеш нова продажба.");
        }
        Sale sale = Sale.builder()
                .status(SaleStatus.PENDING)
                .cashierName(cashierName)
                .operatorCode(SaleUnp.operator(operatorCode))
                .shiftId(openShift.getId())
                // The sale sells where it stands: the register's place at this moment.
                .locationId(SaleLocations.atThisMoment(registerRepository, request.registerId()))
                .build();
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Add one scanned line to an open sale: resolve the article (and an optional markdown
     * sticker), compute the line total and add it while the sale is PENDING. A repeated
     * {@code clientLineId} answers with the sale as it is.
     *
     * @throws NoSuchElementException if the sale or article does not exist
     * @throws IllegalStateException  if the sale is not PENDING, the article is inactive, or
     *                                the markdown does not fit the sale's location or lot
     */
    @Transactional
    public SaleResponse addLine(UUID saleId, AddSaleLineRequest request, String performedBy) {
        // The lookups run before the sale lock. For a named line a failed lookup is kept until
        // the sale shows whether that line is already on it.
        ProductServiceClient.ProductView article = null;
        // A lookup failure is not thrown yet when the line has a clientLineId. A retry of a line
        // that is already on the sale then succeeds even while product-service is down.
        MarkdownLines.Resolved markdown = null;
        RuntimeException lookupFailure = null;
        try {
            article = fetchArticle(request.articleId());
            markdown = markdownOf(request, saleId);
        } catch (RuntimeException e) {
            if (request.clientLineId() == null) {
                throw e;
            }
            lookupFailure = e;
        }
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        // A retry of a line already on the sale answers with the sale.
        if (request.clientLineId() != null
                && sale.getLines().stream().anyMatch(
                        l -> request.clientLineId().equals(l.getClientLineId()))) {
            return toResponse(sale);
        }
        requirePending(sale);
        // The failure is rethrown only once it is known the line is not on the sale and the sale
        // is still PENDING.
        if (lookupFailure != null) { // the lookup failed and the line is not on the sale
            throw lookupFailure;
        }
        if (markdown != null) {
            MarkdownLines.samePlace(markdown, locationOf(sale));
            // No line is excluded (null), and the new quantity is counted on top of what the bill
            // already takes from the lot.
            MarkdownLines.withinLot(markdown, sale.getLines(), null, request.quantity());
        }

        // The active check comes after the markdown checks, so a markdown misfit on an inactive
        // article reports the markdown refusal.
        if (!article.active()) {
            throw new IllegalStateException("Артикул '" + article.shownName() + "' е деактивиран и не може да се продава.");
        }
        // An expiry markdown replaces the promotion for the marked lot and is never
        // stacked with another discount.
        BigDecimal unitPrice = markdown != null
                ? MarkdownLines.price(markdown, article.salePrice(), article.activePromotionPercent())
                : article.salePrice();
        // Weighed example: 1.235 kg at 2.49 gives 3.07515, stored as 3.08.
        BigDecimal lineTotal = round2(unitPrice.multiply(request.quantity()));
        SaleLine line = SaleLine.builder()
                .sale(sale)
                .createdAt(Instant.now())
                .articleId(article.id())
                .articleName(markdown != null
                        ? MarkdownLines.name(article.shownName(), markdown, unitPrice)
                        : request.articleNameOverride() != null ? request.articleNameOverride() : article.shownName())
                .groupName(article.firstGroupName())
                .vatPercent(article.vatPercent())
                .weighted(article.weighted())
                .quantity(request.quantity())
                .unitPrice(unitPrice)
                .lineTotal(lineTotal)
                // A markdown line never takes the loyalty discount.
                .discountEligible(markdown == null && article.loyaltyDiscountEligible())
                // Decides at completion whether the promotion or the loyalty discount wins.
                .promotionPercentSnapshot(markdown == null ? article.activePromotionPercent() : null)
                .discountAmount(BigDecimal.ZERO)
                .discountSource(DiscountSource.NONE)
                // Remembered so a retry of this submission cannot add the line twice.
                .clientLineId(request.clientLineId())
                // Which markdown and batch the line came from, and the price before the markdown.
                .markdownId(markdown == null ? null : markdown.markdownId())
                .markdownBatchId(markdown == null ? null : markdown.batchId())
                .markdownPreviousPrice(markdown == null ? null
                        : MarkdownLines.reference(markdown,
                                MarkdownLines.shelf(article.salePrice(), article.activePromotionPercent())))
                .build();

        sale.getLines().add(line);
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Change the quantity on a single line of a PENDING sale and update its line total
     * at the line's unit price.
     */
    @Transactional
    public SaleResponse updateLineQuantity(
            UUID saleId, UUID lineId, UpdateSaleLineQuantityRequest request, String performedBy) {
        // The markdown lookup runs before the sale lock; the lot is checked inside it.
        MarkdownLines.Asked asked = markdownLines == null
                ? MarkdownLines.Asked.NOTHING
                : markdownLines.ask(saleId, saleRepository.markdownLineOf(saleId, lineId));
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        requirePending(sale);

        SaleLine line = findActiveLineOrThrow(sale, lineId);
        if (line.getMarkdownId() != null) {
            // Only the lot quantity is rechecked; the location was checked when the line was added.
            MarkdownLines.withinLot(markdownLines().current(asked, line.getMarkdownId(), line.getArticleName(), saleId),
                    sale.getLines(), line.getId(), request.quantity());
        }
        BigDecimal before = line.getQuantity();
        line.setQuantity(request.quantity());
        // Only the quantity changes; the line keeps the unit price it was scanned at.
        line.setLineTotal(round2(line.getUnitPrice().multiply(request.quantity())));
        audit(AuditEventType.LINE_QUANTITY_CHANGED, sale, performedBy, line, line.getLineTotal(),
                line.getArticleName() + ": " + qty(before) + " → " + qty(request.quantity())
                        + " (" + money(line.getUnitPrice()) + " €/бр.), " + describeBill(sale));
        // Editing lines leaves the sale's row as it is, so the activity is marked here.
        sale.setLastActivityAt(Instant.now());
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Re-price the open sale's lines of one article to its current sale price and current
     * promotion percentage. Markdown lines keep their price.
     */
    @Transactional
    public SaleResponse repriceArticle(UUID saleId, UUID articleId) {
        // The article is fetched before the lock, so the remote call does not hold the sale row.
        ProductServiceClient.ProductView article = fetchArticle(articleId);
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        for (SaleLine line : sale.getLines()) {
            // A markdown line has its own price: the shelf price does not apply to it.
            if (!line.isRemoved() && articleId.equals(line.getArticleId())
                    && line.getMarkdownId() == null) {
                line.setUnitPrice(article.salePrice());
                line.setLineTotal(round2(article.salePrice().multiply(line.getQuantity())));
                // The promotion snapshot is refreshed too. It is the one that competes with the
                // loyalty percent at completion.
                line.setPromotionPercentSnapshot(article.activePromotionPercent());
            }
        }
        sale.setLastActivityAt(Instant.now());
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Soft-delete a line from a PENDING sale.
     * The line is marked {@code removed = true} and excluded from totals,
     * but retained in the database for audit purposes.
     */
    @Transactional
    public SaleResponse removeLine(UUID saleId, UUID lineId, String performedBy) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        requirePending(sale);

        SaleLine line = findActiveLineOrThrow(sale, lineId);
        line.setRemoved(true);
        line.setRemovedBy(performedBy);
        line.setRemovedAt(Instant.now());
        audit(AuditEventType.LINE_REMOVED, sale, performedBy, line, line.getLineTotal(),
                line.getArticleName() + " × " + qty(line.getQuantity()) + " = "
                        + money(line.getLineTotal()) + " €, " + describeBill(sale));
        sale.setLastActivityAt(Instant.now());
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Complete a PENDING sale: apply per line the better of promotion and loyalty discount,
     * then the manual discount, record the payments, deduct the stock, give the sale its
     * receipt number and audit lines sold below cost.
     *
     * @throws NoSuchElementException if the sale or loyalty card does not exist
     * @throws SaleAlreadyCompletedException if the sale is no longer PENDING
     * @throws IllegalStateException  if the sale has no active line items
     */
    @Transactional
    public SaleResponse completeSale(
            UUID saleId, CompleteSaleRequest request, String performedBy) {
        // The markdown lookup runs before the sale lock.
        MarkdownLines.Asked markdowns = markdownsAhead(saleId);
        // A concurrent second completion blocks here and then finds the sale no longer PENDING.
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        // This check runs after the lock and throws its own exception type, so a second concurrent
        // completion can be told apart from other refusals.
        if (sale.getStatus() != SaleStatus.PENDING) {
            throw new SaleAlreadyCompletedException(sale.getStatus());
        }
        List<SaleLine> activeLines = sale.getLines().stream()
                .filter(l -> !l.isRemoved())
                .collect(Collectors.toList());

        if (activeLines.isEmpty()) {
            throw new IllegalStateException(
                    "Сметката няма нито един ред - добави поне 1 артикул преди да приключиш.");
        }
        // Markdown validity is judged inside the lock, using the lookups made before it.
        checkMarkdownLines(sale, activeLines, markdowns);

        PartnerServiceClient.LoyaltyCardView card = null;
        // A blank card number counts as no card at all.
        if (request.loyaltyCardNumber() != null && !request.loyaltyCardNumber().isBlank()) {
            card = fetchLoyaltyCard(request.loyaltyCardNumber());
        }

        BigDecimal grossTotal = BigDecimal.ZERO;
        BigDecimal totalDiscount = BigDecimal.ZERO;

        // The two discount sources compete per line on the greater percentage - the
        // promotion wins ties. The whole line total carries the winner's percentage, line
        // discounts are rounded, and the bill discount is the sum of the rounded line discounts.
        for (SaleLine line : activeLines) {
            grossTotal = grossTotal.add(line.getLineTotal());
            BigDecimal promo = line.getPromotionPercentSnapshot();
            BigDecimal loyalty = card != null && line.isDiscountEligible() ? card.discountPercent() : null;
            BigDecimal appliedPercent = null;
            DiscountSource source = DiscountSource.NONE;
            // The promotion wins ties because of the >= comparison. With promotion 10 and loyalty
            // 10 the source is PROMOTION; with promotion 5 and loyalty 8 it is LOYALTY. A line
            // without a promotion snapshot can only take the loyalty discount, and only when it is
            // eligible and a card was given.
            if (promo != null && (loyalty == null || promo.compareTo(loyalty) >= 0)) {
                appliedPercent = promo;
                source = DiscountSource.PROMOTION;
            } else if (loyalty != null) {
                appliedPercent = loyalty;
                source = DiscountSource.LOYALTY;
            }
            // Dividing by 100 always terminates, so the plain divide cannot throw. A line of 12.35
            // at 15 % gives 1.8525, which is rounded to 1.85. The bill discount is the sum of
            // these already-rounded line amounts.
            BigDecimal lineDiscount = appliedPercent != null
                    ? round2(line.getLineTotal().multiply(appliedPercent)
                    .divide(BigDecimal.valueOf(100)))
                    : BigDecimal.ZERO;
            totalDiscount = totalDiscount.add(lineDiscount);
            line.setDiscountAmount(lineDiscount);
            line.setDiscountSource(source);
        }

        if (card != null) {
            sale.setLoyaltyCardId(card.id());
            sale.setDiscountPercent(card.discountPercent());
        }

        // The manual discount is worked out on what is left after the line discounts. On a gross
        // of 50.00 with 5.00 of line discounts, 10 % manual gives 4.50, not 5.00.
        BigDecimal manual = manualDiscountOn(sale, grossTotal.subtract(totalDiscount));
        // Freeze the manual discount as applied - the response reads it from here.
        sale.setManualDiscountApplied(sale.getManualDiscountPercent() == null
                && sale.getManualDiscountAmount() == null ? null : manual);
        totalDiscount = totalDiscount.add(manual);
        sale.setDiscountAmount(totalDiscount);

        BigDecimal total = grossTotal.subtract(totalDiscount);
        sale.setTotalAmount(total);

        // A sale can be paid in several instruments: the request carries a breakdown, or
        // just the method, read as "the total in that one instrument".
        sale.getPayments().clear();
        for (CompleteSaleRequest.PaymentPart part : resolvePayments(request, total)) {
            sale.getPayments().add(SalePayment.builder()
                    .sale(sale)
                    .method(part.method())
                    .amount(round2(part.amount()))
                    .build());
        }
        // headline = the single instrument, or MIXED for a split.
        sale.setPaymentMethod(headlineMethod(sale.getPayments()));
        sale.setStatus(SaleStatus.COMPLETED);
        sale.setCompletedAt(Instant.now());

        // The sale is saved before the stock call. The deduction request carries the line ids, and
        // the per-line costs are matched back by those ids.
        Sale saved = saleRepository.save(sale);
        UUID soldFrom = locationOf(saved);
        deductStockOf(saved, activeLines, soldFrom);
        // Numbering comes after the deduction. A deduction that throws, such as a superseded
        // answer, leaves the sale without a receipt number.
        numberReceipt(saved);

        BigDecimal netOfLineDiscounts = activeLines.stream()
                .map(l -> l.getLineTotal().subtract(l.getDiscountAmount()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Audit every line sold below its cost, after its share of the manual discount.
        for (SaleLine line : activeLines) {
            // Lines with no kept cost, or a cost of zero, are never judged. That covers
            // backordered lines and lines the inventory answer did not match.
            if (line.getCostAmount() != null && line.getCostAmount().signum() > 0) {
                BigDecimal lineNet = line.getLineTotal().subtract(line.getDiscountAmount());
                // Each line's share of the manual discount is in proportion to its net. With
                // manual 4.50, line net 30.00 and bill net 45.00, the share is 4.50 × 30 / 45 =
                // 3.00. The division is given a scale so a non-terminating quotient cannot throw.
                // Shares are rounded one by one, so across lines they may differ from the manual
                // amount by a cent; they feed only this audit.
                BigDecimal share = manual.signum() != 0 && netOfLineDiscounts.signum() != 0
                        ? round2(manual.multiply(lineNet).divide(netOfLineDiscounts, 4, RoundingMode.HALF_UP))
                        : BigDecimal.ZERO;
                BigDecimal revenue = lineNet.subtract(share);
                if (revenue.compareTo(line.getCostAmount()) < 0) {
                    audit(AuditEventType.SOLD_BELOW_COST, saved, performedBy, line,
                            line.getCostAmount().subtract(revenue),
                            line.getArticleName() + " × " + qty(line.getQuantity())
                                    + ": продадено за " + money(revenue)
                                    + " €, себестойност " + money(line.getCostAmount())
                                    + " € - загуба " + money(line.getCostAmount().subtract(revenue))
                                    + " €; " + describeBill(saved));
                }
            }
        }
        return toResponse(saved);
    }

    /**
     * Deduct the completed sale's stock in inventory-service and keep each line's cost.
     * One stock revision covers the whole deduction.
     */
    private void deductStockOf(Sale saved, List<SaleLine> activeLines, UUID soldFrom) {
        long revision = saleRepository.nextStockRevision();
        InventoryServiceClient.SaleDeductionView answer;
        try {
            answer = inventoryServiceClient.deductSale(
                    new InventoryServiceClient.SaleDeductionRequest(saved.getId(),
                            soldFrom,
                            activeLines.stream()
                                    .map(l -> new InventoryServiceClient.SaleDeductionLine(
                                            l.getId(), l.getArticleId(), l.getQuantity(), l.getMarkdownBatchId()))
                                    .toList(), revision));
        } catch (FeignException.NotFound | FeignException.Forbidden | FeignException.MethodNotAllowed e) {
            // Fallback for an inventory-service that refuses the whole-sale call: deduct
            // article by article.
            for (SaleLine line : activeLines) {
                InventoryServiceClient.DeductionView deduction = inventoryServiceClient.deductStock(
                        new InventoryServiceClient.StockDeductionRequest(line.getArticleId(), line.getQuantity(),
                                saved.getId().toString(), soldFrom, line.getMarkdownBatchId()));
                // A null answer keeps no cost for the line.
                keepCost(line, deduction == null ? null : deduction.costOfBatches(),
                        deduction == null ? null : deduction.backordered());
            }
            return;
        }
        // inventory-service already settled a newer call for this sale: move the revisions
        // past it and let the cashier complete again.
        if (answer != null && answer.superseded()) {
            // The exception rolls back the completion, so the sale stays PENDING. Only the
            // revision counter is moved, so that the cashier's next attempt is numbered above what
            // inventory-service holds.
            advanceStockRevisionPast(answer, saved.getId());
            throw new IllegalStateException(
                    "Складът вече е получил по-нова заявка за тази сметка - натисни „Приключи“ отново.");
        }
        // Keep each line's cost, matched by line id, for the below-cost audit.
        if (answer != null && answer.lines() != null) {
            // Answers with no line id, and null answers, are skipped. A line the answer does not
            // match keeps no cost.
            Map<UUID, InventoryServiceClient.LineCostView> byLine = new HashMap<>();
            for (InventoryServiceClient.LineCostView cost : answer.lines()) {
                if (cost != null && cost.lineId() != null) {
                    byLine.put(cost.lineId(), cost);
                }
            }
            for (SaleLine line : activeLines) {
                InventoryServiceClient.LineCostView cost = line.getId() == null ? null : byLine.get(line.getId());
                if (cost != null) {
                    keepCost(line, cost.costOfBatches(), cost.backordered());
                }
            }
        }
    }

    /**
     * Keep a line's cost only when nothing of it is backordered, so the "sold below cost"
     * audit compares real cost.
     */
    private void keepCost(SaleLine line, BigDecimal costOfBatches, BigDecimal backordered) {
        // A line with any backordered quantity, for example 0.5, keeps no cost. It is then skipped
        // by the below-cost audit in completeSale.
        if (costOfBatches != null && (backordered == null || backordered.signum() == 0)) {
            line.setCostAmount(round2(costOfBatches));
        }
    }

    /**
     * The payment parts of a completion: without a breakdown, the whole total in the one
     * named method; otherwise the parts merged per method, which must add up to the total.
     */
    private static List<CompleteSaleRequest.PaymentPart> resolvePayments(
            CompleteSaleRequest request, BigDecimal total) {
        List<CompleteSaleRequest.PaymentPart> parts = request.payments() == null
                ? List.of() : request.payments();
        if (parts.isEmpty()) {
            // Without a breakdown, MIXED is refused because a single method cannot carry a split.
            if (request.paymentMethod() == PaymentMethod.MIXED) {
                throw new IllegalArgumentException(
                        "Смесеното плащане трябва да каже колко е платено по всеки начин.");
            }
            return List.of(new CompleteSaleRequest.PaymentPart(request.paymentMethod(), total));
        }
        // Same-method parts are merged into one.
        java.util.Map<PaymentMethod, BigDecimal> merged = new java.util.LinkedHashMap<>();
        for (CompleteSaleRequest.PaymentPart part : parts) {
            if (part.method() == PaymentMethod.MIXED) {
                throw new IllegalArgumentException(
                        "Частите на смесеното плащане са в брой, с карта или с ваучер.");
            }
            if (part.amount() == null || part.amount().signum() <= 0) {
                throw new IllegalArgumentException(
                        "Всяка част от плащането трябва да е положителна сума.");
            }
            // Two cash parts of 10 and 5 become one cash payment of 15.
            merged.merge(part.method(), part.amount(), BigDecimal::add);
        }
        BigDecimal sum = merged.values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        // Both sides are compared at two decimals: parts of 10.004 + 5 sum to 15.00 and match a
        // total of 15.00.
        if (sum.compareTo(total.setScale(2, RoundingMode.HALF_UP)) != 0) {
            throw new IllegalArgumentException("Частите на плащането (" + money(sum)
                    + " €) не правят сметката (" + money(total) + " €).");
        }
        return merged.entrySet().stream()
                .map(e -> new CompleteSaleRequest.PaymentPart(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /** One method when every part carries it; mixes are MIXED. */
    private static PaymentMethod headlineMethod(List<SalePayment> payments) {
        // resolvePayments always yields at least one part, so get(0) is never read from an empty
        // list.
        return payments.stream().map(SalePayment::getMethod).distinct().count() == 1
                ? payments.get(0).getMethod() : PaymentMethod.MIXED;
    }

    /**
     * Put a manual percent or amount discount on a PENDING bill. A cashier may discount up to
     * {@link #cashierMaxDiscountPercent}; above that an ADMIN must do it. Under an admin the
     * discount is recorded against the cashier who asked, with the admin as approver.
     *
     * @throws NoSuchElementException if the sale does not exist
     * @throws IllegalStateException  if the sale is no longer PENDING
     */
    @Transactional
    public SaleResponse applyManualDiscount(
            UUID saleId, ApplyDiscountRequest request, AuthenticatedUser user) {
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        // Exactly one of percent and amount must be set: both, or neither, is refused.
        if ((request.percent() == null) == (request.amount() == null)) {
            throw new IllegalArgumentException(
                    "Отстъпката е или процент, или сума - точно едно от двете.");
        }
        BigDecimal gross = sale.getLines().stream()
                .filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (gross.signum() <= 0) {
            throw new IllegalStateException("Сметката е празна - няма от какво да се дава отстъпка.");
        }
        if (request.amount() != null && request.amount().compareTo(gross) > 0) {
            throw new IllegalArgumentException("Отстъпката (" + money(request.amount())
                    + " €) е повече от сметката (" + money(gross) + " €).");
        }
        // The percentage the approval limit is checked against.
        BigDecimal effectivePercent = request.percent() != null ? request.percent()
                : request.amount().multiply(BigDecimal.valueOf(100))
                        .divide(gross, 2, RoundingMode.HALF_UP);
        boolean approvedByAdmin = user.role() == UserRole.ADMIN;
        if (!approvedByAdmin && effectivePercent.compareTo(cashierMaxDiscountPercent) > 0) {
            throw new IllegalStateException("Отстъпка над " + qty(cashierMaxDiscountPercent)
                    + " % изисква одобрение от управител.");
        }
        // Under a manager's approval the cashier who asked is named, the manager only approves.
        String requestedBy = request.requestedBy() == null || request.requestedBy().isBlank()
                ? user.fullName() : request.requestedBy().trim();
        // An approver is recorded only when an ADMIN acts on someone else's request.
        String approvedBy = approvedByAdmin && !requestedBy.equals(user.fullName())
                ? user.fullName() : null;
        sale.setManualDiscountPercent(request.percent());
        sale.setManualDiscountAmount(request.amount() == null ? null : round2(request.amount()));
        sale.setManualDiscountReason(request.reason().trim());
        sale.setManualDiscountBy(requestedBy);
        sale.setManualDiscountApprovedBy(approvedBy);
        // This figure is on the gross. At completion the discount is recomputed on the net after
        // line discounts: 10 % of a 40.00 gross is 4.00 here, but only 3.60 if 4.00 of promotions
        // come off first.
        BigDecimal provisional = manualDiscountOn(sale, gross);
        String how = request.percent() != null
                ? qty(request.percent()) + " %" : money(request.amount()) + " €";
        audit(AuditEventType.DISCOUNT_APPLIED, sale, user.fullName(), null, provisional,
                how + " (" + money(provisional) + " €); причина: "
                        + sale.getManualDiscountReason() + "; поискана от " + requestedBy
                        + (approvedBy == null ? "" : "; одобрена от " + approvedBy)
                        + "; " + describeBill(sale));
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Drop the manual discount before completion. A no-op on a bill without one.
     *
     * @throws NoSuchElementException if the sale does not exist
     * @throws IllegalStateException  if the sale is no longer PENDING
     */
    @Transactional
    public SaleResponse removeManualDiscount(UUID saleId, String performedBy) {
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        if (sale.getManualDiscountPercent() == null && sale.getManualDiscountAmount() == null) {
            return toResponse(sale);
        }
        // What the discount was worth on the current lines, for the audit.
        BigDecimal gross = sale.getLines().stream().filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal wasWorth = manualDiscountOn(sale, gross);
        String how = sale.getManualDiscountPercent() != null
                ? qty(sale.getManualDiscountPercent()) + " %" : money(sale.getManualDiscountAmount()) + " €";
        sale.setManualDiscountPercent(null);
        sale.setManualDiscountAmount(null);
        sale.setManualDiscountReason(null);
        sale.setManualDiscountBy(null);
        sale.setManualDiscountApprovedBy(null);
        sale.setManualDiscountApplied(null);
        audit(AuditEventType.DISCOUNT_REMOVED, sale, performedBy, null, wasWorth,
                how + " (" + money(wasWorth) + " €); " + describeBill(sale));
        return toResponse(saleRepository.save(sale));
    }

    /**
     * What the manual discount is worth on a post-promotion/loyalty {@code net}: a percent
     * scales it, an amount is capped at it.
     */
    private BigDecimal manualDiscountOn(Sale sale, BigDecimal net) {
        // A zero or negative net gives no manual discount.
        if (net == null || net.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        if (sale.getManualDiscountPercent() != null) {
            // An intermediate scale of 4 is rounded to cents. 12.5 % of 33.33 gives 4.1663, which
            // becomes 4.17.
            return round2(net.multiply(sale.getManualDiscountPercent())
                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP));
        }
        if (sale.getManualDiscountAmount() != null) {
            // An amount larger than the net is cut down to the net: 10.00 off a net of 8.00 gives
            // 8.00, so the total never goes below zero.
            return round2(sale.getManualDiscountAmount().min(net));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Cancel a PENDING sale and ask inventory-service to release any stock taken for it.
     *
     * @throws NoSuchElementException if the sale does not exist
     * @throws IllegalStateException  if the sale is no longer PENDING
     */
    @Transactional
    public SaleResponse cancelSale(UUID saleId, CancelSaleRequest request, String performedBy) {
        return cancelSale(saleId, request, cashierNamed(performedBy));
    }

    /**
     * The approval-gated cancel: a bill over {@link #cancelApprovalThreshold} needs an ADMIN.
     * The cancellation is recorded against the cashier who asked (see {@link #actor}); the
     * audit row carries the user who performed it.
     */
    @Transactional
    public SaleResponse cancelSale(UUID saleId, CancelSaleRequest request, AuthenticatedUser user) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        BigDecimal total = sale.getLines().stream()
                .filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The threshold is compared with the gross of the active lines, before any manual
        // discount. A 35.00 bill with 10.00 off still needs an ADMIN under a threshold of 30.
        if (user.role() != UserRole.ADMIN && total.compareTo(cancelApprovalThreshold) > 0) {
            throw new IllegalStateException(
                    "Отказ на сметка над " + money(cancelApprovalThreshold)
                            + " € изисква одобрение от управител.");
        }
        String reason = request == null || request.reason() == null || request.reason().isBlank()
                ? null : request.reason().trim();
        // requestedBy is passed through untrimmed; actor and approvalNote trim it themselves.
        String requestedBy = request == null ? null : request.requestedBy();
        String performedBy = actor(user, requestedBy);
        sale.setStatus(SaleStatus.CANCELLED);
        sale.setCancelledBy(performedBy);
        sale.setCancelledAt(Instant.now());
        sale.setCancelReason(reason);
        // The audit row carries the acting user, while cancelledBy carries the cashier who asked.
        audit(AuditEventType.SALE_CANCELLED, sale, user.fullName(), null, total,
                describeBill(sale) + (reason == null ? "" : "; причина: " + reason)
                        + approvalNote(user, requestedBy));
        Sale saved = saleRepository.save(sale);
        // A deduction may have gone out for the cancelled bill - put its stock back.
        releaseStockOf(saved, "CANCELLED");
        return toResponse(saved);
    }

    /**
     * Ask inventory-service to put back any stock taken for the sale, under a new stock
     * revision. Skipped without an inventory client; failures are only logged.
     */
    private void releaseStockOf(Sale sale, String reason) {
        if (inventoryServiceClient == null) {
            return;
        }
        long revision = saleRepository.nextStockRevision();
        sendRelease(sale.getId(), locationOf(sale), revision, reason);
    }

    /**
     * Like {@link #releaseStockOf}, but the release is sent only after the surrounding
     * transaction commits; without an active transaction it is sent at once.
     */
    private void releaseStockAfterCommit(Sale sale, String reason) {
        if (inventoryServiceClient == null) {
            return;
        }
        // The revision, sale id and location are read now. The release may run only after commit,
        // outside this call.
        long revision = saleRepository.nextStockRevision();
        java.util.UUID saleId = sale.getId();
        UUID location = locationOf(sale);
        // Without transaction synchronisation there is no commit to wait for, so the release goes
        // out at once.
        if (!org.springframework.transaction.support.TransactionSynchronizationManager
                .isSynchronizationActive()) {
            sendRelease(saleId, location, revision, reason);
            return;
        }
        // A rolled-back transaction must not have the inventory put stock back.
        org.springframework.transaction.support.TransactionSynchronizationManager
                .registerSynchronization(new ReleaseAfterCommit(() -> sendRelease(saleId, location, revision, reason)));
    }

    /** Sends the release once the transaction has committed; see {@link #releaseStockAfterCommit}. */
    record ReleaseAfterCommit(Runnable release)
            implements org.springframework.transaction.support.TransactionSynchronization {
        /**
         * It runs only on commit; a rollback never calls it.
         */
        @Override
        public void afterCommit() {
            release.run();
        }
    }

    private void sendRelease(java.util.UUID saleId, UUID location, long revision, String reason) {
        try {
            InventoryServiceClient.SaleDeductionView answer = inventoryServiceClient.releaseSale(
                    new InventoryServiceClient.SaleReleaseRequest(saleId, location, revision, reason));
            // A newer call for this sale was already settled: nothing was put back.
            if (answer != null && answer.superseded()) {
                log.warn("{} sale {}: inventory-service had settled a newer call for it - nothing was put back",
                        reason, saleId);
                advanceStockRevisionPast(answer, saleId);
            }
        } catch (RuntimeException e) {
            log.warn("{} sale {}: inventory-service did not release its stock ({}) - any stock an interrupted"
                            + " completion took for it stays taken", reason, saleId, e.toString());
        }
    }

    /**
     * Move the stock-revision counter past the revision inventory-service holds for the sale,
     * so the sale's later stock calls are numbered above it. A failure is only logged.
     */
    private void advanceStockRevisionPast(InventoryServiceClient.SaleDeductionView answer,
            java.util.UUID saleId) {
        // A missing or non-positive stored revision leaves the counter unchanged.
        if (answer.storedRevision() == null || answer.storedRevision() <= 0) {
            return;
        }
        try {
            saleRepository.advanceStockRevision(answer.storedRevision());
            log.warn("Sale {}: inventory-service holds revision {} for it - the stock revisions now go on above it",
                    saleId, answer.storedRevision());
        } catch (RuntimeException e) {
            log.warn("Sale {}: the stock revisions could not be moved past {} ({})",
                    saleId, answer.storedRevision(), e.toString());
        }
    }

    /** PARKED bills parked more than {@code olderThanHours} (at least 1) ago, oldest first. */
    @Transactional(readOnly = true)
    public List<SaleResponse> findStaleParked(int olderThanHours) {
        // Values below 1 are raised to 1 hour.
        Instant threshold = Instant.now().minus(Math.max(1, olderThanHours), ChronoUnit.HOURS);
        return saleRepository.findByStatusAndParkedAtBefore(SaleStatus.PARKED, threshold).stream()
                .sorted(Comparator.comparing(Sale::getParkedAt))
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Operator cancelled the payment dialog for an open bill - audit what the cashier
     * saw (instrument, tendered amount) beside the bill itself. Audit-only: the bill stays
     * PENDING and untouched.
     */
    @Transactional
    public SaleResponse recordPaymentCancelled(
            UUID saleId, CancelPaymentRequest request, String performedBy) {
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        BigDecimal total = sale.getLines().stream()
                .filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The dialog's instrument label leads the audit details.
        StringBuilder details = new StringBuilder(request.paymentMethod().label());
        BigDecimal tendered = request.tenderedAmount();
        // Only a positive tendered amount is noted. Change is shown only when it is not negative:
        // 50.00 tendered on 23.50 shows 26.50 change, while 20.00 shows none.
        if (tendered != null && tendered.signum() > 0) {
            details.append(", дадени ").append(money(tendered)).append(" €");
            BigDecimal change = tendered.subtract(total);
            if (change.signum() >= 0) {
                details.append(" (ресто ").append(money(change)).append(" €)");
            }
        }
        details.append("; ").append(describeBill(sale)).append(" - отворена отново за нови артикули");
        audit(AuditEventType.PAYMENT_CANCELLED, sale, performedBy, null, total, details.toString());
        // Nothing is saved here; the audit row is the only write.
        return toResponse(sale);
    }

    /**
     * Set an open bill aside as PARKED, optionally with a label, and have inventory-service
     * release its stock once the park commits.
     */
    @Transactional
    public SaleResponse parkSale(UUID saleId, ParkSaleRequest request, String performedBy) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        boolean hasLines = sale.getLines().stream().anyMatch(l -> !l.isRemoved());
        // An empty bill is cancelled, not parked.
        if (!hasLines) {
            throw new IllegalStateException("Празна сметка не може да бъде задържана - "
                    + "анулирай я вместо това.");
        }
        sale.setStatus(SaleStatus.PARKED);
        sale.setParkedBy(performedBy);
        sale.setParkedAt(Instant.now());
        // A missing or blank label keeps the current one; clearLabel removes it.
        String label = request == null || request.label() == null ? null : request.label().trim();
        if (label != null && !label.isBlank()) {
            sale.setParkedLabel(label);
        } else if (request != null && Boolean.TRUE.equals(request.clearLabel())) {
            sale.setParkedLabel(null);
        }
        audit(AuditEventType.SALE_PARKED, sale, performedBy, null, null,
                describeBill(sale) + (sale.getParkedLabel() == null ? "" : "; етикет: " + sale.getParkedLabel()));
        Sale saved = saleRepository.save(sale);
        // The release waits for commit, so a park that rolls back does not free the bill's stock.
        releaseStockAfterCommit(saved, "PARKED");
        return toResponse(saved);
    }

    /** Put a parked sale back to PENDING for line editing. */
    @Transactional
    public SaleResponse resumeSale(UUID saleId, String performedBy) {
        Sale sale = findOrThrow(saleId);
        if (sale.getStatus() != SaleStatus.PARKED) {
            throw new IllegalStateException("Тази сметка не е задържана.");
        }
        // The same exclusion startSale runs: one PENDING bill per shift.
        shiftRepository.lockForNewBill(sale.getShiftId());
        if (saleRepository.existsByShiftIdAndStatus(sale.getShiftId(), SaleStatus.PENDING)) {
            throw new IllegalStateException(
                    "Има текуща сметка на тази каса - приключи я, анулирай я или задръж и нея, "
                            + "преди да върнеш резервната.");
        }
        sale.setStatus(SaleStatus.PENDING);
        audit(AuditEventType.SALE_RESUMED, sale, performedBy, null, null, describeBill(sale));
        return toResponse(saleRepository.save(sale));
    }

    /** Most characters a parked label may have. */
    static final int PARKED_LABEL_MOST = 100;

    /** The label a no-receipt reopen leaves behind: "Без фискален бон" plus any earlier label. */
    static String noReceiptLabel(String had) {
        String v = had == null ? "" : had.trim();
        // A label that already starts with the marker is returned unchanged. Without this check
        // every further reopen would add another "Без фискален бон - " in front.
        if (v.startsWith(NO_RECEIPT_LABEL)) {
            return v; // already marked - a second reopen keeps the one marker
        }
        String noted = v.isEmpty() ? NO_RECEIPT_LABEL : NO_RECEIPT_LABEL + " - " + v;
        if (noted.length() <= PARKED_LABEL_MOST) {
            return noted;
        }
        // Cut the earlier label, keep the marker whole, and never split a surrogate pair.
        int end = PARKED_LABEL_MOST - (Character.isHighSurrogate(noted.charAt(PARKED_LABEL_MOST - 1)) ? 1 : 0);
        // trim() drops a space left at the cut, so the result can be shorter than 100 characters.
        return noted.substring(0, end).trim();
    }

    /** How long after completion a bill may still be reopened without a receipt. */
    static final java.time.Duration REOPEN_WITHIN = java.time.Duration.ofMinutes(10);

    /** Past this many reopens the bill cannot be reopened again. */
    static final int MAX_REOPENS = 3;

    /** Marker in the audit details of a no-receipt reopen; the reopen count searches for it. */
    static final String REOPEN_MARK = "приключването е отменено - касовият апарат не издаде бон";

    /**
     * Reopen a COMPLETED bill whose fiscal receipt was never printed: back to PENDING, or to
     * PARKED when {@code park} is set or another bill is already open on the shift. Only a
     * recent completion on the same register's open shift, without a fiscal number, and at
     * most {@link #MAX_REOPENS} times. A bill that is already PENDING or PARKED is returned
     * as it is.
     */
    @Transactional
    public SaleResponse reopenWithoutReceipt(UUID saleId, String reason, boolean park,
                                             UUID registerId, String performedBy) {
        // Under the row lock, so two concurrent reopens are serialised.
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        // A PENDING or PARKED bill skips every check and is returned unchanged at the end.
        if (sale.getStatus() != SaleStatus.PENDING && sale.getStatus() != SaleStatus.PARKED) {
            if (sale.getStatus() != SaleStatus.COMPLETED) {
                throw new IllegalStateException(
                        "Сметката вече не е приключена - не може да бъде върната.");
            }
            if (sale.getFiscalReceiptNumber() != null && !sale.getFiscalReceiptNumber().isBlank()) {
                throw new IllegalStateException("Сметката има фискален бон № "
                        + sale.getFiscalReceiptNumber() + " - не може да бъде върната.");
            }
            // Only an explicit FALSE means the receipt was already printed.
            if (Boolean.FALSE.equals(sale.getFiscalPending())) {
                throw new IllegalStateException(
                        "Бонът на сметката е отпечатан - не може да бъде върната.");
            }
            String opened = refusalForAReceiptTheDeviceMayHaveOpened(sale);
            if (opened != null) {
                throw new IllegalStateException(opened);
            }
            Shift shift = sale.getShiftId() == null ? null
                    : shiftRepository.findById(sale.getShiftId()).orElse(null);
            if (shift == null || shift.getStatus() != ShiftStatus.OPEN) {
                throw new IllegalStateException(
                        "Смяната на сметката е затворена - сметката не може да бъде върната.");
            }
            // Only from the register the bill was completed on.
            if (registerId == null || !registerId.equals(shift.getRegisterId())) {
                throw new IllegalStateException(
                        "Сметката е приключена на друга каса - не може да бъде върната оттук.");
            }
            // A bill completed at 12:00 can be reopened until 12:10. A missing completion time is
            // always refused.
            if (sale.getCompletedAt() == null
                    || sale.getCompletedAt().isBefore(Instant.now().minus(REOPEN_WITHIN))) {
                throw new IllegalStateException("Сметката е приключена преди повече от "
                        + REOPEN_WITHIN.toMinutes() + " минути - не може да бъде върната.");
            }
            // Only audit rows carrying REOPEN_MARK are counted. The ordinary payment-dialog
            // cancels of recordPaymentCancelled share the event type but not the marker, so they
            // never count.
            if (auditEventRepository.countBySaleIdAndTypeAndDetailsContaining(
                    saleId, AuditEventType.PAYMENT_CANCELLED, REOPEN_MARK) >= MAX_REOPENS) {
                throw new IllegalStateException("Сметката вече е върната " + MAX_REOPENS
                        + " пъти - не може да бъде върната отново.");
            }
            // The paid total is read before it is wiped, so the audit row can show it.
            BigDecimal paid = sale.getTotalAmount();
            // This is the same shift lock as startSale, so the PENDING check and the status change
            // below cannot race a new bill.
            shiftRepository.lockForNewBill(sale.getShiftId());
            boolean bill = saleRepository.existsByShiftIdAndStatus(sale.getShiftId(), SaleStatus.PENDING);
            // Back to the state it had while lines were being keyed: totals, discounts and
            // payments wiped.
            sale.setCompletedAt(null);
            sale.setTotalAmount(null);
            sale.setDiscountAmount(BigDecimal.ZERO);
            sale.setDiscountPercent(null);
            sale.setLoyaltyCardId(null);
            sale.setManualDiscountApplied(null);
            sale.getPayments().clear();
            sale.setPaymentMethod(null);
            sale.setFiscalPending(null);
            sale.setFiscalShiftId(null);
            // Line discounts are recomputed at the next completion.
            for (SaleLine line : sale.getLines()) {
                line.setDiscountAmount(BigDecimal.ZERO);
                line.setDiscountSource(DiscountSource.NONE);
            }
            // A bill goes back to PENDING only when parking was not asked for and no other bill is
            // open on the shift. Otherwise it is parked, which keeps one PENDING bill per shift.
            if (!park && !bill) {
                sale.setStatus(SaleStatus.PENDING);
            } else {
                // Parked when asked, or when another bill is already open on the shift.
                sale.setStatus(SaleStatus.PARKED);
                sale.setParkedBy(performedBy);
                sale.setParkedAt(Instant.now());
                sale.setParkedLabel(noReceiptLabel(sale.getParkedLabel()));
            }
            String said = reason == null || reason.isBlank() ? "" : " (" + reason.trim() + ")";
            audit(AuditEventType.PAYMENT_CANCELLED, sale, performedBy, null, paid,
                    describeBill(sale) + "; " + REOPEN_MARK + said);
            Sale saved = saleRepository.save(sale);
            // The release is sent with reason PARKED even when the bill returns to PENDING.
            releaseStockAfterCommit(saved, "PARKED");
            return toResponse(saved);
        }
        // Already open or parked: nothing to reopen.
        return toResponse(sale);
    }

    @Transactional
    public SaleResponse giveUnp(UUID saleId, String deviceSerial, String operatorCode, Long lastElsewhere) {
        return giveUnp(saleId, deviceSerial, operatorCode, lastElsewhere, null);
    }

    /** Give a completed sale its UNP once; a sale that already has one is returned as it is. */
    @Transactional
    public SaleResponse giveUnp(UUID saleId, String deviceSerial, String operatorCode, Long lastElsewhere,
                                Long deviceFloor) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        // A sale that already has a UNP is returned as it is, even when it is no longer COMPLETED.
        if (sale.getUnp() == null) {
            if (sale.getStatus() != SaleStatus.COMPLETED) {
                throw new IllegalStateException(
                        "Сметката не е приключена - за нея не се печата фискален бон.");
            }
            SaleUnp.give(saleRepository, sale, deviceSerial, operatorCode, lastElsewhere, deviceFloor);
            sale = saleRepository.save(sale);
        }
        return toResponse(sale);
    }

    /**
     * The refusal when the fiscal device may already have opened a receipt for the sale, or
     * {@code null}; currently it never refuses.
     */
    private static String refusalForAReceiptTheDeviceMayHaveOpened(Sale sale) {
        return null;
    }

    /**
     * Attach (or overwrite) the buyer fields of a PENDING sale. Does not issue anything by itself.
     *
     * @throws NoSuchElementException if the sale does not exist
     * @throws IllegalStateException  if the sale is no longer PENDING
     */
    @Transactional
    public SaleResponse setBuyer(UUID saleId, SetSaleBuyerRequest request) {
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        sale.setBuyerPartnerId(request.partnerId());
        sale.setBuyerName(trimmedOrNull(request.name()));
        sale.setBuyerReceiver(trimmedOrNull(request.receiver()));
        sale.setBuyerIdType(request.idType());
        sale.setBuyerIdNumber(trimmedOrNull(request.idNumber()));
        sale.setBuyerVatNumber(trimmedOrNull(request.vatNumber()));
        sale.setBuyerAddress(trimmedOrNull(request.address()));
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Drop the buyer of a PENDING sale, e.g. the cashier picked the wrong partner.
     * A sale without a buyer stays as it is.
     *
     * @throws NoSuchElementException if the sale does not exist
     * @throws IllegalStateException  if the sale is no longer PENDING
     */
    @Transactional
    public SaleResponse clearBuyer(UUID saleId) {
        Sale sale = findOrThrow(saleId);
        requirePending(sale);
        sale.setBuyerPartnerId(null);
        sale.setBuyerName(null);
        sale.setBuyerReceiver(null);
        sale.setBuyerIdType(null);
        sale.setBuyerIdNumber(null);
        sale.setBuyerVatNumber(null);
        sale.setBuyerAddress(null);
        return toResponse(saleRepository.save(sale));
    }

    private static String trimmedOrNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /** The shift's parked bills, oldest park first. */
    @Transactional(readOnly = true)
    public List<SaleResponse> listParked(UUID shiftId) {
        return saleRepository
                .findByShiftIdAndStatusOrderByParkedAtAsc(shiftId, SaleStatus.PARKED).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /** PENDING bills with no activity for at least {@code olderThanMinutes}. Read-only. */
    @Transactional(readOnly = true)
    public List<SaleResponse> findStalePending(int olderThanMinutes) {
        Instant threshold = Instant.now().minus(olderThanMinutes, ChronoUnit.MINUTES);
        return saleRepository
                .findByStatusAndLastActivityAtBefore(SaleStatus.PENDING, threshold).stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Record a return (сторно) of a COMPLETED sale against the register's open shift: the
     * stock is put back and the sale becomes RETURNED. The stored total is not zeroed.
     *
     * @param request     the register whose open shift takes the return, an optional reason, and
     *                    {@code requestedBy} - the cashier who asked
     * @param returnedBy  the name of the user performing the return
     * @throws NoSuchElementException        if the sale does not exist
     * @throws IllegalStateException         if the sale is not COMPLETED, or the register has
     *                                       no OPEN shift
     */
    @Transactional
    public SaleResponse returnSale(UUID saleId, ReturnSaleRequest request, String returnedBy) {
        return returnSale(saleId, request, cashierNamed(returnedBy));
    }

    /**
     * The approval-gated return: a bill over {@link #returnApprovalThreshold} needs an ADMIN.
     */
    @Transactional
    public SaleResponse returnSale(UUID saleId, ReturnSaleRequest request, AuthenticatedUser user) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        if (sale.getStatus() != SaleStatus.COMPLETED) {
            throw new IllegalStateException("Продажбата вече е сторнирана.");
        }
        // The return threshold is compared with the stored total after discounts, unlike the
        // cancel check, which uses the gross. A sale with no stored total skips the check.
        if (user.role() != UserRole.ADMIN && sale.getTotalAmount() != null
                && sale.getTotalAmount().compareTo(returnApprovalThreshold) > 0) {
            throw new IllegalStateException("Сторно на бон над " + money(returnApprovalThreshold)
                    + " € изисква одобрение от управител.");
        }
        String returnedBy = actor(user, request.requestedBy());

        Shift openShift = shiftRepository.findByRegisterIdAndStatus(request.registerId(), ShiftStatus.OPEN)
                .orElseThrow(() -> new IllegalStateException(
                        "Няма отворена смяна - отвори смяна, за да обработиш сторно."));

        // The stock goes back to the location of the register taking the return.
        SaleStockReturn.putBack(inventoryServiceClient, sale, returnedTo(openShift));

        sale.setStatus(SaleStatus.RETURNED);
        sale.setReturnedBy(returnedBy);
        sale.setReturnedAt(Instant.now());
        // -1 means there is no completion time, and then the minutes are left out of the audit
        // details.
        long minutesSinceSale = sale.getCompletedAt() == null ? -1
                : Duration.between(sale.getCompletedAt(), Instant.now()).toMinutes();
        audit(AuditEventType.SALE_RETURNED, sale, user.fullName(), null, sale.getTotalAmount(),
                describeBill(sale) + (request.reason() == null || request.reason().isBlank()
                        ? "" : "; причина: " + request.reason().trim())
                        + (minutesSinceSale >= 0 ? "; " + minutesSinceSale
                        + " мин след приключване" : "")
                        + approvalNote(user, request.requestedBy()));
        // The stored reason is kept as given; only the audit text is trimmed.
        sale.setReturnReason(request.reason());
        sale.setReturnShiftId(openShift.getId());
        return toResponse(saleRepository.save(sale));
    }

    /**
     * Void a sale while its own shift is still open. A COMPLETED sale's stock is put back.
     *
     * @param voidedByActor the name recorded as having voided the sale
     * @throws NoSuchElementException        if the sale or its shift does not exist
     * @throws IllegalStateException         if the sale is already voided or its shift is closed
     */
    @Transactional
    public SaleResponse voidSale(UUID saleId, VoidSaleRequest request, String voidedByActor) {
        saleRepository.lockForCompletion(saleId);
        Sale sale = findOrThrow(saleId);
        // Any status except VOIDED may be voided, including PENDING, CANCELLED and RETURNED.
        if (sale.getStatus() == SaleStatus.VOIDED) {
            throw new IllegalStateException("Продажбата вече е анулирана.");
        }
        // Judged by the sale's own shift, not the register's currently open one.
        Shift originalShift = shiftRepository.findById(sale.getShiftId())
                .orElseThrow(() -> new NoSuchElementException(
                        "Смяната на продажбата не е намерена: " + sale.getShiftId()));
        if (originalShift.getStatus() != ShiftStatus.OPEN) {
            throw new IllegalStateException(
                    "Смяната, в която е направена продажбата, вече е затворена - периодът "
                            + "е заключен, анулиране вече не е възможно.");
        }

        // A completed sale's stock goes back to where it was sold.
        if (sale.getStatus() == SaleStatus.COMPLETED) {
            SaleStockReturn.putBack(inventoryServiceClient, sale, locationOf(sale));
        }

        audit(AuditEventType.SALE_VOIDED, sale, voidedByActor, null, sale.getTotalAmount(),
                describeBill(sale) + "; причина: " + request.reason());
        sale.setStatus(SaleStatus.VOIDED);
        sale.setVoidedBy(voidedByActor);
        sale.setVoidedAt(Instant.now());
        sale.setVoidReason(request.reason());

        return toResponse(saleRepository.save(sale));
    }

    /**
     * Fetch a sale by ID.
     *
     * @return the mapped response DTO
     * @throws NoSuchElementException if the sale does not exist
     */
    @Transactional(readOnly = true)
    public SaleResponse getById(UUID id) {
        return toResponse(findOrThrow(id));
    }

    /** List sales of any status, newest first, at most 500. */
    @Transactional(readOnly = true)
    public List<SaleResponse> listAll() {
        return saleRepository
                .findNewest(PageRequest.of(0, 500))
                .stream()
                .map(this::toResponse)
                .collect(Collectors.toList());
    }

    /**
     * Completed sales finished after {@code after} (null = from the beginning), at most
     * {@code limit} (1..1000), oldest completion first, as basket DTOs.
     */
    @Transactional(readOnly = true)
    public List<BasketResponse> baskets(Instant after, int limit) {
        // No starting point means everything from 1970-01-01T00:00Z on.
        Instant from = after == null ? Instant.EPOCH : after;
        // limit is clamped to 1..1000.
        int size = Math.min(1_000, Math.max(1, limit));
        java.util.List<UUID> ids = saleRepository.findCompletedIdsAfter(from,
                org.springframework.data.domain.PageRequest.of(0, size));
        if (ids.isEmpty()) {
            return List.of();
        }
        // The sales are sorted again after the fetch by ids, with the id breaking ties between
        // equal completion times.
        return saleRepository.findWithLinesByIdIn(ids).stream()
                .sorted(java.util.Comparator.comparing(Sale::getCompletedAt)
                        .thenComparing(Sale::getId))
                .map(BasketResponse::of)
                .toList();
    }

    /** Looks up a sale or throws {@link NoSuchElementException}. */
    private Sale findOrThrow(UUID id) {
        return saleRepository
                .findById(id)
                .orElseThrow(() -> new NoSuchElementException("Продажбата не е намерена: " + id));
    }

    /**
     * Guard that a sale mutation is only allowed while the sale is still PENDING.
     *
     * @throws IllegalStateException if the sale is no longer PENDING
     */
    private void requirePending(Sale sale) {
        if (sale.getStatus() != SaleStatus.PENDING) {
            throw new IllegalStateException(
                    "Сметката вече е приключена/отменена - не могат да се правят промени по нея.");
        }
    }

    /**
     * Finds an active (non-removed) line within a sale or throws.
     *
     * @throws NoSuchElementException if no active line with the given ID exists on the sale
     */
    private SaleLine findActiveLineOrThrow(Sale sale, UUID lineId) {
        return sale.getLines().stream()
                .filter(l -> l.getId().equals(lineId) && !l.isRemoved())
                .findFirst()
                .orElseThrow(() -> new NoSuchElementException(
                        "Ред с ID " + lineId + " не съществува в тази сметка."));
    }

    /**
     * Fetches an article through the article cache.
     *
     * @throws NoSuchElementException if the article does not exist
     */
    private ProductServiceClient.ProductView fetchArticle(UUID articleId) {
        try {
            return articleCache.get(articleId);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Артикул с ID " + articleId + " не съществува.");
        }
    }

    /**
     * Fetches a loyalty card by its number from partner-service.
     *
     * @throws NoSuchElementException if no active card exists with the given number
     */
    private PartnerServiceClient.LoyaltyCardView fetchLoyaltyCard(String cardNumber) {
        try {
            return partnerServiceClient.getByCardNumber(cardNumber, PartnerServiceClient.CARD_TIMEOUTS);
        } catch (FeignException.NotFound ex) {
            throw new NoSuchElementException("Няма активна карта с номер: " + cardNumber);
        }
    }

    /** Optional markdown (sticker) support; without it markdown lines are refused. */
    @org.springframework.beans.factory.annotation.Autowired(required = false)
    void setMarkdownLines(MarkdownLines markdownLines) {
        // The markdown component is optional; when it is absent, markdown lines are refused.
        this.markdownLines = markdownLines;
    }

    private MarkdownLines markdownLines;
    private MarkdownLines markdownLines() {
        if (markdownLines == null) {
            throw new IllegalStateException("Намаленията със стикер не са включени на този сървър.");
        }
        return markdownLines;
    }

    /** The markdown lookups of a completion, made before the sale lock. */
    private MarkdownLines.Asked markdownsAhead(UUID saleId) {
        // Without markdown support nothing is looked up. Any markdown line then fails later in
        // checkMarkdownLines.
        if (markdownLines == null) {
            return MarkdownLines.Asked.NOTHING;
        }
        return markdownLines.ask(saleId, saleRepository.markdownLinesOf(saleId));
    }

    /** The markdown a scanned line carries, or {@code null} when the request has no markdown code. */
    private MarkdownLines.Resolved markdownOf(AddSaleLineRequest request, UUID saleId) {
        if (request.markdownCode() == null || request.markdownCode().isBlank()) {
            return null;
        }
        if (markdownLines == null) {
            throw new IllegalStateException("Намаленията със стикер не са включени на този сървър.");
        }
        return markdownLines.resolve(request, saleId);
    }

    /**
     * Completion's markdown checks, inside the lock: each markdown still applies at the
     * sale's location and covers the quantity the bill takes from its lot.
     */
    private void checkMarkdownLines(Sale sale, List<SaleLine> activeLines,
            MarkdownLines.Asked asked) {
        Set<UUID> checked = new HashSet<>();
        // The one-element array holds the location once it has been read. A sale whose location is
        // null is then not read again for each later line.
        UUID[] tillLocation = null; // read once, on the first markdown line
        for (SaleLine line : activeLines) {
            // checked.add returns false on a repeat, so each markdown is checked only once, even
            // when several lines carry it.
            if (line.getMarkdownId() == null || !checked.add(line.getMarkdownId())) {
                continue;
            }
            MarkdownLines.Resolved now = markdownLines().current(
                    asked, line.getMarkdownId(), line.getArticleName(), sale.getId());
            if (tillLocation == null) {
                tillLocation = new UUID[]{locationOf(sale)};
            }
            MarkdownLines.samePlace(now, tillLocation[0]);
            // No line is excluded and nothing is added, so this checks only the quantities already
            // on the bill.
            MarkdownLines.withinLot(now, activeLines, null, java.math.BigDecimal.ZERO);
        }
    }

    /** Rounds a monetary value to 2 decimal places using HALF_UP rounding. */
    private BigDecimal round2(BigDecimal value) {
        // Money is rounded half-up to cents: 2.345 becomes 2.35.
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * The total shown for a sale: the stored total once it is past PENDING/PARKED, otherwise
     * the active lines less the manual discount.
     */
    private BigDecimal resolveDisplayTotal(Sale sale) {
        // PENDING and PARKED bills have no stored total yet, so it is computed from the current
        // lines.
        if (sale.getStatus() != SaleStatus.PENDING && sale.getStatus() != SaleStatus.PARKED) {
            return sale.getTotalAmount();
        }
        BigDecimal gross = sale.getLines().stream().filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        // While the bill is open the manual discount is shown on the gross; completion takes it on
        // the net.
        return gross.subtract(manualDiscountOn(sale, gross));
    }

    /**
     * The manual discount shown for a sale: none without one, the frozen amount once the sale
     * is past PENDING/PARKED, otherwise its worth on the current lines.
     */
    private BigDecimal manualDiscountForResponse(Sale sale) {
        if (sale.getManualDiscountPercent() == null && sale.getManualDiscountAmount() == null) {
            return null;
        }
        // Past PENDING/PARKED the frozen completion amount is shown, not a figure recomputed on
        // the lines.
        if (sale.getStatus() != SaleStatus.PENDING && sale.getStatus() != SaleStatus.PARKED) {
            return sale.getManualDiscountApplied();
        }
        BigDecimal gross = sale.getLines().stream().filter(l -> !l.isRemoved())
                .map(SaleLine::getLineTotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        return manualDiscountOn(sale, gross);
    }

    private SaleInvoiceRepository saleInvoiceRepository;

    @Autowired(required = false)
    void setSaleInvoiceRepository(SaleInvoiceRepository invoices) {
        this.saleInvoiceRepository = invoices;
    }

    /** The sale's first issued invoice, or {@code null}; open, parked and cancelled bills have none. */
    private SaleInvoice invoiceOf(Sale sale) {
        if (saleInvoiceRepository == null || sale.getId() == null) {
            return null;
        }
        // These states never get an invoice, so the repository is not asked.
        if (sale.getStatus() == SaleStatus.PENDING || sale.getStatus() == SaleStatus.PARKED
                || sale.getStatus() == SaleStatus.CANCELLED) {
            return null;
        }
        var issued = saleInvoiceRepository.findBySaleIdOrderByIssuedAtAscNumberAsc(sale.getId());
        // The earliest issued invoice is shown, with the invoice number breaking ties on the same
        // issue time.
        return issued.isEmpty() ? null : issued.get(0);
    }

    /**
     * Converts a {@link Sale} entity to its {@link SaleResponse} DTO.
     *
     * <p>Each {@link SaleLine} is mapped to {@link SaleLineResponse} so callers always
     * receive the price that was snapshotted at scan-time plus any applied discount.
     */
    private SaleResponse toResponse(Sale sale) {
        List<SaleLineResponse> lines = sale.getLines().stream()
                .map(l -> new SaleLineResponse(
                        l.getId(),
                        l.getArticleId(),
                        l.getArticleName(),
                        l.isWeighted(),
                        l.getQuantity(),
                        l.getUnitPrice(),
                        l.getLineTotal(),
                        l.isDiscountEligible(),
                        l.getDiscountAmount(),
                        l.getDiscountSource(),
                        l.isRemoved(),
                        l.getPromotionPercentSnapshot(),
                        l.getClientLineId(),
                        l.getVatPercent(),
                        l.getMarkdownId(),
                        l.getMarkdownPreviousPrice()))
                .collect(Collectors.toList());
        List<SaleResponse.PaymentResponse> payments = sale.getPayments().stream()
                .map(p -> new SaleResponse.PaymentResponse(p.getMethod(), p.getAmount()))
                .collect(Collectors.toList());

        SaleInvoice invoice = invoiceOf(sale);
        return new SaleResponse(
                sale.getId(),
                sale.getCashierName(),
                sale.getStatus(),
                resolveDisplayTotal(sale),
                sale.getCreatedAt(),
                sale.getLastActivityAt(),
                sale.getCompletedAt(),
                sale.getReturnedBy(),
                sale.getReturnedAt(),
                sale.getReturnReason(),
                sale.getVoidedBy(),
                sale.getVoidedAt(),
                sale.getVoidReason(),
                sale.getCancelledBy(),
                sale.getCancelledAt(),
                sale.getCancelReason(),
                sale.getPaymentMethod(),
                sale.getShiftId(),
                sale.getReturnShiftId(),
                sale.getLoyaltyCardId(),
                sale.getDiscountPercent(),
                sale.getDiscountAmount(),
                sale.getParkedAt(),
                sale.getParkedBy(),
                sale.getParkedLabel(),
                sale.getBuyerPartnerId(),
                sale.getBuyerName(),
                sale.getBuyerReceiver(),
                sale.getBuyerIdType(),
                sale.getBuyerIdNumber(),
                sale.getBuyerVatNumber(),
                sale.getBuyerAddress(),
                lines,
                sale.getManualDiscountPercent(),
                sale.getManualDiscountAmount(),
                manualDiscountForResponse(sale),
                sale.getManualDiscountReason(),
                sale.getManualDiscountBy(),
                sale.getManualDiscountApprovedBy(),
                payments,
                sale.getFiscalReceiptNumber(),
                sale.receiptNumber(),
                invoice == null ? null : invoice.getNumber(),
                invoice == null ? null : invoice.getIssuedAt(),
                sale.getUnp(),
                sale.getFiscalDeviceSerial());
    }


}
