package bg.market.sales.service;

import bg.market.sales.client.ProductServiceClient;
import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleLine;
import bg.market.sales.domain.SalePayment;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.dto.SalesReportDtos.ArticleSales;
import bg.market.sales.dto.SalesReportDtos.ArticleTotal;
import bg.market.sales.dto.SalesReportDtos.CashierTotal;
import bg.market.sales.dto.SalesReportDtos.DayTotal;
import bg.market.sales.dto.SalesReportDtos.GroupTotal;
import bg.market.sales.dto.SalesReportDtos.HourTotal;
import bg.market.sales.dto.SalesReportDtos.PaymentTotal;
import bg.market.sales.dto.SalesReportDtos.Summary;
import bg.market.sales.repository.SaleRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Sales Report. Read-only aggregation over the persisted sales.
 *
 * <p>The measures --
 *
 * <ul>
 *   <li><b>Бруто</b> -- the sum of the active line totals before any discount;
 *   <li><b>Отстъпки</b> -- Бруто minus the charged totals;
 *   <li><b>Оборот</b> -- the charged totals of the completed bills;
 *   <li><b>Бон средно</b> -- Оборот / billcount;
 *   <li><b>Сторно</b> -- the returned bills' totals, reported separately and never folded in;
 *   <li><b>ДДС</b> -- the output VAT contained in the turnover;
 * </ul>
 *
 * plus the payment breakdown, the turnover by cashier, by day and by hour, the top articles, and the
 * per-article report with its costs and profit.
 *
 * <p>The day runs midnight to midnight in the shop's time zone.
 *
 * <h2>The cost of goods</h2>
 *
 * A sold line carries its own cost where one was recorded, and the report uses it. Lines without one
 * are priced by {@link Costing} at the article's current purchase price and counted as estimated.
 */
@Service
public class SalesReportService {

    /**
     * One limit applies to both top lists, by revenue and by quantity.
     */
    private static final int TOP_N = 10;

    private final SaleRepository saleRepository;
    private final ProductServiceClient productServiceClient;
    private final ZoneId zone;
    private final SaleLocations saleLocations;

    @Autowired
    public SalesReportService(SaleRepository saleRepository, ProductServiceClient productServiceClient,
                              SaleLocations saleLocations) {
        // The JVM's default zone stands in as the shop's zone here.
        this(saleRepository, productServiceClient, ZoneId.systemDefault(), saleLocations);
    }

    /** The shop's time zone, where the day boundaries and the hours are read. */
    SalesReportService(SaleRepository saleRepository, ProductServiceClient productServiceClient,
                       ZoneId zone) {
        this(saleRepository, productServiceClient, zone, null);
    }

    SalesReportService(SaleRepository saleRepository, ProductServiceClient productServiceClient,
                       ZoneId zone, SaleLocations saleLocations) {
        this.saleRepository = saleRepository;
        this.productServiceClient = productServiceClient;
        this.zone = zone;
        this.saleLocations = saleLocations;
    }

    /** The sales report for {@code [from, to]}; a null {@code from} reads as today, a null {@code to} as {@code from}. */
    public Summary summary(LocalDate from, LocalDate to) {
        return summary(from, to, null);
    }

    /**
     * The sales report for a period, a {@code null} {@code locationId} reporting the whole store.
     * A named location narrows the bills to those attributed to it.
     */
    @Transactional(readOnly = true)
    public Summary summary(LocalDate from, LocalDate to, UUID locationId) {
        LocalDate first = from != null ? from : LocalDate.now(zone);
        LocalDate last = to != null ? to : first;
        // Equal dates are allowed and mean a single day.
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("„До“ не може да е преди „от“.");
        }

        List<Sale> settled = settled(first, last, locationId);
        // Statuses other than COMPLETED and RETURNED are dropped. Returned bills never reduce the
        // turnover.
        List<Sale> completed = settled.stream().filter(s -> s.getStatus() == SaleStatus.COMPLETED).toList();
        List<Sale> returned = settled.stream().filter(s -> s.getStatus() == SaleStatus.RETURNED).toList();

