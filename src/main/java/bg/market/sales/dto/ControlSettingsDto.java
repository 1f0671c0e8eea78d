/*
 * Carries the thresholds of the Control checks as one immutable record, with Bean Validation
 * bounds on every numeric threshold and a shared fallback instance.
 */
package bg.market.sales.dto;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.time.Instant;

/**
 * The thresholds of the Control checks. The default values are in {@link #DEFAULTS}.
 */
public record ControlSettingsDto(
        @NotNull @Positive BigDecimal cashHigh,
        @NotNull @Positive BigDecimal implausibleMin,
        @NotNull @Positive BigDecimal stockThreshold,
        @Min(1) @Max(8760) int oldReturnHours,
        @Min(1) @Max(720) int backupMaxHours,
        @Min(1) @Max(10080) int syncMaxMinutes,
        @Min(100) @Max(1_000_000) int diskLowMb,
        String updatedBy,
        Instant updatedAt) {

  /**
   * Fallback values, each inside its field's validation range (for example 24 lies within 1 to
   * 8760 hours and 2048 within 100 to 1,000,000 MB); updatedBy and updatedAt are null, so the
   * defaults record no editor or edit time.
   */
  public static final ControlSettingsDto DEFAULTS = new ControlSettingsDto(
          new BigDecimal("1000.00"), new BigDecimal("100.00"), new BigDecimal("50.00"),
          24, 26, 15, 2048, null, null);
}
