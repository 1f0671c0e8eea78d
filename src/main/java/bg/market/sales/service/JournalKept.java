package bg.market.sales.service;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.dto.FoodSafetyDtos.JournalField;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps the parts of a journal that a newer version of the program wrote and this one
 * cannot read, so that a save here does not throw them away.
 */
final class JournalKept {

    private static final String COULD_NOT_READ_MESSAGE =
            "Полетата на дневника „%s“ не могат да се прочетат на тази каса - "
                    + "записани са от по-нова версия на програмата или са повредени, "
                    + "и се пазят, както са.";

    static String unreadable(String journalName) {
        return COULD_NOT_READ_MESSAGE.formatted(journalName) + " Поправката не се "
                + "прави тук: името, превключвателите, точките и часовете се сменят "
                + "от „Дневници“, а полетата - на касата с версията, която ги е "
                + "записала.";
    }

    static String fieldsNotSet(String journalName) {
        return COULD_NOT_READ_MESSAGE.formatted(journalName) + " Тук не може да им "
                + "се добавят полета: махни добавените и запази отново - името, "
                + "превключвателите, точките и часовете се запазват, а полетата "
                + "се сменят на касата с версията, която ги е записала. Повредена "
                + "форма не се поправя - направи нов дневник.";
    }

    private JournalKept() {
    }

    /**
     * The type token keeps the element type, so Jackson reads each entry as a JournalField rather
     * than as a map.
     */
    private static final TypeReference<List<JournalField>> FIELD_LIST = new TypeReference<>() {
    };

    /**
     * Used only to show the time in the message about days that do not fit.
     */
    private static final java.time.format.DateTimeFormatter HH_MM =
            java.time.format.DateTimeFormatter.ofPattern("HH:mm");

    /**
     * The kind an update asks for, or null when the journal keeps the one it has: nothing
     * asked on a journal that has a stored kind, or the stored kind asked again. A new
     * journal without a kind defaults to temperature; an unknown code is refused.
     */
    static JournalKind kind(String stored, String asked) {
        // A blank request counts as not asking, and surrounding spaces are ignored, so a sent code
        // with spaces matches the stored code without them.
        String code = asked == null || asked.isBlank() ? null : asked.trim();
        if (code == null) {
            // Null here means the stored kind stays; only a journal with no stored code gets the
            // default.
            return stored == null || stored.isBlank() ? JournalKind.TEMPERATURE : null;
        }
        // Resending the stored code returns null even when this version does not know that code,
        // so a newer kind survives a save that sends it back.
        if (stored != null && stored.trim().equals(code)) {
            return null;
        }
        JournalKind known = JournalKind.known(code);
        if (known == null) {
            throw new IllegalArgumentException("Непознат вид дневник „" + code + "“.");
        }
        return known;
    }

    /** The shown name of the journal's kind: the known kind's title, or the raw code of a
     * kind from a newer version. */
    static String kindTitle(Journal journal) {
        JournalKind kind = journal.getKind();
        if (kind != null) {
            return kind.title();
        }
        // Null when the journal has neither a known kind nor a stored code.
        return journal.getKindCode() == null ? null
                : "Вид от по-нова версия: " + journal.getKindCode();
    }

    /**
     * The journal's form after an update: the sent fields rejoined with the stored ones
     * this version cannot read, then normalized.
     */
    static List<JournalField> form(String storedJson, List<JournalField> asked,
                                   java.util.Set<String> unitNames) {
        // The stored list is read once and used both to rejoin the fields and to tell which of
        // them stay untouched.
        List<JournalField> stored = stored(storedJson);
        return normalized(fields(stored, asked), stored, unitNames);
    }

