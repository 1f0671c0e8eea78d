/*
 * Validates a label-layout JSON document and throws IllegalArgumentException at the first fault it
 * finds. The check method reads the optional default name and the templates array. For each
 * template it checks that the id is unique, then checks the name, both sides, the sheet and the
 * elements, and each element's picture. The helpers share present(), which treats a missing node
 * and a JSON null alike. The only per-call state is the local set of ids.
 */
package bg.market.sales.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/**
 * The design check of the LABELS module's look: the label dictionary -- a
 * "default" template name plus a list of templates -- kept as one JSON
 * document. Absent or null nodes are tolerated where the check allows it; any
 * fault found throws, so the document is rejected whole.
 */
public final class LabelsLookRules {

	public static final String MODULE = "LABELS";

	/** The look document's schema version this build understands. */
	public static final int SUPPORTED_SCHEMA = 1;

	/**
	 * Array sizes are bounded before any iteration. MAX_NAME covers the default, id and name;
	 * MAX_WORD covers kind, align and mode; MAX_TEXT covers element text. Lengths are Java String
	 * lengths.
	 */
	public static final int MAX_TEMPLATES = 100;
	public static final int MAX_ELEMENTS = 200;
	public static final int MAX_NAME = 80;
	public static final int MAX_TEXT = 500;
	public static final int MAX_WORD = 32;
	/** The printable label envelope the look may carry, in millimetres. */
	public static final double MIN_SIDE_MM = 10;
	/**
	 * Also caps sheet margins, gaps and element positions and sizes through nonNegative, so each
	 * of them lies between 0 and 297 inclusive.
	 */
	public static final double MAX_SIDE_MM = 297;
	public static final double MAX_FONT_PT = 200;
	public static final int MAX_GRID = 100;
	/** The stored label picture (PNG in base64) must stay under this many bytes. */
	public static final int MAX_PICTURE_BYTES = 32768;

	/**
	 * The root must be non-null, since root.get is called on it directly.
	 */
	static void check(JsonNode root) {
		text(root.get("default"), "Шаблонът по подразбиране", MAX_NAME);
		var templates = root.get("templates");
		// A missing or null templates node ends the check successfully, so a document with no
		// templates passes.
		if (!present(templates)) return;
		if (!templates.isArray()) {
			throw new IllegalArgumentException("„templates“ е списък от шаблони.");
		}
		if (templates.size() > MAX_TEMPLATES) {
			throw new IllegalArgumentException("Шаблоните за етикети са най-много " + MAX_TEMPLATES + ".");
		}
		// Duplicate detection is by exact, case-sensitive id text.
		Set<String> ids = new HashSet<>();
		for (var template : templates) {
			if (!template.isObject()) {
				throw new IllegalArgumentException("Всеки шаблон за етикет е обект.");
			}
			var id = template.get("id");
			// A whitespace-only id such as "  " fails isBlank and is rejected, the same as a
			// missing or non-text id.
			if (!present(id) || !id.isTextual() || id.asText().isBlank()
					|| id.asText().length() > MAX_NAME) {
				throw new IllegalArgumentException("Всеки шаблон за етикет има id - текст до " + MAX_NAME + " знака.");
			}
			// Set.add returns false when the id was already seen, so a second template with id
			// "small" throws here.
			if (!ids.add(id.asText())) {
				throw new IllegalArgumentException("Два шаблона за етикети с едно id: „" + id.asText() + "“.");
			}
			text(template.get("name"), "Името на шаблона", MAX_NAME);
			side(template.get("widthMm"), "Широчината на етикета");
			side(template.get("heightMm"), "Височината на етикета");
			sheet(template.get("sheet"));
			elements(template.get("elements"), id.asText());
		}
	}

	private static boolean present(JsonNode node) {
		return node != null && !node.isNull();
	}

	private static void text(JsonNode node, String what, int max) {
		// Only a present value is checked; the number 5 fails isTextual and is rejected.
		if (present(node) && (!node.isTextual() || node.asText().length() > max)) {
			throw new IllegalArgumentException(what + " е текст до " + max + " знака.");
		}
	}

	// A label side is required, unlike the other fields.
	private static void side(JsonNode node, String what) {
		// Bounds are inclusive: 10 and 297 pass, 9.5 and 297.5 fail. A missing side fails too.
		if (!present(node) || !node.isNumber() || node.asDouble() < MIN_SIDE_MM
				|| node.asDouble() > MAX_SIDE_MM) {
			throw new IllegalArgumentException(what + " е от " + (int) MIN_SIDE_MM + " до " + (int) MAX_SIDE_MM + " мм.");
		}
	}

