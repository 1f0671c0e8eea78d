/*
 * Immutable records carrying everything the PDF renderer needs: document metadata and counters,
 * the company header lines, and journal sections made of rows of cells. The shorter constructors
 * fill optional fields with defaults, so callers pass only what they use.
 */
package bg.market.sales.pdf;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

/**
 * Данните, от които се рендерира PDF-ът.
 */
public record FoodSafetyDocument(LocalDate date, boolean archived, int version, String reason,
                                 Instant generatedAt, String generatedBy,
                                 List<String> companyLines,
                                 List<Section> sections,
                                 int entries, int unfilled, int deviations, int journals) {

    /** {@code journals} е броят на секциите. */
    public FoodSafetyDocument(LocalDate date, boolean archived, int version, String reason,
                              Instant generatedAt, String generatedBy,
                              List<String> companyLines,
                              List<Section> sections,
                              int entries, int unfilled, int deviations) {
        // journals is derived as the number of sections, so sections must not be null when this
        // constructor is used.
        this(date, archived, version, reason, generatedAt, generatedBy, companyLines, sections,
                entries, unfilled, deviations, sections.size());
    }

    /**
     * code, widths and ownColumns are optional extras over the short constructor below.
     */
    public record Section(String title, String code, String scheduleText, String limitsText,
                          List<String> columns, List<Row> rows, List<String> attachments, String emptyText,
                          List<Float> widths, boolean ownColumns) {
        public Section(String title, String scheduleText, String limitsText, List<String> columns,
                       List<Row> rows, List<String> attachments, String emptyText) {
            // The short form leaves code and widths null and sets ownColumns to false.
            this(title, null, scheduleText, limitsText, columns, rows, attachments, emptyText, null, false);
        }

        /** Копие на секцията със зададен код. */
        public Section withCode(String ownerCode) {
            // Only the code changes. All other fields, including the lists, are passed through as
            // the same references.
            return new Section(title, ownerCode, scheduleText, limitsText, columns, rows, attachments, emptyText,
                    widths, ownColumns);
        }
    }

    /**
     * {@code details} — допълнителни редове под {@code detailsTitle}; null става празен списък.
     */
    public record Row(String planned, String status, boolean missed, List<Cell> cells,
                      String correctiveAction, String completedBy, String completedAt, boolean deviation,
                      boolean pending, String detailsTitle, List<String> details) {
        public Row {
            // Runs for every constructor, so details is never null afterwards, while the other
            // lists are kept as given.
            details = details == null ? List.of() : details;
        }

        public Row(String planned, String status, boolean missed, List<Cell> cells,
                   String correctiveAction, String completedBy, String completedAt, boolean deviation) {
            // pending defaults to false.
            this(planned, status, missed, cells, correctiveAction, completedBy, completedAt, deviation, false);
        }

        public Row(String planned, String status, boolean missed, List<Cell> cells,
                   String correctiveAction, String completedBy, String completedAt, boolean deviation,
                   boolean pending) {
            // Leaves no details block: a null detailsTitle and an empty details list.
            this(planned, status, missed, cells, correctiveAction, completedBy, completedAt, deviation,
                    pending, null, List.of());
        }
    }

    public record Cell(String text, boolean deviation, boolean pending) {
        public Cell(String text, boolean deviation) {
            // Builds a cell that is not pending.
            this(text, deviation, false);
        }
    }
}
