package bg.market.sales.haccp;

import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.service.JournalForms;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Findings of the HACCP journal check, sorted by level, with the fixes they offer.
 */
final class HaccpJournalCheck {

	private static final List<String> LEVELS = List.of("SERIOUS", "LEGAL", "WARNING", "INFO");

	private static final Locale BG = Locale.forLanguageTag("bg");

	/** What a fix does: its kind, the journal and key it touches, limits and fields to add. */
	record FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max,
			List<FoodSafetyDtos.JournalField> fields) {

		FixAction {
			// A null list becomes empty, and the list is copied, so later changes by the caller do
			// not reach the action.
			fields = fields == null ? List.of() : List.copyOf(fields);
		}

		FixAction(String kind, UUID journalId, String key, BigDecimal min, BigDecimal max) {
			this(kind, journalId, key, min, max, List.of());
		}
	}

	/** A unit of a journal, with its cold-unit data, if any. */
	record Point(JournalResponse journal, FoodSafetyDtos.JournalUnitDto unit, HaccpDtos.ColdUnitDto data) {

		String purpose() {
			return data == null ? null : data.purpose();
		}

		String label() {
			return JournalForms.unitLabel(unit.name());
		}
	}

	/** The collected findings: rows, fix actions keyed by fix id, and the plan facts. */
	record Outcome(List<HaccpDtos.JournalCheckRow> rows, Map<String, FixAction> fixes, boolean activitiesKnown,
			boolean profileSaved, HaccpJournalPlan.Facts facts) {

		HaccpDtos.JournalCheckResponse response(Instant at, Integer edition) {
			// INFO rows are not counted.
			int serious = count("SERIOUS");
			int legal = count("LEGAL");
			return new HaccpDtos.JournalCheckResponse(at, activitiesKnown, edition, serious, legal,
					count("WARNING"), rows);
		}

		/** The first finding that is not info, or null. */
		HaccpDtos.JournalCheckRow top() {
			// rows are already sorted by level, so this is the most serious finding.
			return rows.stream().filter(r -> !"INFO".equals(r.level())).findFirst().orElse(null);
		}

		private int count(String level) {
			return (int) rows.stream().filter(r -> level.equals(r.level())).count();
		}
	}

	private static final class Rows {
		private final List<HaccpDtos.JournalCheckRow> rows = new ArrayList<>();
		private final Map<String, FixAction> fixes = new LinkedHashMap<>();
		private final boolean singleTill;

		Rows(boolean singleTill) {
			this.singleTill = singleTill;
		}

		boolean staleRisk(JournalResponse j) {
			return !singleTill && HaccpJournalPlan.beforeV31(j);
		}

		void add(String level, String code, String title, String why, UUID journalId,
				String journalName, String step, boolean journals) {
			add(level, code, title, why, journalId, journalName, step, journals, null, null);
		}

		void add(String level, String code, String title, String why, UUID journalId,
				String journalName, String step, boolean journals, HaccpDtos.JournalCheckFix fix,
				FixAction action) {
			rows.add(new HaccpDtos.JournalCheckRow(code, level, title, why, journalId, journalName, step,
					journals, fix));
			// A fix without an action still shows on its row but gets no entry in fixes. A
			// repeated fix id replaces the earlier action.
			if (fix != null && action != null) {
				fixes.put(fix.id(), action);
			}
		}

		Outcome outcome(boolean activitiesKnown, boolean profileSaved, HaccpJournalPlan.Facts facts) {
			List<HaccpDtos.JournalCheckRow> sorted = new ArrayList<>(rows);
			// List.sort is stable, so rows of one level keep the order they were added in. A level
			// missing from LEVELS gets index -1 and sorts ahead of SERIOUS.
			sorted.sort(Comparator.comparingInt(r -> LEVELS.indexOf(r.level())));
			// Map.copyOf rejects a null fix id and does not keep the insertion order of the
			// LinkedHashMap.
			return new Outcome(List.copyOf(sorted), Map.copyOf(fixes), activitiesKnown, profileSaved,
					facts);
		}
	}

	/** Legal notices for the answers changed since the given edition. */
	private static void legal(Rows out, Profile now, Integer edition, JsonNode editionAnswers,
			HaccpFoodGroups groups, String word) {
		// Without a previous edition to compare with, no legal rows are added.
		if (edition == null || editionAnswers == null || !editionAnswers.isObject()) {
			return; // no edition to compare with
		}
		Profile before = Profile.of(editionAnswers);
		String since = " след " + word + " " + edition;
		List<String> added = now.foodGroups().stream()
				.filter(c -> !before.foodGroups().contains(c)).toList();
		List<String> removed = before.foodGroups().stream()
				.filter(c -> !now.foodGroups().contains(c)).toList();
		if (!added.isEmpty() || !removed.isEmpty()) {
			out.add("LEGAL", "NOTIFY_FOOD_GROUPS",
					"Групите храни са променени" + since + " - уведоми ОДБХ до 3 работни дни.",
					(added.isEmpty() ? "" : "Нови: " + groupLabels(added, groups) + ". ")
							+ (removed.isEmpty() ? "" : "Отпаднали: " + groupLabels(removed, groups) + ". ")
							+ "Промяна в групите храни, вписани при регистрацията, се съобщава на ОДБХ до 3 работни дни (Закон за храните, чл. 26, ал. 14).",
					null, null, "FOOD_GROUPS", false);
		}
		// Vehicles are compared only while own transport is on now. plain() makes "СА 1234 ВК"
		// equal "са1234вк", so spacing or case alone is not a change.
		boolean vehicles = now.ownTransport() != before.ownTransport()
				|| (now.ownTransport() && !plain(now.vehicles()).equals(plain(before.vehicles())));
		if (vehicles) {
			out.add("LEGAL", "NOTIFY_VEHICLES",
					"Превозните средства са променени" + since + " - уведоми ОДБХ до 3 работни дни.",
					"Броят, видът и регистрационните номера на превозните средства за храни са вписани при регистрацията - промяната се съобщава до 3 работни дни (Закон за храните, чл. 26, ал. 14).",
					null, null, "OBJECT", false);
		}
		// Only newly added activities that need registration raise a notice.
		List<String> newActivities = now.activities().stream()
				.filter(a -> !before.activities().contains(a))
				.filter(HaccpJournalPlan.REGISTRATION_ACTIVITIES::contains).toList();
		// An unknown type on either side never counts as a change.
		boolean typeChanged = before.objectType() != null && now.objectType() != null
				&& !before.objectType().equals(now.objectType());
		if (!newActivities.isEmpty() || typeChanged) {
			String what = newActivities.isEmpty()
					? "Видът на обекта е сменен" + since
							+ " - ако новият вид не е вписан в регистрацията, нужна е нова регистрация."
					: newActivities.size() == 1
							? "Нова дейност" + since
									+ " - ако не е вписана в регистрацията, нужна е нова регистрация."
							: "Нови дейности" + since
									+ " - ако не са вписани в регистрацията, нужна е нова регистрация.";
			out.add("LEGAL", "REGISTER_ACTIVITY", what,
					(newActivities.isEmpty() ? ""
							: (newActivities.size() == 1 ? "Нова дейност: " : "Нови дейности: ")
									+ String.join(", ", newActivities.stream()
											.map(a -> "„" + HaccpJournalPlan.activity(a) + "“").toList())
									+ ". ")
							+ (typeChanged
									? "Видът на обекта е сменен: „"
											+ HaccpJournalPlan.objectType(before.objectType())
											+ "“ → „" + HaccpJournalPlan.objectType(now.objectType())
											+ "“. "
									: "")
							+ "При промяна на вида на дейността се прави нова регистрация, преди дейността да започне (Закон за храните, чл. 26, ал. 16). Провери какво е вписано в удостоверението за регистрация.",
					null, null, "ACTIVITIES", false);
		}
		// An empty address on either side is not a change, and the comparison ignores case, spaces
		// and punctuation.
		if (!plain(before.address()).isEmpty() && !plain(now.address()).isEmpty()
				&& !plain(before.address()).equals(plain(now.address()))) {
			out.add("LEGAL", "REGISTER_ADDRESS", "Адресът на обекта е сменен" + since + " - нужна е нова регистрация.",
					"Нов адрес: " + now.address()
							+ ". При промяна на адреса на обекта се прави нова регистрация (Закон за храните, чл. 26, ал. 16).",
					null, null, "OBJECT", false);
		}
	}

	private static List<FoodSafetyDtos.JournalField> allFields(JournalResponse j) {
		return j.fields() == null ? List.of() : j.fields();
	}

	private static List<FoodSafetyDtos.JournalField> fields(JournalResponse j) {
		// Only fields of a known type.
		return allFields(j).stream().filter(FoodSafetyDtos.JournalField::knownType).toList();
	}

	private static FoodSafetyDtos.JournalField field(JournalResponse j, String key) {
		return fields(j).stream()
				.filter(f -> f.key() != null && f.key().trim().equalsIgnoreCase(key))
				.findFirst().orElse(null);
	}

	/** Whether any field, known or not, has the key (trimmed, ignoring case). */
	private static boolean has(JournalResponse j, String key) {
		// Unlike field(), this also matches fields of unknown type.
		return allFields(j).stream()
				.anyMatch(f -> f.key() != null && f.key().trim().equalsIgnoreCase(key));
	}

	/** Whether a field of unknown type already holds the temperature, by its key or label. */
	private static boolean newerTemperature(JournalResponse j) {
		return allFields(j).stream()
				.anyMatch(f -> !f.knownType()
						&& ("temperature".equalsIgnoreCase(trim(f.key()))
								|| labelHas(f, "температур")));
	}

	private static FoodSafetyDtos.JournalField templateField(HaccpJournalPlan.Template t, String key) {
		// A template without the key is a programming error, so this throws rather than returning
		// null.
		return t.fields().stream().filter(f -> key.equals(f.key())).findFirst()
				.orElseThrow(() -> new IllegalStateException(
						"The template " + t.key() + " has no field " + key));
	}

	private static String keys(List<FoodSafetyDtos.JournalField> fields) {
		return String.join(",", fields.stream().map(FoodSafetyDtos.JournalField::key).toList());
	}

	private static String fieldAddId(JournalResponse j, List<FoodSafetyDtos.JournalField> wanted) {
		// When the journal already has the first key, its wanted choices are part of the id.
		return "FIELD_ADD:" + j.id() + ":" + keys(wanted)
				+ (has(j, wanted.get(0).key())
						? "=" + String.join("|", wanted.get(0).choices())
						: "");
	}

	private static boolean labelHas(FoodSafetyDtos.JournalField field, String word) {
		return field.label() != null && field.label().toLowerCase(BG).contains(word);
	}

	private static String quoted(List<String> values) {
		List<String> q = values.stream().map(v -> "„" + v + "“").toList();
		// For a, b and c this gives „a“, „b“ и „c“. An empty list gives "".
		return q.size() <= 1 ? String.join("", q)
				: String.join(", ", q.subList(0, q.size() - 1)) + " и " + q.get(q.size() - 1);
	}

	private static String scheduleText(List<FoodSafetyDtos.JournalScheduleDto> schedule) {
		// Null entries and null times are skipped. Duplicates are removed after formatting, so
		// times differing only in seconds show once.
		return String.join(", ", schedule.stream().filter(s -> s != null && s.time() != null)
				.map(s -> hhmm(s.time())).distinct().toList());
	}

	private static boolean isTemperature(FoodSafetyDtos.JournalField field) {
		return HaccpJournalPlan.isTemperature(field);
	}

	private static String limits(BigDecimal min, BigDecimal max) {
		return JournalForms.limitsText(min, max, "°C");
	}

	private static String names(List<Point> points) {
		List<String> names = points.stream().map(p -> "„" + p.label() + "“").distinct().toList();
		// distinct runs before counting, so six different names show the first four and "и още 2".
		return names.size() <= 4 ? String.join(", ", names)
				: String.join(", ", names.subList(0, 4)) + " и още " + (names.size() - 4);
	}

	private static String groupLabels(List<String> codes, HaccpFoodGroups groups) {
		List<String> labels = codes.stream().map(groups::label).toList();
		// Labels are not de-duplicated, so five codes show three labels and "и още 2".
		return labels.size() <= 3 ? String.join("; ", labels)
				: String.join("; ", labels.subList(0, 3)) + " и още " + (labels.size() - 3);
	}

	private static String times(int count) {
		return count == 1 ? "веднъж" : count + " пъти";
	}

	private static final String[] DAY_SHORT = {
			"пн", "вт", "ср", "чт", "пт", "сб", "нд" };

	private static String days(List<DayOfWeek> days) {
		// getValue() runs from 1 for Monday to 7 for Sunday, so index 0 is "пн".
		return String.join(", ", days.stream().map(d -> DAY_SHORT[d.getValue() - 1]).toList());
	}

	private static String hhmm(LocalTime time) {
		// Seconds are dropped.
		return String.format("%02d:%02d", time.getHour(), time.getMinute());
	}

	private static String plain(String text) {
		// This keeps only letters and digits, lowercased with the Bulgarian locale. Null becomes
		// "".
		return text == null ? "" : text.toLowerCase(BG).replaceAll("[^\\p{L}\\p{N}]+", "");
	}

	private static String trim(String text) {
		return text == null ? "" : text.trim();
	}

	private static boolean sameName(String a, String b) {
		// Trimmed names are compared. Null equals only null, not "".
		return Objects.equals(a == null ? null : a.trim(), b == null ? null : b.trim());
	}
}
