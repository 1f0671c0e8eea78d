package bg.market.sales.haccp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Схемата на групите храни на БАБХ, прочетена от
 * {@code /haccp/food-groups-bfsa.json}.
 * <p>
 * Двузначните кодове (напр. {@code 01}) са групи; кодовете с точка
 * (напр. {@code 05.01}) са редове в група.
 */
final class HaccpFoodGroups {

    /** Не е храна. */
    static final String NOT_FOOD = "-";

    /** Готова храна. */
    static final String PREPARED = "P";

    /**
     * Един ред от таблицата.
     *
     * @param code код, напр. {@code 05.01}
     * @param section секция на реда
     * @param name наименование
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Item(String code, String section, String name) {
    }

    /**
     * @param code код, напр. {@code 01}
     * @param letter буква, с която се печата заглавието; може да липсва
     * @param name наименование
     * @param items редовете на групата
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    record Group(String code, String letter, String name, List<Item> items) {

        /**
         * Groups with no items in the JSON get an empty list, so the constructor can loop without
         * null checks.
         */
        Group {
            items = items == null ? List.of() : items;
        }

        /** Заглавието на групата. */
        String title() {
            // With a letter, the title is letter plus name, e.g. "a" and "meat" give "a) meat".
            if (letter != null && !letter.isBlank()) {
                return letter + ") " + name;
            }
            // Without a letter, only the first character is capitalised, "meat" gives "Meat". A
            // null or empty name gives "" instead of failing on charAt.
            return name == null || name.isEmpty()
                    ? "" : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    record Catalogue(String version, List<Group> groups) {
    }

    /**
     * Insertion-ordered, so groupCodes() and codes() follow catalogue order. A repeated code
     * replaces the earlier entry but keeps its position.
     */
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();

    HaccpFoodGroups(List<Group> list) {
        for (Group group : list) {
            groups.put(group.code(), group);
            for (Item item : group.items()) {
                items.put(item.code(), item);
            }
        }
    }

    /** Схемата, заредена при първото извикване на {@link #bfsa()}. */
    private static volatile HaccpFoodGroups shipped;

    /**
     * Unsynchronised lazy load. Concurrent first calls may each parse the file, and volatile lets
     * every caller see a fully built instance.
     */
    static HaccpFoodGroups bfsa() {
        HaccpFoodGroups loaded = shipped;
        if (loaded == null) {
            try (InputStream in = HaccpFoodGroups.class
                    .getResourceAsStream("/haccp/food-groups-bfsa.json")) {
                // getResourceAsStream signals a missing resource with null, not an exception.
                if (in == null) {
                    throw new IllegalStateException("липсва /haccp/food-groups-bfsa.json");
                }
                loaded = new HaccpFoodGroups(
                        new ObjectMapper().readValue(in, Catalogue.class).groups());
                shipped = loaded;
            } catch (IOException e) {
                // shipped stays null on failure, so the next call tries to load again.
                throw new UncheckedIOException(e);
            }
        }
        return loaded;
    }

    /** Кодовете на групите, без редовете в тях. */
    Set<String> groupCodes() {
        return Collections.unmodifiableSet(groups.keySet());
    }

    /** Кодовете на групите, заедно с кодовете на редовете. */
    Set<String> codes() {
        Set<String> all = new LinkedHashSet<>(groups.keySet());
        all.addAll(items.keySet());
        return Collections.unmodifiableSet(all);
    }

    /** Групата на даден код — за ред връща двузначната му група. */
    Group groupOf(String code) {
        // Null, blank and the not-food marker belong to no group.
        if (code == null || code.isBlank() || NOT_FOOD.equals(code)) {
            return null;
        }
        // "05.01" looks up group "05". A code without a dot, such as "P", is looked up as is.
        int dot = code.indexOf('.');
        return groups.get(dot < 0 ? code : code.substring(0, dot));
    }

    /** Дали редът е за замразени храни — по наименованието или секцията му. */
    boolean isFrozen(String code) {
        // Only item codes can match, so a bare group code such as "05" is never frozen.
        Item item = code == null ? null : items.get(code);
        if (item == null) {
            return false;
        }
        return saysFrozen(item.name()) || saysFrozen(item.section());
    }

    private static boolean saysFrozen(String text) {
        // Lower-cased with the Bulgarian locale, so capitalised names and sections also match.
        return text != null
                && text.toLowerCase(Locale.forLanguageTag("bg")).contains("замраз");
    }

    /** Дали храните с този код се пазят на студено. */
    boolean isKeptCold(String code) {
        Group group = groupOf(code);
        if (group == null) {
            return false;
        }
        // These groups are always kept cold. Any other group counts only for frozen items or item
        // "26.01".
        return switch (group.code()) {
            // PREPARED matches only if the catalogue defines a group "P", since groupOf returns
            // null otherwise.
            case "01", "02", "03", "04", "22", PREPARED -> true;
            default -> isFrozen(code) || "26.01".equals(code);
        };
    }

    /** Заглавието на групата, а за ред — и наименованието му. */
    String label(String code) {
        Group group = groupOf(code);
        if (group == null) {
            // Codes with no group are shown unchanged, and null is shown as "".
            return code == null ? "" : code;
        }
        // A group code gives just the group title.
        if (group.code().equals(code)) {
            return group.title();
        }
        Item item = items.get(code);
        // An item code missing from the catalogue still shows its group, e.g. "Meat: 05.99".
        return item == null ? group.title() + ": " + code
                : group.title() + ": " + item.name();
    }

}