    /**
     * Normalizes the fields, except the stored ones without a key, which stay as they are
     * and in their place.
     */
    private static List<JournalField> normalized(List<JournalField> fields,
                                                 List<JournalField> stored,
                                                 java.util.Set<String> unitNames) {
        // Identity, not equality: only the very stored objects that fields() put back stay
        // untouched, while an equal keyless field sent by the client is normalized.
        java.util.Set<JournalField> keyless = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        stored.stream().filter(s -> s.key() == null).forEach(keyless::add);
        // Relies on normalize returning one field for each field given, in the same order;
        // otherwise the positions below mismatch or run out.
        List<JournalField> made = JournalForms.normalize(fields.stream()
                .filter(field -> !keyless.contains(field)).toList(), unitNames);
        List<JournalField> out = new ArrayList<>();
        int next = 0;
        // For example, fields [A, K, B] with K keyless give made [A', B'] and out [A', K, B'].
        for (JournalField f : fields) {
            out.add(keyless.contains(f) ? f : made.get(next++));
        }
        return out;
    }

    /**
     * Rejoins the sent fields with the stored ones.
     *
     * <p>A sent field whose stored twin is foreign is replaced by the stored one; any other
     * sent field of an unknown type is refused, and a known one keeps the stored extra
     * values it did not resend. A foreign stored field that was not sent is put back after
     * the nearest earlier stored field still on the form, or first.
     */
    private static List<JournalField> fields(List<JournalField> stored, List<JournalField> asked) {
        Map<String, JournalField> storedByKey = new HashMap<>();
        // Keys compare trimmed and lowercased; of stored fields sharing a key, the first wins.
        stored.stream().filter(s -> s.key() != null)
                .forEach(s -> storedByKey.putIfAbsent(key(s.key()), s));
        List<JournalField> out = new ArrayList<>();
        for (JournalField f : asked == null ? List.<JournalField>of() : asked) {
            if (f == null) {
                continue;
            }
            // A sent field without a key never has a stored twin.
            JournalField twin = f.key() == null ? null : storedByKey.get(key(f.key()));
            // A field this version cannot read goes back as stored, whatever was sent for it.
            if (twin != null && foreign(twin)) {
                out.add(twin);
                continue;
            }
            // Checked after the foreign twin, so an unknown type passes only when it comes back
            // under the key of a stored foreign field.
            if (!f.knownType()) {
                throw new IllegalArgumentException("Полето „" + f.label()
                        + "“ е от вид, който тази версия не познава ("
                        + f.typeCode() + ").");
            }
            // Sent extra values win and unsent stored ones stay; for example, stored {a:1, b:2}
            // and sent {b:3} give {a:1, b:3}.
            out.add(twin == null ? f : f.withOther(merged(twin.other(), f.other())));
        }
        // Stored fields left out of the save are dropped unless they are foreign.
        for (int i = 0; i < stored.size(); i++) {
            JournalField s = stored.get(i);
            if (foreign(s) && indexOf(out, s) < 0) {
                // For example, stored [A, X, B] with X foreign and sent [B, A] give [B, A, X],
                // since A is the nearest earlier stored field still present; with no such field, X
                // goes first.
                int at = 0;
                for (int j = i - 1; j >= 0; j--) {
                    int before = indexOf(out, stored.get(j));
                    if (before >= 0) {
                        at = before + 1;
                        break;
                    }
                }
                out.add(at, s);
            }
        }
        return out;
    }

    /**
     * The fields as JSON to store. A form equal to the normalized stored one keeps the
     * stored text as it is; otherwise each field left unchanged is written as stored.
     */
    static String fieldsText(String storedJson, List<JournalField> fields,
                             java.util.Set<String> unitNames) {
        List<JournalField> stored = stored(storedJson);
        if (!stored.isEmpty()) {
            try {
                // The stored form is normalized the same way before comparing; when nothing
                // changed, the stored text is returned byte for byte, keeping whatever this
                // version cannot read.
                if (plain(fields).equals(plain(normalized(stored, stored, unitNames)))) {
                    return storedJson;
                }
            } catch (RuntimeException e) {
                // A stored form that cannot be normalized is written anew.
            }
        }
        Map<String, JournalField> storedByKey = new HashMap<>();
        // Only readable stored fields serve as twins here; foreign ones are already in the list as
        // their stored objects.
        stored.stream().filter(s -> s.key() != null && s.knownType())
                .forEach(s -> storedByKey.putIfAbsent(key(s.key()), s));
        List<JournalField> out = new ArrayList<>();
        for (JournalField f : fields) {
            JournalField twin = f.key() == null ? null : storedByKey.get(key(f.key()));
            // A field the save did not change is written in its stored form, not the normalized
            // one.
            out.add(twin != null && unchanged(twin, f) ? twin : f);
        }
        return JournalForms.writeFields(out);
    }