	private static void sheet(JsonNode sheet) {
		if (!present(sheet)) return;
		if (!sheet.isObject()) {
			throw new IllegalArgumentException("„sheet“ на шаблона е обект.");
		}
		for (var field : new String[] {"columns", "rows"}) {
			var node = sheet.get(field);
			// isInt rejects 2.0 and values outside int range, so "columns": 2.0 throws even though
			// it equals 2.
			if (present(node) && (!node.isInt() || node.asInt() < 1 || node.asInt() > MAX_GRID)) {
				throw new IllegalArgumentException("Колоните и редовете на листа са от 1 до " + MAX_GRID + ".");
			}
		}
		for (var field : new String[] {"leftMm", "topMm", "gapXMm", "gapYMm"}) {
			nonNegative(sheet.get(field), "Полетата на листа");
		}
		var a4 = sheet.get("a4");
		if (present(a4) && !a4.isBoolean()) {
			throw new IllegalArgumentException("„a4“ на листа е да или не.");
		}
	}

	private static void nonNegative(JsonNode node, String what) {
		// Both ends are inclusive, so 0 and 297 pass while -0.1 fails.
		if (present(node) && (!node.isNumber() || node.asDouble() < 0 || node.asDouble() > MAX_SIDE_MM)) {
			throw new IllegalArgumentException(what + " са от 0 до " + (int) MAX_SIDE_MM + " мм.");
		}
	}

	private static void elements(JsonNode elements, String templateId) {
		if (!present(elements)) return;
		if (!elements.isArray()) {
			throw new IllegalArgumentException("„elements“ на шаблон „" + templateId + "“ е списък.");
		}
		if (elements.size() > MAX_ELEMENTS) {
			throw new IllegalArgumentException("Елементите на един етикет са най-много " + MAX_ELEMENTS + ".");
		}
		for (var element : elements) {
			if (!element.isObject()) {
				throw new IllegalArgumentException("Всеки елемент на етикета е обект.");
			}
			text(element.get("kind"), "Видът на елемента", MAX_WORD);
			text(element.get("align"), "Подравняването на елемента", MAX_WORD);
			text(element.get("text"), "Текстът на елемента", MAX_TEXT);
			for (var field : new String[] {"xMm", "yMm", "wMm", "hMm"}) {
				nonNegative(element.get(field), "Мястото и размерът на елемента");
			}
			var font = element.get("fontPt");
			// The lower bound is strict: 0 is rejected and 0.5 passes. The upper bound of 200 is
			// inclusive.
			if (present(font) && (!font.isNumber() || font.asDouble() <= 0 || font.asDouble() > MAX_FONT_PT)) {
				throw new IllegalArgumentException("Шрифтът на елемента е до " + (int) MAX_FONT_PT + " pt.");
			}
			for (var field : new String[] {"bold", "showText"}) {
				var node = element.get(field);
				if (present(node) && !node.isBoolean()) {
					throw new IllegalArgumentException("„" + field + "“ на елемента е да или не.");
				}
			}
			picture(element.get("picture"));
		}
	}

	/**
	 * The standard eight-byte PNG file signature, compared against the start of the decoded
	 * picture.
	 */
	private static final byte[] PNG =
			{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};

	/**
	 * The stored label picture: a PNG carried in base64, bounded in size and
	 * recognised by its signature; the image itself is not interpreted.
	 */
	private static void picture(JsonNode picture) {
		if (!present(picture)) return;
		if (!picture.isObject()) {
			throw new IllegalArgumentException("Картинката на етикета е обект.");
		}
		var png = picture.get("png");
		if (!present(png) || !png.isTextual()) {
			throw new IllegalArgumentException("Картинката на етикета е PNG в base64.");
		}
		byte[] bytes;
		try {
			// The basic decoder rejects characters outside the base64 alphabet, including line
			// breaks. Its exception is replaced so that every picture format fault gives one
			// message.
			bytes = Base64.getDecoder().decode(png.asText());
		} catch (IllegalArgumentException notBase64) {
			throw new IllegalArgumentException("Картинката на етикета е PNG в base64.");
		}
		// The limit applies to the decoded bytes, not the base64 text. 32768 / 1024 gives the 32
		// KB shown in the message.
		if (bytes.length > MAX_PICTURE_BYTES) {
			throw new IllegalArgumentException("Картинката на етикета е най-много "
					+ (MAX_PICTURE_BYTES / 1024) + " KB.");
		}
		// Inputs shorter than the signature are rejected first. Otherwise the first eight bytes
		// must equal PNG exactly.
		if (bytes.length < PNG.length || !Arrays.equals(Arrays.copyOf(bytes, PNG.length), PNG)) {
			throw new IllegalArgumentException("Картинката на етикета е PNG в base64.");
		}
		text(picture.get("mode"), "Начинът на печат на картинката", MAX_WORD);
		var threshold = picture.get("threshold");
		// An integer percentage from 0 to 100 inclusive; 50.0 is rejected by isInt.
		if (present(threshold) && (!threshold.isInt() || threshold.asInt() < 0 || threshold.asInt() > 100)) {
			throw new IllegalArgumentException("Прагът на картинката е от 0 до 100.");
		}
	}

	/**
	 * Holds only static members, so no instance is ever made.
	 */
	private LabelsLookRules() {
	}
}
