/*
 * Reports markdown sales of a location over a date range: Saved holds the totals and a list of Day
 * breakdowns, each with line count, quantity, revenue, value at the previous price, markdown loss,
 * cost and a count of lines without cost.
 */
package bg.market.sales.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

public final class MarkdownSalesDtos {

  private MarkdownSalesDtos() {
  }

  public record Saved(
    UUID locationId,
    LocalDate from,
    LocalDate to,
    int lines,
    BigDecimal quantity,
    BigDecimal revenue,
    BigDecimal atPrevious,
    BigDecimal markdownLoss,
    BigDecimal cost,
    int linesWithoutCost,
    List<Day> days
  ) {
  }

  public record Day(
    LocalDate day,
    int lines,
    BigDecimal quantity,
    BigDecimal revenue,
    BigDecimal atPrevious,
    BigDecimal markdownLoss,
    BigDecimal cost,
    int linesWithoutCost
  ) {
  }
}
