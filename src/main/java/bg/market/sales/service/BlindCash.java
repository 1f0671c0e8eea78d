package bg.market.sales.service;

import bg.market.sales.dto.ShiftReportResponse;
import bg.market.sales.security.AuthenticatedUser;

/**
 * Blind cash counting: a caller that cannot see everything and asks for the
 * blind view gets the shift report without the sums that tell what the
 * drawer should hold.
 */
public final class BlindCash {

    /** The request header asking for the blind view, under its two names. */
    public static final String HEADER = "X-Market-Blind-Cash";
    public static final String HEADER_NEW = "X-CTRL36-Blind-Cash";

    private BlindCash() {
    }

    /** The first header value when present, else the second. */
    public static String either(String old, String renamed) {
        // When both headers are sent, the old name wins.
        return old != null ? old : renamed;
    }

    /** The report a caller may read: with the blind header set to "1" and no
     *  right to see all, the expected and difference sums are blanked, while
     *  the starting and counted amounts stay. */
    public static ShiftReportResponse forCaller(ShiftReportResponse report, AuthenticatedUser user, String header) {
        // A null report passes through as it is. A caller who sees all, or any header other than
        // "1" after trimming, gets the full report.
        if (report == null || CashierBills.seesAll(user)
                || !"1".equals(header == null ? null : header.trim())) {
            return report;
        }
        // These are positional arguments, so each null must stay aligned with the record's
        // component order. Only the start and counted amounts, the opening and closing data, the
        // drawer openings and the non-fiscal count survive. Each cash count keeps its time,
        // author, counted amount and note.
        return new ShiftReportResponse(report.shiftId(), report.registerId(), report.status(),
                report.openedBy(), report.openedAt(), report.startingCashAmount(),
                null, null, null, null, null,
                null, null, report.countedCashAmount(), null,
                report.closedBy(), report.closedAt(), report.drawerOpenings(),
                report.cashCounts() == null ? null : report.cashCounts().stream()
                        .map(c -> new ShiftReportResponse.CashCountResponse(
                                c.countedAt(), c.countedBy(), null, c.countedCashAmount(), null, c.note()))
                        .toList(),
                null,
                null, report.nonFiscalSalesCount(), null);
    }

}