    /**
     * True when the stored field, normalized, equals the sent one.
     */
    private static boolean unchanged(JournalField twin, JournalField field) {
        try {
            // Normalized with no unit names; any failure counts as changed.
            return plain(JournalForms.normalize(List.of(twin), java.util.Set.of()))
                    .equals(plain(List.of(field)));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean foreign(JournalField field) {
        // A field is foreign when its type is unknown or it has no key; such fields are kept
        // untouched.
        return !field.knownType() || field.key() == null;
    }

    private static List<JournalField> stored(String json) {
        // Null, blank and unreadable JSON all give an empty form.
        if (json == null || json.isBlank()) {
            return List.of();
        }
        try {
            List<JournalField> fields = JournalForms.JSON.readValue(json, FIELD_LIST);
            // Null entries are dropped, so later steps need not check for them.
            return fields == null ? List.of() : fields.stream().filter(Objects::nonNull).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    private static int indexOf(List<JournalField> fields, JournalField field) {
        for (int i = 0; i < fields.size(); i++) {
            JournalField f = fields.get(i);
            // Keyless fields are found by identity, keyed ones by their normalized key.
            if (field.key() == null ? field == f : f.key() != null && key(f.key()).equals(key(field.key()))) {
                return i;
            }
        }
        return -1;
    }

    private static Map<String, Object> merged(Map<String, Object> stored, Map<String, Object> sent) {
        // Stored keys keep their order, and new sent keys are appended at the end.
        Map<String, Object> out = new LinkedHashMap<>(stored);
        out.putAll(sent);
        return out;
    }

    /**
     * The fields with trailing zeros stripped from their limits, so that equal numbers
     * compare equal.
     */
    private static List<JournalField> plain(List<JournalField> fields) {
        // BigDecimal.equals counts scale, so without this 5.0 and 5.00 would differ.
        return fields.stream()
                .map(f -> f.withLimits(plain(f.min()), plain(f.max())))
                .toList();
    }

    private static java.math.BigDecimal plain(java.math.BigDecimal number) {
        return number == null ? null : number.stripTrailingZeros();
    }

    private static String key(String key) {
        // Locale.ROOT keeps the lowercasing the same whatever the default locale is.
        return key.trim().toLowerCase(java.util.Locale.ROOT);
    }

    static FoodSafetyDtos.JournalScheduleDto schedule(bg.market.sales.domain.JournalScheduleTime time) {
        // Days come out in week order, Monday first, whatever order the row holds them in.
        return new FoodSafetyDtos.JournalScheduleDto(time.getCheckTime(),
                java.util.Arrays.stream(java.time.DayOfWeek.values()).filter(time.days()::contains).toList(),
                bg.market.sales.domain.JournalScheduleTime.otherDays(time.getDaysOfWeek()), time.getId());
    }

    /** One saved schedule time, with the stored row it updates (null = a new one). */
    record Slot(bg.market.sales.domain.JournalScheduleTime row, java.time.LocalTime time, String days) {
    }

    /**
     * Pairs a save's schedule times with the stored rows of the journal.
     *
     * <p>When any sent time has an id, times are matched by id; otherwise each time takes
     * the first unmatched stored row with the same time, to the minute. A time left
     * unmatched is new.
     */
    static List<Slot> slots(List<bg.market.sales.domain.JournalScheduleTime> stored,
                            List<FoodSafetyDtos.JournalScheduleDto> schedule) {
        // One sent id switches the whole save to id matching; then a time without an id is always
        // new, even when a stored row has the same time.
        boolean named = schedule.stream().anyMatch(s -> s.id() != null);
        Map<java.util.UUID, bg.market.sales.domain.JournalScheduleTime> byId = new HashMap<>();
        stored.stream().filter(r -> r.getId() != null).forEach(r -> byId.putIfAbsent(r.getId(), r));
        java.util.Set<bg.market.sales.domain.JournalScheduleTime> taken =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        List<Slot> out = new ArrayList<>();
        for (FoodSafetyDtos.JournalScheduleDto slot : schedule) {
            // Seconds and nanos are dropped, so 08:15:40 is saved as 08:15.
            java.time.LocalTime time = slot.time().withSecond(0).withNano(0);
            bg.market.sales.domain.JournalScheduleTime row = null;
            if (named) {
                // Each stored row is matched by at most one sent time.
                bg.market.sales.domain.JournalScheduleTime its = slot.id() == null ? null : byId.get(slot.id());
                // taken.add returns false for a row already claimed, so a repeated id makes the
                // second time new.
                row = its != null && taken.add(its) ? its : null;
            } else {
                // The identity set lets two stored rows at the same minute be claimed one each, in
                // stored order.
                row = stored.stream().filter(r -> !taken.contains(r)
                        && r.getCheckTime().withSecond(0).withNano(0).equals(time)).findFirst().orElse(null);
                if (row != null) {
                    taken.add(row);
                }
            }
            out.add(new Slot(row, time, days(row == null ? null : row.getDaysOfWeek(), slot, time)));
        }
        return out;
    }

    /**
     * Applies the slots to the journal: stored rows no slot kept are removed, kept rows
     * get their time and days updated in place, and new slots become new rows.
     */
    static void keepSchedule(Journal journal, List<Slot> slots,
                             java.util.function.Function<java.time.LocalTime, java.util.UUID> newId) {
        java.util.Set<bg.market.sales.domain.JournalScheduleTime> kept =
                java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        slots.stream().map(Slot::row).filter(Objects::nonNull).forEach(kept::add);
        // Removal comes before the new rows are added; new rows are not in kept and would
        // otherwise be removed too.
        journal.getScheduleTimes().removeIf(row -> !kept.contains(row));
        for (Slot slot : slots) {
            bg.market.sales.domain.JournalScheduleTime row = slot.row();
            if (row == null) {
                journal.getScheduleTimes().add(bg.market.sales.domain.JournalScheduleTime.builder()
                        .id(newId.apply(slot.time())).journal(journal)
                        .checkTime(slot.time()).daysOfWeek(slot.days()).build());
                continue;
            }
            // The setters run only when the value differs.
            if (!slot.time().equals(row.getCheckTime())) {
                row.setCheckTime(slot.time());
            }
            if (!java.util.Objects.equals(slot.days(), row.getDaysOfWeek())) {
                row.setDaysOfWeek(slot.days());
            }
        }
    }

    /**
     * A time's days to store: the sent days together with the stored ones this version
     * cannot read.
     */
    static String days(String stored, FoodSafetyDtos.JournalScheduleDto slot, java.time.LocalTime time) {
        String days = bg.market.sales.domain.JournalScheduleTime.keptDays(
                stored, slot.days(), slot.otherDays());
        // More than 30 characters of days are refused.
        if (days != null && days.length() > bg.market.sales.domain.JournalScheduleTime.DAYS_LENGTH) {
            // The message lists the days marked by the newer version, so the user sees what takes
            // up the room.
            throw new IllegalArgumentException("Часът " + HH_MM.format(time)
                    + ": дните не се побират заедно с отбелязаното от по-нова версия на "
                    + "програмата (" + String.join(", ",
                    bg.market.sales.domain.JournalScheduleTime.otherDays(days))
                    + ") - махни един ден или промени часа на каса с по-новата версия.");
        }
        return days;
    }

}
