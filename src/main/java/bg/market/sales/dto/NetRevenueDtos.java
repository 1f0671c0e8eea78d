package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class NetRevenueDtos {

  /**
   * Only holds nested types and is never instantiated. Each ByRate splits the totals by one VAT
   * rate.
   */
  private NetRevenueDtos() {
  }

  /**
   * Net revenue of a location over a period, with a breakdown by VAT rate.
   */
  public record NetRevenue(
    UUID locationId,
    LocalDate from,
    LocalDate to,
    int bills,
    int returns,
    BigDecimal sold,
    BigDecimal returned,
    BigDecimal net,
    BigDecimal vat,
    BigDecimal netExclVat,
    List<ByRate> byRate,
    int linesWithoutVat
  ) {
  }

  /**
   * One VAT rate of the breakdown.
   */
  public record ByRate(
    BigDecimal rate,
    BigDecimal sold,
    BigDecimal returned,
    BigDecimal netExclVat,
    BigDecimal vat
  ) {
  }
}
