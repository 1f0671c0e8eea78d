package bg.market.sales.service;

import bg.market.sales.domain.SaleLine;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Разделя бележка по ставки на ДДС за фактурата. Сумите по ставка се събират от
 * редовете на бележката, отстъпките се изваждат от тях, а разликата до платената
 * сума отива към най-високата ставка с положителна сума. За всяка ставка се
 * добавят редове за отстъпка и за закръгляне, така че основата да съвпада.
 */
public final class InvoiceVat {

    /** Ставката, когато позицията няма процент ДДС. */
    public static final BigDecimal STANDARD_RATE = new BigDecimal("20");

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private InvoiceVat() {
    }

    /** Ред в тялото: артикул, отстъпка или закръгляне по ставка. */
    public record Line(String name, BigDecimal quantity, boolean weighted,
                       BigDecimal unitPriceNet, BigDecimal vatPercent,
                       BigDecimal amountNet, boolean discount) {
    }

    /** Група от ставка с основа и ДДС. */
    public record Group(BigDecimal vatPercent, BigDecimal base, BigDecimal vat) {
    }

    /** Всичко, което вижда фактурата за данъчната част. */
    public record Split(List<Line> lines, List<Group> groups,
                        BigDecimal totalBase, BigDecimal totalVat, BigDecimal total) {
    }

    /**
     * @param saleLines    редовете на бележката; отменените не участват
     * @param manualDiscount отстъпка за цялата бележка, с ДДС
     * @param saleTotal    платената сума с ДДС; при null се изчислява от редовете
     */
    public static Split split(List<SaleLine> saleLines, BigDecimal manualDiscount, BigDecimal saleTotal) {
        // 1. Активните редове, събрани по ставка.
        var active = saleLines.stream().filter(l -> !l.isRemoved()).toList();

        var lines = new ArrayList<Line>();
        // ставка -> сума с ДДС, отстъпки по редове, сума без ДДС
        var gross = new TreeMap<BigDecimal, BigDecimal>();
        var lineDiscounts = new TreeMap<BigDecimal, BigDecimal>();
        var netOfLines = new TreeMap<BigDecimal, BigDecimal>();

        for (var line : active) {
            var rate = rateOf(line);
            var lineGross = nz(line.getLineTotal());
            var lineNet = withoutVat(lineGross, rate);
            // Единичната цена без ДДС се смята с четири знака и се подрязва до поне два.
            var unitNet = line.getUnitPrice() == null ? null
                    : stripTo2(line.getUnitPrice()
                    .multiply(HUNDRED)
                    .divide(HUNDRED.add(rate), 4, RoundingMode.HALF_UP));

            lines.add(new Line(line.getArticleName(), line.getQuantity(), line.isWeighted(),
                    unitNet, rate, lineNet, false));
            gross.merge(rate, lineGross, BigDecimal::add);
            lineDiscounts.merge(rate, nz(line.getDiscountAmount()), BigDecimal::add);
            netOfLines.merge(rate, lineNet, BigDecimal::add);
        }

        // 2. Ръчната отстъпка се разпределя пропорционално по ставки.
        var manualShare = shareOut(nz(manualDiscount), gross, lineDiscounts);

        var discounts = new TreeMap<BigDecimal, BigDecimal>();
        var paid = new TreeMap<BigDecimal, BigDecimal>();
        for (var rate : gross.keySet()) {
            // Never null: every gross key was also merged into lineDiscounts in the loop above.
            var discount = lineDiscounts.get(rate).add(manualShare.getOrDefault(rate, BigDecimal.ZERO));
            discounts.put(rate, discount);
            paid.put(rate, gross.get(rate).subtract(discount));
        }

        // 3. Разликата до платената сума отива към най-високата ставка с положителна сума.
        var computed = paid.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        // With no paid total given, the computed sum is used, so the gap is only its rounding to
        // cents.
        var total = saleTotal == null ? round2(computed) : round2(saleTotal);
        var gap = total.subtract(computed);
        if (gap.signum() != 0 && !paid.isEmpty()) {
            var largest = paid.keySet().stream()
                    .filter(rate -> paid.get(rate).signum() > 0)
                    .max(Comparator.naturalOrder())
                    .orElse(paid.keySet().stream().max(Comparator.naturalOrder()).orElseThrow());
            paid.merge(largest, gap, BigDecimal::add);
            // The gap added to paid is taken off the discount. This keeps gross minus discount
            // equal to paid, so the discount line absorbs it.
            discounts.merge(largest, gap.negate(), BigDecimal::add);
        }

        // 4. Групи основа + ДДС, редове за отстъпка и закръгляне.
        var groups = new ArrayList<Group>();
        for (var rate : gross.keySet()) {
            var grossPaid = paid.get(rate);
            var base = withoutVat(grossPaid, rate);
            groups.add(new Group(rate, base, grossPaid.subtract(base)));

            var discountNet = withoutVat(discounts.get(rate), rate);
            // A zero discount adds no line, but discountNet of zero still feeds the rounding
            // below.
            if (discounts.get(rate).signum() != 0) {
                lines.add(new Line("Отстъпка", BigDecimal.ONE, false,
                        discountNet.negate(), rate, discountNet.negate(), true));
            }
            // Line nets are each rounded to cents, so the group base can drift. Two lines of 1.00
            // at 20% give 0.83 + 0.83 = 1.66, while the group base of 2.00 is 1.67. The 0.01 goes
            // on a rounding line.
            var rounding = base.subtract(netOfLines.get(rate).subtract(discountNet));
            if (rounding.signum() != 0) {
                lines.add(new Line("Заокръгляване", BigDecimal.ONE, false,
                        rounding, rate, rounding, true));
            }
        }

        var totalBase = groups.stream().map(Group::base).reduce(BigDecimal.ZERO, BigDecimal::add);
        var totalVat = groups.stream().map(Group::vat).reduce(BigDecimal.ZERO, BigDecimal::add);
        return new Split(lines, groups, round2(totalBase), round2(totalVat), total);
    }

