/*
 * Turns a FoodSafetyDocument into the bytes of a landscape A4 PDF with OpenPDF. generate writes
 * the title, company, archive or preview, and summary lines, then handles each section in order.
 * It builds the section's table first, using table when no width plan is given and plannedTable
 * otherwise, so the table's first rows can be measured to decide whether to start a new page
 * before the heading. plannedTable sizes its columns through widestWord and fit, and both builders
 * add detail lines through details. The footer page event draws one shared template on every page
 * and fills in the page total only when the document closes.
 */
package bg.market.sales.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Draws the daily-journal file from a {@link FoodSafetyDocument}.
 *
 * <p>The document opens with a title, the company lines, an archive or preview line and a summary
 * of journals, entries, unfilled checks and deviations. Each section follows with a numbered
 * heading, its schedule and limits, and either its table or its empty text. A section without
 * records keeps its heading plus one line; a row with a status draws a single row spanning the
 * data columns. At the end sit the two signature rows of the self-control plan.
 */
@Component
public class FoodSafetyPdfGenerator {

    public static final String NOT_FILLED = "НЕ Е ПОПЪЛНЕНО";
    public static final String NOT_FINISHED = "НЕ Е ДОВЪРШЕНО";

    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    /**
     * The zone lets this formatter print instant values, which carry no calendar fields of their
     * own, as Sofia local time; DAY has no zone and is used for the plain date.
     */
    private static final DateTimeFormatter DAY_TIME =
        DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);
    /**
     * Gives the Bulgarian weekday name in the subtitle.
     */
    private static final Locale BULGARIAN = Locale.forLanguageTag("bg-BG");

    private static final Color HEADER_GREY = new Color(232, 234, 237);
    private static final Color MISSED_BACKGROUND = new Color(253, 236, 234);
    private static final Color RED = new Color(180, 35, 24);
    private static final Color MUTED = new Color(95, 99, 104);

    /**
     * Path of the TrueType font used for every text; both the regular and bold faces are loaded
     * from it on each generate call.
     */
    private final String configuredFontPath;

    /** Room for a section heading and its about line above the first table rows. */
    static final float HEADING_ROOM = 58f;
    /** Room needed by a section that has no table. */
    static final float EMPTY_START = 68f;
    private static final float SIDE_PADDING = 3f;

    /**
     * Spring fills the path from sales.pdf.font-path and falls back to the Windows Arial path when
     * the property is absent.
     */
    public FoodSafetyPdfGenerator(@Value("${sales.pdf.font-path:C:/Windows/Fonts/arial.ttf}") String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    /**
     * Returns the complete PDF in memory; any failure, including font loading and layout errors,
     * comes out as an IllegalStateException carrying the cause's message.
     */
    public byte[] generate(FoodSafetyDocument doc) {
        try {
            BaseFont regular = PdfFonts.loadUnicodeFont(configuredFontPath);
            BaseFont bold = PdfFonts.loadBoldFont(configuredFontPath, regular);

            Font title = new Font(bold, 14f);
            Font subtitle = new Font(bold, 11f);
            Font normal = new Font(regular, 8f);
            Font muted = new Font(regular, 7.5f, Font.NORMAL, MUTED);
            Font sectionFont = new Font(bold, 10f);
            Font header = new Font(bold, 7f);
            Font plannedHeader = new Font(bold, 7.5f);
            Font cell = new Font(regular, 7.5f);
            Font cellRed = new Font(bold, 7.5f, Font.NORMAL, RED);
            Font missed = new Font(bold, 8f, Font.NORMAL, RED);
            Font previewFont = new Font(bold, 9f, Font.NORMAL, RED);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Landscape A4 with margins of 28 left and right, 30 top and 38 bottom; the larger
            // bottom margin leaves room for the footer drawn below it.
            Document document = new Document(PageSize.A4.rotate(), 28, 28, 30, 38);
            PdfWriter writer = PdfWriter.getInstance(document, out);
            String footer = "Дневници БАБХ · " + DAY.format(doc.date())
                + (doc.archived()
                    ? " · архив, версия " + doc.version()
                    : " · преглед, не е архивиран");
            // The event has to be registered before open, because its onOpenDocument creates the
            // page-total template.
            writer.setPageEvent(new PageFooter(regular, footer));
            // Metadata is set before open, since the PDF info entries are written when the
            // document opens.
            document.addTitle("Дневници БАБХ " + DAY.format(doc.date()));
            document.addCreator("CTRL36");
            document.open();

            document.add(new Paragraph("ДНЕВНИЦИ ЗА САМОКОНТРОЛ (БАБХ)", title));
            String weekday = doc.date().getDayOfWeek().getDisplayName(TextStyle.FULL, BULGARIAN);
            document.add(new Paragraph("за " + DAY.format(doc.date()) + ", " + weekday, subtitle));
            for (String line : doc.companyLines()) {
                document.add(new Paragraph(line, normal));
            }
            // Archived files name their version, creation time and, when present, author and
            // reason; a missing author or reason is left out without a separator. Previews get a
            // red line instead.
            if (doc.archived()) {
                document.add(new Paragraph(
                    "Архив, версия " + doc.version() + " · създаден на "
                        + DAY_TIME.format(doc.generatedAt())
                        + (doc.generatedBy() == null ? "" : " от " + doc.generatedBy())
                        + (doc.reason() == null ? "" : " · " + doc.reason()), muted));
            } else {
                document.add(new Paragraph(
                    "ПРЕГЛЕД - не е архивиран · към " + DAY_TIME.format(doc.generatedAt()), previewFont));
            }
            document.add(new Paragraph(
                "Дневници: " + doc.journals() + " · записи: " + doc.entries()
                    + " · непопълнени проверки: " + doc.unfilled()
                    + " · отклонения: " + doc.deviations(), normal));

            // The ordinal counts the sections as they are laid out.
            int number = 0;
            for (FoodSafetyDocument.Section section : doc.sections()) {
                number++;
                // Content width between the margins; the same value is used to measure the table
                // and, in plannedTable, as the total that fit distributes.
                float width = document.right() - document.left();
                // The table is built before the heading is added, so its first rows can be
                // measured for the page-break check; it stays null when the section has no rows.
                PdfPTable built = section.rows().isEmpty()
                    ? null
                    : section.widths() == null
                        ? table(section, header, cell, cellRed, missed)
                        : plannedTable(section, plannedHeader, cell, cellRed, missed, width);
                // Only sections with a code or a width plan are checked for a break; other
                // sections simply continue wherever the previous one ended.
                if (section.code() != null || section.widths() != null) {
                    // Move to a new page when the heading and the first rows would not fit.
                    float need = EMPTY_START;
                    if (built != null) {
                        // Row heights depend on the column widths, so the total width must be set
                        // before getRowHeight can report them. need is 58 plus the header row plus
                        // the first data row, if there is one.
                        built.setTotalWidth(width);
                        need = HEADING_ROOM + built.getRowHeight(0)
                            + (built.size() > 1 ? built.getRowHeight(1) : 0);
                    }
                    float page = document.top() - document.bottom();
                    float available = writer.getVerticalPosition(true) - document.bottom();
                    // The second test stops a break on a page that is still empty: in landscape
                    // A4, page is 595 - 30 - 38 = 527, so a fresh page with 527 available never
                    // breaks again, even when need is larger.
                    if (need > available && available < page - 1f) {
                        document.newPage();
                    }
                }
                // For example "3. Title – CODE"; without a code only the number and title appear.
                Paragraph heading = new Paragraph(number + ". " + section.title()
                    + (section.code() == null ? "" : " – " + section.code()), sectionFont);
                heading.setSpacingBefore(10f);
                heading.setKeepTogether(true);
                document.add(heading);

                // Schedule and limits share one muted line joined by " · "; the line is left out
                // when both are null.
                List<String> about = new ArrayList<>();
                if (section.scheduleText() != null) {
                    about.add(section.scheduleText());
                }
                if (section.limitsText() != null) {
                    about.add(section.limitsText());
                }
                if (!about.isEmpty()) {
                    document.add(new Paragraph(String.join(" · ", about), muted));
                }

                if (section.rows().isEmpty()) {
                    Paragraph empty = new Paragraph(section.emptyText(), cell);
                    empty.setSpacingBefore(3f);
                    document.add(empty);
                } else {
                    // built is not null here, because it was created whenever rows is not empty.
                    document.add(built);
                }
                if (!section.attachments().isEmpty()) {
                    document.add(new Paragraph("Приложения: "
                        + String.join("; ", section.attachments()), muted));
                }
            }

            // Two borderless cells side by side; keepTogether moves the whole block to the next
            // page instead of splitting it.
            PdfPTable signatures = new PdfPTable(2);
            signatures.setWidthPercentage(100);
            signatures.setSpacingBefore(24f);
            signatures.setKeepTogether(true);
            signatures.addCell(signatureCell(
                "Проверил (отговорник по самоконтрола): ................................................    Подпис: ....................", normal));
            signatures.addCell(signatureCell(
                "Управител: ................................................    Подпис: ....................", normal));
            document.add(signatures);

            // Closing fires the footer's onCloseDocument, which fills in the page total, and
            // flushes the writer; the bytes are complete only after this.
            document.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Неуспешно генериране на PDF на дневниците: " + e.getMessage(), e);
        }
    }

    /** A section without a width plan: time column, its own columns, then the summary columns. */
    private static PdfPTable table(FoodSafetyDocument.Section section, Font header, Font cell, Font cellRed,
                                   Font missed) throws DocumentException {
        int fields = section.columns().size();
        // Example with 3 own columns: 7 columns with relative widths 5.5, 18, 18, 18, 18, 13, 9.5.
        // The own columns share 54, and with no own columns the deviation column takes 50 instead.
        int columns = fields + 4; // time + own columns + deviation/action + completed by + signature
        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100);
        table.setSpacingBefore(4f);
        // The header row repeats at the top of every page the table spans.
        table.setHeaderRows(1);

        float[] widths = new float[columns];
        widths[0] = 5.5f;
        float fieldShare = fields == 0 ? 0 : 54f / fields;
        for (int i = 0; i < fields; i++) {
            widths[1 + i] = fieldShare;
        }
        widths[fields + 1] = fields == 0 ? 50f : 18f;
        widths[fields + 2] = 13f;
        widths[fields + 3] = 9.5f;
        table.setWidths(widths);

        table.addCell(headerCell("Час", header));
        for (String column : section.columns()) {
            table.addCell(headerCell(column, header));
        }
        table.addCell(headerCell("Отклонение / коригиращо действие", header));
        table.addCell(headerCell("Попълнил", header));
        table.addCell(headerCell("Подпис", header));

        for (FoodSafetyDocument.Row row : section.rows()) {
            table.addCell(bodyCell(row.planned() == null ? "" : row.planned(), cell, null));
            // A status row keeps the time, puts the status in one centred cell across the own
            // columns and the deviation column (fields + 1), and adds blank completed-by and
            // signature cells, so the row still fills fields + 4 columns. Missed rows are drawn
            // red on a tinted background.
            if (row.status() != null) {
                PdfPCell status = bodyCell(row.status(), row.missed() ? missed : cell,
                    row.missed() ? MISSED_BACKGROUND : null);
                status.setColspan(fields + 1);
                status.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(status);
                table.addCell(bodyCell("", cell, row.missed() ? MISSED_BACKGROUND : null));
                table.addCell(bodyCell("", cell, null));
            } else {
                // Cells go into the next free column, so the row lines up only when it has exactly
                // as many cells as the section has columns.
                for (FoodSafetyDocument.Cell value : row.cells()) {
                    table.addCell(bodyCell(value.text() == null ? "" : value.text(),
                        value.deviation() ? cellRed : cell, null));
                }
                StringBuilder corrective = new StringBuilder();
                // A deviation is marked with the "ОТКЛОНЕНИЕ. " prefix before any corrective
                // action text. Pending rows are drawn red with a tint even without a deviation.
                if (row.deviation()) {
                    corrective.append("ОТКЛОНЕНИЕ. ");
                }
                if (row.correctiveAction() != null) {
                    corrective.append(row.correctiveAction());
                }
                table.addCell(bodyCell(corrective.toString(),
                    row.deviation() || row.pending() ? cellRed : cell,
                    row.pending() ? MISSED_BACKGROUND : null));
                // Name and completion time go on separate lines of one cell; either part is left
                // out when it is null.
                String by = (row.completedBy() == null ? "" : row.completedBy())
                    + (row.completedAt() == null ? "" : "\n" + row.completedAt());
                table.addCell(bodyCell(by, cell, null));
                table.addCell(bodyCell("", cell, null));
                // Detail lines follow only rows without a status.
                details(table, row, columns, cell);
            }
        }
        return table;
    }

    /** A section that carries its own width plan, optionally with only its own columns. */
    private static PdfPTable plannedTable(FoodSafetyDocument.Section section, Font header, Font cell,
                                          Font cellRed, Font missed, float pageWidth) throws DocumentException {
        // With ownColumns the table holds just the section's columns and no time, deviation,
        // completed-by or signature columns; headers then has exactly columns entries in both
        // modes.
        boolean own = section.ownColumns();
        int fields = section.columns().size();
        int columns = own ? fields : fields + 4;
        List<String> headers = new ArrayList<>();
        if (!own) {
            headers.add("Час");
        }
        headers.addAll(section.columns());
        if (!own) {
            headers.addAll(List.of("Отклонение / коригиращо действие", "Попълнил", "Подпис"));
        }

        // Planned widths by default, but a column never gets narrower than its longest word.
        float[] minimum = new float[columns];
        for (int i = 0; i < columns; i++) {
            minimum[i] = widestWord(headers.get(i), header);
        }
        for (FoodSafetyDocument.Row row : section.rows()) {
            // Column 0 receives the planned time of status rows in both modes (see the status
            // branch below), so its minimum always considers it.
            minimum[0] = Math.max(minimum[0], widestWord(row.planned(), cell));
            // A status row spans its data columns, so it sets no per-column minimum.
            if (row.status() != null) {
                continue;
            }
            // Cell values start after the time column unless only own columns are drawn; cells
            // beyond the column count are not measured.
            int at = own ? 0 : 1;
            for (FoodSafetyDocument.Cell value : row.cells()) {
                if (at < columns) {
                    minimum[at] = Math.max(minimum[at],
                        widestWord(value.text(), value.deviation() ? cellRed : cell));
                }
                at++;
            }
            if (!own) {
                minimum[fields + 1] = Math.max(minimum[fields + 1], widestWord(row.correctiveAction(), cellRed));
                // Name and time are measured separately because they are printed on separate
                // lines.
                minimum[fields + 2] = Math.max(minimum[fields + 2],
                    Math.max(widestWord(row.completedBy(), cell), widestWord(row.completedAt(), cell)));
            }
        }
        float[] planned = new float[columns];
        for (int i = 0; i < columns; i++) {
            // Missing planned widths default to 1 and extra entries are ignored, so the plan
            // always matches the column count.
            planned[i] = i < section.widths().size() ? section.widths().get(i) : 1f;
        }

        PdfPTable table = new PdfPTable(columns);
        table.setWidthPercentage(100);
        table.setSpacingBefore(4f);
        table.setHeaderRows(1);
        // fit returns widths in points that add up to the content width, unless minimums force
        // more.
        table.setWidths(fit(planned, minimum, pageWidth));

        for (String title : headers) {
            table.addCell(headerCell(title, header));
        }

        for (FoodSafetyDocument.Row row : section.rows()) {
            if (row.status() != null) {
                table.addCell(bodyCell(row.planned() == null ? "" : row.planned(), cell, null));
                PdfPCell status = bodyCell(row.status(), row.missed() ? missed : cell,
                    row.missed() ? MISSED_BACKGROUND : null);
                // In own mode the time sits in column 0 and the status covers the rest; otherwise
                // the same fields + 1 span as in table is used, followed by two blank cells.
                status.setColspan(own ? columns - 1 : fields + 1);
                status.setHorizontalAlignment(Element.ALIGN_CENTER);
                table.addCell(status);
                if (!own) {
                    table.addCell(bodyCell("", cell, row.missed() ? MISSED_BACKGROUND : null));
                    table.addCell(bodyCell("", cell, null));
                }
                continue;
            }
            if (!own) {
                table.addCell(bodyCell(row.planned() == null ? "" : row.planned(), cell, null));
            }
            // Rows with fewer cells are padded with blank ones, so later rows stay aligned; cells
            // beyond the column count are dropped.
            for (int i = 0; i < (own ? columns : fields); i++) {
                FoodSafetyDocument.Cell value = i < row.cells().size()
                    ? row.cells().get(i) : new FoodSafetyDocument.Cell("", false);
                table.addCell(bodyCell(value.text() == null ? "" : value.text(),
                    value.deviation() || value.pending() ? cellRed : cell,
                    value.pending() ? MISSED_BACKGROUND : null));
            }
            if (!own) {
                StringBuilder corrective = new StringBuilder();
                if (row.deviation()) {
                    corrective.append("ОТКЛОНЕНИЕ. ");
                }
                if (row.correctiveAction() != null) {
                    corrective.append(row.correctiveAction());
                }
                table.addCell(bodyCell(corrective.toString(),
                    row.deviation() || row.pending() ? cellRed : cell,
                    row.pending() ? MISSED_BACKGROUND : null));
                String by = (row.completedBy() == null ? "" : row.completedBy())
                    + (row.completedAt() == null ? "" : "\n" + row.completedAt());
                table.addCell(bodyCell(by, cell, null));
                table.addCell(bodyCell("", cell, null));
            }
            details(table, row, columns, cell);
        }
        return table;
    }

    /** Breaks at whitespace and after hyphens. */
    private static final Pattern WORD_BREAK =
        Pattern.compile("\\s+|(?<=[-‐])");

    /**
     * The narrowest width at which {@code text} breaks only between words: the widest word,
     * measured in the font that will be drawn, plus what the cell padding takes away.
     */
    static float widestWord(String text, Font font) {
        // Null or blank text sets no minimum.
        if (text == null || text.isBlank()) {
            return 0;
        }
        BaseFont base = font.getBaseFont();
        float widest = 0;
        for (String word : WORD_BREAK.split(text)) {
            // Width in points at the font's size, for the face that will be drawn, so bold red
            // cells are measured in bold.
            widest = Math.max(widest, base.getWidthPoint(word, font.getSize()));
        }
        // 3pt of padding on each side and a touch for rounding.
        return widest + 6f + 1f;
    }

    /**
     * Scales the planned widths to {@code total} while honouring the per-column minimum: a column
     * that would otherwise be squeezed below its longest word is held at the minimum, and the
     * rest of the width is shared by the remaining columns, again by their planned share.
     */
    static float[] fit(float[] planned, float[] minimum, float total) {
        // Each round shares the width left after the fixed columns among the free ones, in
        // proportion to their plan, and fixes any free column that falls below its limited
        // minimum. Every round that continues fixes at least one more column, so the loop ends
        // within n + 1 rounds. Example: planned {1, 1, 6}, minimum {120, 0, 0}, total 800, so cap
        // 200. Round 0 gives 100, 100, 600 and fixes column 0 at 120. Round 1 splits 680 by 1:6
        // into about 97.1 and 582.9, nothing changes, and the sum is 800.
        int n = planned.length;
        float[] widths = new float[n];
        boolean[] fixed = new boolean[n];
        // No minimum may claim more than a quarter of the total width.
        float cap = total / 4f;
        for (int round = 0; round <= n; round++) {
            float fixedSum = 0;
            float share = 0;
            for (int i = 0; i < n; i++) {
                if (fixed[i]) {
                    fixedSum += widths[i];
                } else {
                    share += planned[i];
                }
            }
            boolean changed = false;
            for (int i = 0; i < n; i++) {
                if (fixed[i]) {
                    continue;
                }
                // When the fixed columns already use more than total, the free ones get 0 before
                // their minimum is applied, so the result can exceed total; when all planned
                // shares are 0, each free column ends at its limited minimum.
                widths[i] = share <= 0 ? 0
                    : Math.max(0, total - fixedSum) * planned[i] / share;
                float least = Math.min(minimum[i], cap);
                if (widths[i] < least) {
                    widths[i] = least;
                    fixed[i] = true;
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        return widths;
    }

    /** Detail items drawn side by side on one line under a row. */
    static final int DETAILS_PER_ROW = 3;

    private static void details(PdfPTable table, FoodSafetyDocument.Row row, int columns, Font cell) {
        if (row.details().isEmpty()) {
            return;
        }
        // The first column stays empty under each row, and the items sit across the remaining
        // columns.
        int span = columns - 1;
        List<String> items = row.details();
        // Ceiling division: for example, 7 items give 3 lines, and the last line has 1 item and
        // two blank slots.
        int lines = (items.size() + DETAILS_PER_ROW - 1) / DETAILS_PER_ROW;
        if (row.detailsTitle() != null) {
            table.addCell(detailCell(new Phrase("", cell), 1, Rectangle.LEFT));
            table.addCell(detailCell(new Phrase(row.detailsTitle(), cell), span, Rectangle.RIGHT));
        }
        // Only the outer left and right edges get borders, and only the last line adds a bottom
        // edge, so the title and all lines read as one framed block under the row.
        for (int line = 0; line < lines; line++) {
            boolean last = line == lines - 1;
            int bottom = last ? Rectangle.BOTTOM : 0;
            // A nested three-column table spreads the items equally across the spanned width.
            PdfPTable three = new PdfPTable(DETAILS_PER_ROW);
            three.setWidthPercentage(100);
            for (int k = 0; k < DETAILS_PER_ROW; k++) {
                int index = line * DETAILS_PER_ROW + k;
                PdfPCell item = new PdfPCell(new Phrase(index < items.size() ? items.get(index) : "", cell));
                item.setBorder(Rectangle.NO_BORDER);
                item.setPadding(0);
                // Cells have no padding except a 6pt gap on the right that separates neighbouring
                // items.
                item.setPaddingRight(6f);
                item.setLeading(0, 1.2f);
                three.addCell(item);
            }
            table.addCell(detailCell(new Phrase("", cell), 1, Rectangle.LEFT | bottom));
            PdfPCell holder = new PdfPCell(three);
            holder.setColspan(span);
            holder.setBorder(Rectangle.RIGHT | bottom);
            holder.setPadding(2f);
            holder.setPaddingLeft(3f);
            table.addCell(holder);
        }
    }

    private static PdfPCell detailCell(Phrase text, int colspan, int border) {
        PdfPCell c = new PdfPCell(text);
        c.setColspan(colspan);
        c.setBorder(border);
        c.setPadding(2f);
        c.setPaddingLeft(3f);
        c.setLeading(0, 1.2f);
        return c;
    }

    private static PdfPCell headerCell(String text, Font font) {
        PdfPCell c = new PdfPCell(new Phrase(text, font));
        c.setBackgroundColor(HEADER_GREY);
        // The 3pt padding on each side matches the 6pt that widestWord adds for padding.
        c.setPadding(SIDE_PADDING);
        c.setLeading(0, 1.2f);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        return c;
    }

    private static PdfPCell bodyCell(String text, Font font, Color background) {
        PdfPCell c = new PdfPCell(new Phrase(text, font));
        c.setPadding(SIDE_PADDING);
        c.setPaddingBottom(4f);
        c.setLeading(0, 1.25f);
        // The 16pt minimum height keeps rows with empty or short text at the same height.
        c.setMinimumHeight(16f);
        c.setVerticalAlignment(Element.ALIGN_MIDDLE);
        if (background != null) {
            c.setBackgroundColor(background);
        }
        return c;
    }

    private static PdfPCell signatureCell(String text, Font font) {
        PdfPCell c = new PdfPCell(new Phrase(new Chunk(text, font)));
        c.setBorder(Rectangle.NO_BORDER);
        // Top padding leaves space above the dotted lines for a handwritten signature.
        c.setPaddingTop(6f);
        return c;
    }

    /** Footer with the document line on the left and "стр. X от Y" on the right. */
    private static final class PageFooter extends PdfPageEventHelper {
        private static final float SIZE = 7f;
        private final BaseFont font;
        private final String text;
        /**
         * One template is shared by every page and is written only at close, so each page shows
         * the final page count.
         */
        private PdfTemplate total;

        PageFooter(BaseFont font, String text) {
            this.font = font;
            this.text = text;
        }

        @Override
        public void onOpenDocument(PdfWriter writer, Document document) {
            // A 40 by 12 point area that holds the page total.
            total = writer.getDirectContent().createTemplate(40, 12);
        }

        @Override
        public void onEndPage(PdfWriter writer, Document document) {
            PdfContentByte cb = writer.getDirectContent();
            // Baseline 18pt below the bottom margin, so 20pt above the page edge with the 38pt
            // margin.
            float y = document.bottom() - 18;
            String page = "стр. " + writer.getPageNumber() + " от ";
            float pageWidth = font.getWidthPoint(page, SIZE);
            // The 16pt reserved after "от " is where the total template is placed, so the full
            // text ends at the right margin.
            float x = document.right() - pageWidth - 16;

            cb.saveState();
            cb.beginText();
            cb.setFontAndSize(font, SIZE);
            cb.setColorFill(MUTED);
            cb.setTextMatrix(document.left(), y);
            cb.showText(text);
            cb.setTextMatrix(x, y);
            cb.showText(page);
            cb.endText();
            cb.addTemplate(total, x + pageWidth, y);
            cb.restoreState();
        }

        @Override
        public void onCloseDocument(PdfWriter writer, Document document) {
            total.beginText();
            total.setFontAndSize(font, SIZE);
            total.setColorFill(MUTED);
            total.setTextMatrix(0, 0);
            // At close the writer has already moved past the last page, so one is subtracted; a
            // five-page file shows 5.
            total.showText(String.valueOf(writer.getPageNumber() - 1));
            total.endText();
        }
    }
}
