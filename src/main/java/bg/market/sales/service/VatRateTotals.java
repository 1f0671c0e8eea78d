package bg.market.sales.service;

import bg.market.sales.dto.AccountingDtos;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Суми по ДДС ставки. Продажбите се натрупват като брутни суми и се разделят накрая
 * ({@link #ofGross}); фактурите идват вече разделени ({@link #ofInvoice}).
 *
 * <p>Всички резултати са подредени от най-високата към най-ниската ставка.
 */
final class VatRateTotals {

  private static final Comparator<BigDecimal> HIGHEST_FIRST = Comparator.reverseOrder();

  /**
   * The keys are normalized rates, so each rate appears in one fixed form. Iteration runs from the
   * highest rate down.
   */
  private final Map<BigDecimal, BigDecimal> gross = new TreeMap<>(HIGHEST_FIRST);

  /** Добавя брутните суми по групи на една продажба. */
  VatRateTotals addSale(InvoiceVat.Split split) {
    for (InvoiceVat.Group group : split.groups()) {
      // A sale is accumulated as its gross amount: base plus VAT.
      add(group.vatPercent(), group.base().add(group.vat()));
    }
    return this;
  }

  /** Добавя брутна сума към ставката. */
  VatRateTotals add(BigDecimal rate, BigDecimal amount) {
    gross.merge(normal(rate), amount, BigDecimal::add);
    return this;
  }

  /**
   * Закръгля брутната сума на 2 знака и я разделя на основа и ДДС по ставката.
   */
  List<AccountingDtos.RateAmount> ofGross() {
    List<AccountingDtos.RateAmount> amounts = new ArrayList<>();
    gross.forEach((rate, value) -> {
      // Rounding happens once on the accumulated sum, not per sale. Three sales of 0.333 give
      // 0.999, which becomes 1.00, whereas rounding each sale would give 0.99.
      BigDecimal g = value.setScale(2, RoundingMode.HALF_UP);
      BigDecimal base = InvoiceVat.withoutVat(g, rate);
      // VAT is the remainder, so base plus VAT always equals the rounded gross exactly.
      amounts.add(new AccountingDtos.RateAmount(rate, g, base, g.subtract(base)));
    });
    return amounts;
  }

  /** Сумите по ставки на фактура, с основата и ДДС-то така, както са в групите ѝ. */
  static List<AccountingDtos.RateAmount> ofInvoice(InvoiceVat.Split split) {
    List<AccountingDtos.RateAmount> amounts = new ArrayList<>();
    for (InvoiceVat.Group group : split.groups()) {
      amounts.add(new AccountingDtos.RateAmount(normal(group.vatPercent()),
          group.base().add(group.vat()), group.base(), group.vat()));
    }
    amounts.sort(Comparator.comparing(AccountingDtos.RateAmount::vatPercent, HIGHEST_FIRST));
    return amounts;
  }

  /** Сбира няколко списъка по ставки в един. */
  static List<AccountingDtos.RateAmount> sum(Collection<List<AccountingDtos.RateAmount>> lists) {
    Map<BigDecimal, AccountingDtos.RateAmount> total = new TreeMap<>(HIGHEST_FIRST);
    for (List<AccountingDtos.RateAmount> list : lists) {
      for (AccountingDtos.RateAmount a : list) {
        // The new entry carries the normalized rate, so the output never shows the caller's scale.
        total.merge(normal(a.vatPercent()),
            new AccountingDtos.RateAmount(normal(a.vatPercent()), a.gross(), a.base(), a.vat()),
            (x, y) -> new AccountingDtos.RateAmount(x.vatPercent(),
                x.gross().add(y.gross()), x.base().add(y.base()), x.vat().add(y.vat())));
      }
    }
    return new ArrayList<>(total.values());
  }

  /** {@code a - b} по ставки; ДДС-то е разликата между брутната сума и основата. */
  static List<AccountingDtos.RateAmount> minus(
      List<AccountingDtos.RateAmount> a, List<AccountingDtos.RateAmount> b) {
    Map<BigDecimal, BigDecimal[]> left = new TreeMap<>(HIGHEST_FIRST);
    for (AccountingDtos.RateAmount x : a) {
      left.merge(normal(x.vatPercent()), new BigDecimal[]{x.gross(), x.base()},
          (p, q) -> new BigDecimal[]{p[0].add(q[0]), p[1].add(q[1])});
    }
    for (AccountingDtos.RateAmount y : b) {
      // A rate present only in b comes out with negative amounts.
      left.merge(normal(y.vatPercent()), new BigDecimal[]{y.gross().negate(), y.base().negate()},
          (p, q) -> new BigDecimal[]{p[0].add(q[0]), p[1].add(q[1])});
    }
    List<AccountingDtos.RateAmount> out = new ArrayList<>();
    // VAT is recomputed as gross minus base, not taken from the inputs' VAT.
    left.forEach((rate, v) -> out.add(new AccountingDtos.RateAmount(rate, v[0], v[1], v[0].subtract(v[1]))));
    return out;
  }

  /**
   * Една форма за ставката: {@code 20.0} и {@code 20.00} са една и съща ставка, а липсващата
   * е стандартната.
   */
  static BigDecimal normal(BigDecimal rate) {
    BigDecimal r = (rate == null ? InvoiceVat.STANDARD_RATE : rate).stripTrailingZeros();
    // stripTrailingZeros turns 20.00 into 2E+1 (scale -1), and setScale(0) brings it back to 20. A
    // rate of 9.50 becomes 9.5.
    return r.scale() < 0 ? r.setScale(0) : r;
  }
}