    /**
     * Разпределя сумата пропорционално на остатъка по ставки след отстъпките по редове;
     * остатъкът от закръглянето отива към най-високата ставка с положителна сума.
     */
    private static Map<BigDecimal, BigDecimal> shareOut(BigDecimal discount,
                                                        Map<BigDecimal, BigDecimal> gross,
                                                        Map<BigDecimal, BigDecimal> lineDiscounts) {
        var shares = new TreeMap<BigDecimal, BigDecimal>();
        if (discount.signum() == 0 || gross.isEmpty()) {
            return shares;
        }
        var left = new TreeMap<BigDecimal, BigDecimal>();
        gross.forEach((rate, amount) -> left.put(rate, amount.subtract(lineDiscounts.get(rate))));
        var all = left.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        var largest = left.keySet().stream()
                .filter(rate -> left.get(rate).signum() > 0)
                .max(Comparator.naturalOrder())
                .orElse(left.keySet().stream().max(Comparator.naturalOrder()).orElseThrow());

        var given = BigDecimal.ZERO;
        for (var e : left.entrySet()) {
            // If the remainders sum to zero, every share is zero and line 216 gives the whole
            // discount to one rate. Example: 10.00 over {9: 30, 20: 70} gives 3.00 and 7.00. The
            // leftover from rounding goes to the highest positive rate.
            var share = all.signum() == 0 ? BigDecimal.ZERO
                    : discount.multiply(e.getValue()).divide(all, 2, RoundingMode.HALF_UP);
            shares.put(e.getKey(), share);
            given = given.add(share);
        }
        shares.merge(largest, discount.subtract(given), BigDecimal::add);
        return shares;
    }

    /** Ставка на позицията за фактурата. */
    static BigDecimal rateOf(SaleLine line) {
        if (line.getVatPercent() == null) {
            return STANDARD_RATE;
        }
        var rate = line.getVatPercent().stripTrailingZeros();
        // A rate of 20.00 strips to 2E+1. setScale(0) turns it back into 20, so keys and printed
        // rates share one form.
        return rate.scale() < 0 ? rate.setScale(0) : rate;
    }

    /** Сумата без ДДС при дадена ставка, закръглена до стотинки. */
    static BigDecimal withoutVat(BigDecimal gross, BigDecimal rate) {
        // Example: 12.00 at 20% gives 1200 / 120 = 10.00.
        return gross.multiply(HUNDRED).divide(HUNDRED.add(rate), 2, RoundingMode.HALF_UP);
    }

    private static BigDecimal stripTo2(BigDecimal value) {
        // Без излишни нули, но с поне два знака след запетаята.
        var stripped = value.stripTrailingZeros();
        return stripped.scale() < 2 ? stripped.setScale(2) : stripped;
    }

    private static BigDecimal round2(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
