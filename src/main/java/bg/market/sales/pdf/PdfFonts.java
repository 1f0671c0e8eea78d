package bg.market.sales.pdf;

import com.lowagie.text.pdf.BaseFont;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Зарежда Unicode шрифт за PDF-ите. С вградения Helvetica кирилицата
 * не се изобразява коректно, затова първо се търсят TrueType шрифтове.
 */
final class PdfFonts {

    private static final Logger log = LoggerFactory.getLogger(PdfFonts.class);

    private PdfFonts() {}

    /**
     * Намира удебелен вариант на шрифта (напр. {@code arialbd.ttf} до
     * {@code arial.ttf}). Ако няма такъв, връща подадения редовен шрифт.
     */
    static BaseFont loadBoldFont(String configuredFontPath, BaseFont regular) {
        String[] candidatePaths = {
                configuredFontPath == null || !configuredFontPath.contains("arial.ttf") ? null
                        : configuredFontPath.replace("arial.ttf", "arialbd.ttf"),
                "C:/Windows/Fonts/arialbd.ttf",
                "C:/Windows/Fonts/calibrib.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Bold.ttf"
        };
        for (String path : candidatePaths) {
            // A null configured path, or one with no arial.ttf to turn into arialbd.ttf, is skipped
            // and the fixed locations are tried.
            if (path == null) continue;
            if (new File(path).isFile()) {
                try {
                    // IDENTITY_H addresses glyphs by Unicode and EMBEDDED puts the font in the
                    // file, so Cyrillic shows without the font on the reader's machine.
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    log.warn("Не успях да заредя удебелен шрифт от {}: {}", path, e.getMessage());
                }
            }
        }
        return regular;
    }

    static BaseFont loadUnicodeFont(String configuredFontPath) {
        String[] candidatePaths = {
                configuredFontPath,
                "C:/Windows/Fonts/arial.ttf",
                "C:/Windows/Fonts/calibri.ttf",
                "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf",
                "/usr/share/fonts/truetype/liberation/LiberationSans-Regular.ttf"
        };
        for (String path : candidatePaths) {
            if (path == null) continue;
            // The first path that exists and loads wins, so the order of candidatePaths sets the
            // priority: configured path first, then Windows, then Linux locations.
            if (new File(path).isFile()) {
                try {
                    return BaseFont.createFont(path, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
                } catch (Exception e) {
                    log.warn("Не успях да заредя шрифт от {}: {}", path, e.getMessage());
                }
            }
        }
        // Без Unicode шрифт кирилицата няма да се покаже, но документът
        // пак се генерира с Helvetica.
        log.warn("Не намерих Unicode шрифт - документът ще ползва Helvetica и кирилицата няма да се изобрази коректно.");
        try {
            // Helvetica is a standard PDF font and needs no file; if even this fails, generation
            // stops.
            return BaseFont.createFont("Helvetica", "Cp1252", BaseFont.NOT_EMBEDDED);
        } catch (Exception e) {
            throw new IllegalStateException("Неуспешно зареждане дори на резервния Helvetica шрифт.", e);
        }
    }
}
