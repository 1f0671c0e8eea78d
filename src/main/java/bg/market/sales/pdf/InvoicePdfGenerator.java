/*
 * Builds an A4 invoice PDF in memory from an InvoiceDocument and returns its bytes. generate loads
 * a regular and a bold font through PdfFonts, then adds content in a fixed order: centred title
 * block, parties table, line table, per-rate totals, amount in words, an optional zero-rate basis
 * line, payment and receipt lines, and a borderless signature row. The line table, the totals and
 * the amount in words all read doc.split(), so the printed figures come from that one object and
 * nothing is recomputed here. Any failure while building is rethrown as an IllegalStateException.
 */
package bg.market.sales.pdf;

import bg.market.sales.service.InvoiceVat;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Генерира фактура (оригинал) като PDF от {@link InvoiceDocument}.
 *
 * <p>Никакви изчисления тук: разбивката по ставки идва готова в
 * {@link InvoiceDocument#split()}. Генераторът само подрежда цифрите.</p>
 */
@Component
public class InvoicePdfGenerator {

    /**
     * Dates are shown in the Sofia zone, so an instant late in the UTC day can fall on the next
     * local day; for example, 22:30 UTC in winter (UTC+2) prints as the following day's date.
     */
    private static final ZoneId SOFIA = ZoneId.of("Europe/Sofia");
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(SOFIA);
    /**
     * Used only by receiptLine, where the receipt time is shown to the minute.
     */
    private static final DateTimeFormatter DAY_TIME =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(SOFIA);

    /**
     * Background of the header cells built by shaded().
     */
    private static final Color HEADER_GREY = new Color(232, 234, 237);

    /**
     * Passed to PdfFonts as the first regular-font candidate and as the base name from which a
     * bold file name is derived.
     */
    private final String configuredFontPath;

    /**
     * When the property is unset, the default points at the Windows Arial file.
     */
    public InvoicePdfGenerator(@Value("${sales.pdf.font-path:C:/Windows/Fonts/arial.ttf}")
                               String configuredFontPath) {
        this.configuredFontPath = configuredFontPath;
    }

    public byte[] generate(InvoiceDocument doc) {
        try {
            // Fonts are loaded again on every call. If no bold file is found, the regular font is
            // reused and the bold styles simply render unbolded.
            BaseFont regular = PdfFonts.loadUnicodeFont(configuredFontPath);
            BaseFont bold = PdfFonts.loadBoldFont(configuredFontPath, regular);
            Font title = new Font(bold, 20);
            Font original = new Font(bold, 11);
            Font strong = new Font(bold, 10);
            Font normal = new Font(regular, 9);
            Font header = new Font(bold, 8);
            Font cell = new Font(regular, 8.5f);
            Font cellBold = new Font(bold, 9);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A4 with a 36-point (half-inch) margin on every side.
            Document pdf = new Document(PageSize.A4, 36, 36, 36, 36);
            // The writer has to be bound to the document before open(), or nothing is written to
            // out.
            PdfWriter.getInstance(pdf, out);
            pdf.addTitle("Фактура " + doc.number());
            pdf.addCreator("CTRL36");
            pdf.open();

            Paragraph heading = new Paragraph("ФАКТУРА", title);
            heading.setAlignment(Element.ALIGN_CENTER);
            pdf.add(heading);
            Paragraph originalMark = new Paragraph("ОРИГИНАЛ", original);
            originalMark.setAlignment(Element.ALIGN_CENTER);
            pdf.add(originalMark);
            Paragraph number = new Paragraph("№ " + doc.number(), strong);
            number.setAlignment(Element.ALIGN_CENTER);
            number.setSpacingBefore(4);
            pdf.add(number);

            Paragraph dates = new Paragraph("Дата на издаване: " + DAY.format(doc.issuedAt())
                    + "     Дата на данъчното събитие: " + DAY.format(doc.taxEventAt()), normal);
            dates.setAlignment(Element.ALIGN_CENTER);
            dates.setSpacingAfter(10);
            pdf.add(dates);

            // The parties, lines and totals tables are appended in this order, which is their
            // order on the page.
            pdf.add(parties(doc, header, normal, strong));
            pdf.add(lines(doc.split(), header, cell));
            pdf.add(totals(doc.split(), cell, cellBold));

            // Uses the same split total as the final "Сума за плащане" row, so the words and the
            // figure cannot disagree.
            Paragraph words = new Paragraph("Словом: " + AmountInWords.euro(doc.split().total()), normal);
            words.setSpacingBefore(6);
            pdf.add(words);

            // A null result means no group has a 0 % rate, and the paragraph is left out entirely.
            String basis = zeroRateBasisLine(doc);
            if (basis != null) {
                Paragraph zero = new Paragraph(basis, normal);
                zero.setSpacingBefore(6);
                pdf.add(zero);
            }

            Paragraph payment = new Paragraph("Начин на плащане: " + doc.payment(), normal);
            payment.setSpacingBefore(8);
            pdf.add(payment);

            pdf.add(new Paragraph(receiptLine(doc), normal));

            PdfPTable signatures = new PdfPTable(2);
            signatures.setWidthPercentage(100);
            signatures.setSpacingBefore(28);
            signatures.addCell(plain("Получил: ............................................", normal));
            // A null issuer leaves only the label and the dotted line for a handwritten name.
            signatures.addCell(plain("Съставил: " + (doc.issuedBy() == null ? "" : doc.issuedBy())
                    + "  ..............................", normal));
            pdf.add(signatures);

            // close() finishes the PDF structure in out, so the bytes must be taken only after it.
            pdf.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Font, iText and formatting errors alike end here, and the cause's message is copied
            // into the new one.
            throw new IllegalStateException("Фактурата не може да се състави като PDF: " + e.getMessage(), e);
        }
    }

    /**
     * Ред с основанието за нулева ставка или {@code null}, ако в документа няма
     * група с 0 % ДДС. Без зададено основание се ползва общ текст.
     */
    static String zeroRateBasisLine(InvoiceDocument doc) {
        // signum() is used instead of equals, so rates stored as 0, 0.0 or 0.00 all count as zero.
        boolean zero = doc.split().groups().stream().anyMatch(g -> g.vatPercent().signum() == 0);
        if (!zero) return null;
        // A null or whitespace-only basis falls back to the generic statutory wording.
        String basis = (doc.zeroRateBasis() == null || doc.zeroRateBasis().isBlank())
                ? "Доставка с нулева ставка на ДДС съгласно ЗДДС"
                : doc.zeroRateBasis();
        return "Основание за прилагане на нулева ставка (ДДС 0 %): " + basis;
    }

    /**
     * Ред, който свързва фактурата с фискалния бон: фискален номер, вътрешен
     * номер и дата на бона, когато са налични.
     */
    static String receiptLine(InvoiceDocument doc) {
        // A blank fiscal number is printed as "без фискален №". For example, fiscal "123",
        // internal 45 and no receipt time give "Към фискален бон № 123 / вътрешен № 45".
        String fiscal = (doc.fiscalReceiptNumber() == null || doc.fiscalReceiptNumber().isBlank())
                ? "без фискален №" : "№ " + doc.fiscalReceiptNumber();
        // Only null is checked here, so an empty internal number still prints its label.
        String internal = doc.receiptNumber() == null ? "" : " / вътрешен № " + doc.receiptNumber();
        String date = doc.receiptAt() == null ? "" : " от " + DAY_TIME.format(doc.receiptAt());
        return "Към фискален бон " + fiscal + internal + date;
    }

    /**
     * A shaded header row and then one content row, with buyer on the left and seller on the
     * right. The receiver line is labelled "Получил" for the buyer and "МОЛ" for the seller.
     */
    private static PdfPTable parties(InvoiceDocument doc, Font header, Font normal, Font strong) {
        PdfPTable table = new PdfPTable(2);
        table.setWidthPercentage(100);
        table.setSpacingAfter(10);
        table.addCell(shaded("ПОЛУЧАТЕЛ", header));
        table.addCell(shaded("ДОСТАВЧИК", header));
        table.addCell(party(doc.buyer(), "Получил", normal, strong));
        table.addCell(party(doc.seller(), "МОЛ", normal, strong));
        return table;
    }

    private static PdfPCell party(InvoiceDocument.Party party, String receiverLabel,
                                  Font normal, Font strong) {
        PdfPCell cell = new PdfPCell();
        cell.setPadding(6);
        // A missing party still yields a padded cell, so the two-column row stays complete.
        if (party == null) return cell;
        cell.addElement(new Paragraph(party.name() == null ? "" : party.name(), strong));
        // The identifier line appears only when idNumber is set, and its label defaults to "ЕИК".
        if (party.idNumber() != null) {
            cell.addElement(new Paragraph((party.idLabel() == null ? "ЕИК" : party.idLabel())
                    + ": " + party.idNumber(), normal));
        }
        // The VAT line is always printed, with "-" standing in for a missing or blank number.
        cell.addElement(new Paragraph("ДДС №: "
                + (party.vatNumber() == null || party.vatNumber().isBlank() ? "-" : party.vatNumber()), normal));
        if (party.address() != null && !party.address().isBlank()) {
            cell.addElement(new Paragraph("Адрес: " + party.address(), normal));
        }
        if (party.receiver() != null && !party.receiver().isBlank()) {
            cell.addElement(new Paragraph(receiverLabel + ": " + party.receiver(), normal));
        }
        return cell;
    }

    private static PdfPTable lines(InvoiceVat.Split split, Font header, Font cell) throws Exception {
        // Relative widths summing to 94 for the seven columns named below; the name column gets
        // 40/94, about 43 % of the width.
        PdfPTable table = new PdfPTable(new float[]{4, 40, 9, 7, 13, 7, 14});
        table.setWidthPercentage(100);
        // The title row repeats at the top of each page when the table breaks across pages.
        table.setHeaderRows(1);
        for (String title : new String[]{"№", "Наименование на стоката", "Количество", "Мярка",
                "Ед. цена без ДДС", "ДДС %", "Стойност без ДДС"}) {
            PdfPCell h = shaded(title, header);
            h.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.addCell(h);
        }
        // Discount lines leave number, quantity, unit and unit price empty but still show VAT %
        // and net amount. Lines product, discount, product are numbered 1, blank, 2.
        int n = 0;
        for (InvoiceVat.Line line : split.lines()) {
            // Редовете с отстъпка не получават пореден номер.
            String num = line.discount() ? "" : Integer.toString(++n);
            table.addCell(right(num, cell));
            table.addCell(left(line.name() == null ? "" : line.name(), cell));
            table.addCell(right(line.discount() ? "" : quantity(line), cell));
            // Weighted goods are measured in kilograms; everything else is counted in pieces.
            table.addCell(left(line.discount() ? "" : line.weighted() ? "кг" : "бр.", cell));
            table.addCell(right(line.unitPriceNet() == null || line.discount()
                    ? "" : money(line.unitPriceNet()), cell));
            table.addCell(right(InvoiceDocument.percent(line.vatPercent()), cell));
            table.addCell(right(money(line.amountNet()), cell));
        }
        return table;
    }

    private static PdfPTable totals(InvoiceVat.Split split, Font cell, Font cellBold)
            throws Exception {
        // Two columns in a 70:16 ratio inside a table at 60 % of the page width, aligned to the
        // right edge.
        PdfPTable table = new PdfPTable(new float[]{70, 16});
        table.setWidthPercentage(60);
        table.setHorizontalAlignment(Element.ALIGN_RIGHT);
        table.setSpacingBefore(6);
        // Two rows per VAT group, base then VAT, in the split's group order, followed by the three
        // bold grand totals.
        for (InvoiceVat.Group group : split.groups()) {
            String rate = InvoiceDocument.percent(group.vatPercent()) + " %";
            table.addCell(right("Данъчна основа " + rate + ":", cell));
            table.addCell(right(money(group.base()), cell));
            table.addCell(right("ДДС " + rate + ":", cell));
            table.addCell(right(money(group.vat()), cell));
        }
        table.addCell(right("Общо данъчна основа:", cellBold));
        table.addCell(right(money(split.totalBase()), cellBold));
        table.addCell(right("Общо ДДС:", cellBold));
        table.addCell(right(money(split.totalVat()), cellBold));
        table.addCell(right("Сума за плащане (€):", cellBold));
        table.addCell(right(money(split.total()), cellBold));
        return table;
    }

    private static PdfPCell shaded(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBackgroundColor(HEADER_GREY);
        cell.setPadding(4);
        return cell;
    }

    private static PdfPCell left(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setPadding(3);
        return cell;
    }

    private static PdfPCell right(String text, Font font) {
        PdfPCell cell = left(text, font);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        return cell;
    }

    private static PdfPCell plain(String text, Font font) {
        PdfPCell cell = new PdfPCell(new Phrase(text, font));
        cell.setBorder(Rectangle.NO_BORDER);
        return cell;
    }

    /**
     * Суми с поне 2 и до 4 знака след десетичния разделител, закръглени HALF_UP.
     */
    static String money(BigDecimal value) {
        // A null amount yields an empty cell rather than an error.
        if (value == null) return "";
        // Десетичният разделител е запетая, хилядите се отделят с интервал.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator(' ');
        // At least two and at most four decimals: 1234.5 prints as "1 234,50", 0.12345 rounds
        // HALF_UP to "0,1235", and 12.3456789 becomes "12,3457".
        DecimalFormat format = new DecimalFormat("#,##0.00##", symbols);
        format.setRoundingMode(java.math.RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * Количеството е с 3 знака за претеглени стоки; за останалите се махат
     * излишните нули.
     */
    private static String quantity(InvoiceVat.Line line) {
        // A missing quantity leaves the cell empty.
        if (line.quantity() == null) return "";
        // Weighted 1.5 becomes "1,500". Non-weighted 2.000 becomes "2" and 2.50 becomes "2,5".
        BigDecimal q = line.weighted()
                ? line.quantity().setScale(3, java.math.RoundingMode.HALF_UP)
                : line.quantity().stripTrailingZeros();
        // stripTrailingZeros turns 100 into 1E+2 with scale -2, and resetting the scale to 0
        // restores it to 100.
        if (q.scale() < 0) q = q.setScale(0);
        // Десетичният разделител и тук е запетая.
        return q.toPlainString().replace('.', ',');
    }
}