        // Бруто and Нето: the lines' listed worth against what is charged. The difference IS the
        // discounts taken, so the three measures always balance.
        BigDecimal gross = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        for (Sale sale : completed) {
            gross = gross.add(activeLines(sale).stream().map(SaleLine::getLineTotal)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
            revenue = revenue.add(nz(sale.getTotalAmount()));
        }
        BigDecimal discounts = gross.subtract(revenue);
        BigDecimal returnsValue = returned.stream().map(s -> nz(s.getTotalAmount()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        Costing costing = new Costing();
        // Cost of goods and profit per article, accumulated the same way as the per-article report.
        Map<UUID, ArticleAccumulator> articles = accumulateArticles(completed, costing);
        BigDecimal cost = articles.values().stream().map(a -> a.cost).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal profit = revenue.subtract(cost);

        // Output VAT from the rates the lines carry; lines without one fall back to the article's rate.
        BigDecimal outputVat = costing.vatTotal.setScale(2, RoundingMode.HALF_UP);

        // The payment breakdown; the count is of bills using each method, not of payments.
        Map<PaymentMethod, BigDecimal[]> byPayment = new EnumMap<>(PaymentMethod.class);
        for (Sale sale : completed) {
            // The amounts sum every payment, but the count is per bill. A bill paid in two cash
            // payments adds both amounts to cash and counts as one bill.
            Set<PaymentMethod> seen = EnumSet.noneOf(PaymentMethod.class);
            for (SalePayment payment : sale.getPayments()) {
                BigDecimal[] acc = byPayment.computeIfAbsent(payment.getMethod(),
                        k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                acc[0] = acc[0].add(payment.getAmount());
                if (seen.add(payment.getMethod())) {
                    acc[1] = acc[1].add(BigDecimal.ONE);
                }
            }
        }
        List<PaymentTotal> paymentTotals = byPayment.entrySet().stream()
                .map(e -> new PaymentTotal(e.getKey(), e.getKey().label(), e.getValue()[1].intValue(), e.getValue()[0]))
                .sorted(Comparator.comparing(PaymentTotal::amount).reversed())
                .collect(Collectors.toList());

        // Turnover by cashier, by day, and by hour.
        Map<String, BigDecimal[]> byCashier = new TreeMap<>();
        Map<LocalDate, BigDecimal[]> byDay = new TreeMap<>();
        // All 24 hours are reported, including hours with no bills.
        BigDecimal[][] byHour = new BigDecimal[24][];
        for (int h = 0; h < 24; h++) {
            byHour[h] = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
        }
        for (Sale sale : completed) {
            BigDecimal total = nz(sale.getTotalAmount());
            // Bills without a cashier name are pooled under "-". The names start in alphabetical
            // order, so the stable sort by revenue leaves equal-revenue cashiers alphabetical.
            BigDecimal[] c = byCashier.computeIfAbsent(sale.getCashierName() == null ? "-" : sale.getCashierName(),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            c[0] = c[0].add(total);
            c[1] = c[1].add(BigDecimal.ONE);

            // Day and hour come from the completion time converted to the shop's zone. getHour is
            // always 0–23, so the index stays inside the 24 buckets.
            ZonedDateTime at = sale.getCompletedAt().atZone(zone);
            BigDecimal[] d = byDay.computeIfAbsent(at.toLocalDate(),
                    k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            d[0] = d[0].add(total);
            d[1] = d[1].add(BigDecimal.ONE);

            byHour[at.getHour()][0] = byHour[at.getHour()][0].add(total);
            byHour[at.getHour()][1] = byHour[at.getHour()][1].add(BigDecimal.ONE);
        }

        List<CashierTotal> cashierTotals = byCashier.entrySet().stream()
                .map(e -> new CashierTotal(e.getKey(), e.getValue()[1].intValue(), e.getValue()[0],
                        average(e.getValue()[0], e.getValue()[1].intValue())))
                .sorted(Comparator.comparing(CashierTotal::revenue).reversed())
                .collect(Collectors.toList());

        // Only days with at least one completed bill appear. The TreeMap keeps them in date order.
        List<DayTotal> dayTotals = byDay.entrySet().stream()
                .map(e -> new DayTotal(e.getKey(), e.getValue()[1].intValue(), e.getValue()[0]))
                .collect(Collectors.toList());

        List<HourTotal> hourTotals = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            hourTotals.add(new HourTotal(h, byHour[h][1].intValue(), byHour[h][0]));
        }

        List<ArticleTotal> articleTotals = articles.values().stream().map(ArticleAccumulator::toTotal).toList();

        return new Summary(first, last, completed.size(), gross, discounts, revenue,
                average(revenue, completed.size()),
                returned.size(), returnsValue,
                cost, profit, margin(profit, revenue), costing.estimatedLines,
                paymentTotals, cashierTotals, dayTotals, hourTotals,
                articleTotals.stream()
                        .sorted(Comparator.comparing(ArticleTotal::revenue).reversed()).limit(TOP_N).toList(),
                articleTotals.stream()
                        .sorted(Comparator.comparing(ArticleTotal::quantity).reversed()).limit(TOP_N).toList(),
                outputVat, revenue.subtract(outputVat), costing.estimatedVatLines, locationId);
    }

    /** The per-article report; a null {@code from} reads as the first of this month, a null {@code to} as today. */
    public ArticleSales byArticle(LocalDate from, LocalDate to) {
        return byArticle(from, to, null);
    }

    /** The per-article report, optionally narrowed to one location. */
    @Transactional(readOnly = true)
    public ArticleSales byArticle(LocalDate from, LocalDate to, UUID locationId) {
        // By default the report runs from the first of the current month to today, both taken in
        // the shop's zone.
        LocalDate first = from != null ? from : LocalDate.now(zone).withDayOfMonth(1);
        LocalDate last = to != null ? to : LocalDate.now(zone);
        if (last.isBefore(first)) {
            throw new IllegalArgumentException("„До“ не може да е преди „от“.");
        }

        List<Sale> completed = settled(first, last, locationId).stream()
                .filter(s -> s.getStatus() == SaleStatus.COMPLETED).toList();

        Costing costing = new Costing();
        Map<UUID, ArticleAccumulator> articles = accumulateArticles(completed, costing);

        List<ArticleTotal> byArticle = articles.values().stream().map(ArticleAccumulator::toTotal)
                .sorted(Comparator.comparing(ArticleTotal::profit).reversed())
                .collect(Collectors.toList());

        // Same sales, rolled up by group; ordered by profit so the report reads top-down.
        Map<String, GroupAccumulator> groups = new TreeMap<>();
        for (ArticleTotal a : byArticle) {
            // Articles without a group share one bucket. Groups are keyed by name, so articles
            // with the same group name merge.
            GroupAccumulator g = groups.computeIfAbsent(
                    a.groupName() == null ? "(без група)" : a.groupName(), GroupAccumulator::new);
            // Each ArticleTotal is one article, so this counts the distinct articles in the group.
            g.articles++;
            g.quantity = g.quantity.add(a.quantity());
            g.revenue = g.revenue.add(a.revenue());
            g.cost = g.cost.add(a.cost());
        }
        List<GroupTotal> byGroup = groups.values().stream()
                .map(g -> new GroupTotal(g.name, g.articles, g.quantity, g.revenue, g.cost,
                        g.revenue.subtract(g.cost), margin(g.revenue.subtract(g.cost), g.revenue)))
                .sorted(Comparator.comparing(GroupTotal::profit).reversed())
                .collect(Collectors.toList());

        // These totals are summed from the per-article revenues and costs, which are net of the
        // spread manual discount.
        BigDecimal revenue = byArticle.stream().map(ArticleTotal::revenue).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal cost = byArticle.stream().map(ArticleTotal::cost).reduce(BigDecimal.ZERO, BigDecimal::add);

        return new ArticleSales(first, last, byArticle.size(), revenue, cost, revenue.subtract(cost),
                margin(revenue.subtract(cost), revenue), costing.estimatedLines, byArticle, byGroup, locationId);
    }

    /**
     * Accumulates the completed bills by article, each line's share of the bill-level manual discount
     * taken out of its revenue. The discount is spread in proportion to the lines' net amounts, and the
     * last line takes the remainder so the shares add up exactly to the manual discount.
     * {@code costing} prices the lines that carry no cost of their own and sums the output VAT.
     */
    private Map<UUID, ArticleAccumulator> accumulateArticles(List<Sale> completed, Costing costing) {
        // Insertion order keeps articles in first-sold order. Because the later sorts are stable,
        // that order settles ties.
        Map<UUID, ArticleAccumulator> articles = new LinkedHashMap<>();
        for (Sale sale : completed) {
            List<SaleLine> lines = activeLines(sale);
            BigDecimal netOfLineDiscounts = lines.stream()
                    .map(l -> l.getLineTotal().subtract(nz(l.getDiscountAmount())))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal manual = nz(sale.getManualDiscountApplied());
            BigDecimal spread = BigDecimal.ZERO;
            for (int i = 0; i < lines.size(); i++) {
                SaleLine line = lines.get(i);
                BigDecimal lineNet = line.getLineTotal().subtract(nz(line.getDiscountAmount()));
                BigDecimal share;
                // With no manual discount, or net amounts that sum to zero, nothing is spread;
                // this also keeps the division below from dividing by zero.
                if (manual.signum() == 0 || netOfLineDiscounts.signum() == 0) {
                    share = BigDecimal.ZERO;
                } else if (i == lines.size() - 1) {
                    // The last active line absorbs the rounding remainder, so the shares sum
                    // exactly to the manual discount. For example, 1.00 spread over three lines of
                    // 10.00 each gives 0.33 and 0.33, and the last line takes 1.00 − 0.66 = 0.34.
                    share = manual.subtract(spread);
                } else {
                    // Each share is rounded to two places, HALF_UP. For example, 10.00 × 30.00 /
                    // 100.00 = 3.00.
                    share = manual.multiply(lineNet).divide(netOfLineDiscounts, 2, RoundingMode.HALF_UP);
                    spread = spread.add(share);
                }
                // The line's revenue is after both its own discount and its share of the manual
                // discount. The VAT below is taken from this same amount.
                BigDecimal revenue = lineNet.subtract(share);

                // Lines are keyed by article id. Name and group come from the first line seen for
                // that article.
                ArticleAccumulator acc = articles.computeIfAbsent(line.getArticleId(),
                        k -> new ArticleAccumulator(line.getArticleId(), line.getArticleName(), line.getGroupName()));
                acc.quantity = acc.quantity.add(line.getQuantity());
                acc.revenue = acc.revenue.add(revenue);
                // This is a set of bill ids, so a bill holding the same article on two lines
                // counts once for that article.
                acc.bills.add(sale.getId());
                if (line.getCostAmount() != null) {
                    // The cost recorded on the line itself.
                    acc.cost = acc.cost.add(line.getCostAmount());
                } else {
                    // No recorded cost: estimate it at the article's purchase price and flag the
                    // article so its cost is read as an estimate.
                    BigDecimal estimate = costing.estimate(line);
                    acc.cost = acc.cost.add(estimate);
                    // The flag is sticky: one estimated line marks the whole article as estimated.
                    acc.estimated = true;
                }
                costing.vatTotal = costing.vatTotal.add(costing.vatIn(line, revenue));
            }
        }
        return articles;
    }

    /**
     * Catalog data by article, read lazily only when a line lacks its own cost or VAT rate.
     */
    private final class Costing {

        private Map<UUID, ProductServiceClient.ProductView> products;
        int estimatedLines;
        int estimatedVatLines;
        BigDecimal vatTotal = BigDecimal.ZERO;

        private Map<UUID, ProductServiceClient.ProductView> products() {
            // The catalog is read at most once per Costing, so at most once per report call, and
            // only if some line lacks a cost or a rate. A failed read leaves an empty map rather
            // than null, so it is not retried within the same report.
            if (products == null) {
                products = new HashMap<>();
                try {
                    for (ProductServiceClient.ProductView view : productServiceClient.getAllActive()) {
                        products.put(view.id(), view);
                    }
                } catch (RuntimeException ignored) {
                    // The catalog unreachable: estimated costs read zero and VAT rates fall back to the default.
                }
            }
            return products;
        }

        /** The quantity of one bill line at its article's purchase price, for a line without a recorded cost. */
        BigDecimal estimate(SaleLine line) {
            // This counts lines, not articles. It also counts a line whose article has no purchase
            // price, which is then costed at zero.
            estimatedLines++;
            ProductServiceClient.ProductView view = products().get(line.getArticleId());
            BigDecimal price = view == null ? null : view.purchasePrice();
            // A missing purchase price makes the cost zero, so that line's whole revenue shows as
            // profit.
            return price == null ? BigDecimal.ZERO
                    : price.multiply(line.getQuantity()).setScale(2, RoundingMode.HALF_UP);
        }

        /** The VAT contained in one bill line's gross amount, at the line's rate or its article's. */
        BigDecimal vatIn(SaleLine line, BigDecimal grossAmount) {
            BigDecimal rate = line.getVatPercent();
            if (rate == null) {
                // A line without its own rate takes the article's rate, or 20% when that is missing too.
                estimatedVatLines++;
                ProductServiceClient.ProductView view = products().get(line.getArticleId());
                rate = view != null && view.vatPercent() != null ? view.vatPercent() : new BigDecimal("20");
            }
            // A zero or negative rate, or a zero amount, contributes no VAT and skips the
            // division.
            if (rate.signum() <= 0 || grossAmount.signum() == 0) {
                return BigDecimal.ZERO;
            }
            // This extracts the VAT already contained in a gross amount: gross × rate / (100 +
            // rate). For example, 120.00 at 20 gives 20.0000. Each line keeps four places, and
            // only the period total is rounded to two.
            return grossAmount.multiply(rate)
                    .divide(BigDecimal.valueOf(100).add(rate), 4, RoundingMode.HALF_UP);
        }
    }

    /** One article's running totals across the period's bills. */
    private static final class ArticleAccumulator {
        final UUID articleId;
        final String name;
        final String group;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        boolean estimated;
        final Set<UUID> bills = new HashSet<>();

        ArticleAccumulator(UUID articleId, String name, String group) {
            this.articleId = articleId;
            this.name = name;
            this.group = group;
        }

        ArticleTotal toTotal() {
            BigDecimal profit = revenue.subtract(cost);
            return new ArticleTotal(articleId, name, group, quantity, bills.size(), revenue, cost,
                    profit, margin(profit, revenue), estimated);
        }
    }

    /** One group's running roll-up of its articles. */
    private static final class GroupAccumulator {
        final String name;
        int articles;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal revenue = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;

        GroupAccumulator(String name) {
            this.name = name;
        }
    }

    /**
     * The settled bills whose timestamp falls in {@code [first, last]}, narrowed to one
     * location when one is given.
     */
    private List<Sale> settled(LocalDate first, LocalDate last, UUID locationId) {
        Instant from = first.atStartOfDay(zone).toInstant();
        // The end is the start of the day after the last date, so the whole last day is covered.
        // Days are measured in the shop's zone, so a single date can span 23 or 25 hours around a
        // clock change.
        Instant to = last.plusDays(1).atStartOfDay(zone).toInstant();
        List<Sale> settled = saleRepository.findSettledBetween(from, to);
        if (locationId == null) {
            return settled;
        }
        // The three-argument constructor passes null, so an instance built that way can report
        // only the whole store.
        if (saleLocations == null) {
            throw new IllegalStateException("No SaleLocations to read an Обект with");
        }
        // A bill with no entry in the effective-location map gets null here and is dropped from
        // any location-filtered report.
        Map<UUID, UUID> where = saleLocations.effective(settled);
        return settled.stream().filter(s -> locationId.equals(where.get(s.getId()))).toList();
    }

    private static List<SaleLine> activeLines(Sale sale) {
        // Removed lines are left out of gross, article totals, costs and VAT alike.
        return sale.getLines().stream().filter(l -> !l.isRemoved()).toList();
    }

    private static BigDecimal average(BigDecimal total, int count) {
        // An empty period averages to zero instead of failing on the division. The result is
        // rounded to two places, for example 100.00 / 3 = 33.33.
        return count == 0 ? BigDecimal.ZERO : total.divide(BigDecimal.valueOf(count), 2, RoundingMode.HALF_UP);
    }

    /** Печалба as a share of Оборот, in percent; zero when there is no revenue. */
    private static BigDecimal margin(BigDecimal profit, BigDecimal revenue) {
        // The margin is rounded to one place, HALF_UP. For example, profit 25 on revenue 80 gives
        // 31.25, which rounds to 31.3.
        return revenue == null || revenue.signum() == 0 ? BigDecimal.ZERO
                : profit.multiply(BigDecimal.valueOf(100)).divide(revenue, 1, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
