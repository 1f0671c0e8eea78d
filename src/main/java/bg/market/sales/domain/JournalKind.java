package bg.market.sales.domain;

/**
 * Kind of a daily journal. The title is the official name of the journal.
 */
public enum JournalKind {

    TEMPERATURE("Температура на хладилните съоръжения"),
    INCOMING_CONTROL("Входящ контрол на доставките"),
    CLEANING("Почистване и дезинфекция"),
    UNFIT_FOOD("Негодни храни и храни с изтекъл срок"),
    STAFF_HEALTH("Лична хигиена и здравословно състояние на персонала"),
    TRAINING("Обучение на персонала по хигиена"),
    PEST_CONTROL("ДДД - дезинсекция, дератизация, дезинфекция"),
    TRACEABILITY("Проследимост"),
    CUSTOM("Друг дневник");

    private final String title;

    JournalKind(String title) {
        this.title = title;
    }

    /** The official title of the journal. */
    public String title() {
        return title;
    }

    /**
     * The enum for the (trimmed) name of a known journal, or {@code null} for a null code or a
     * name that does not match any enum entry.
     */
    public static JournalKind known(String code) {
        if (code == null) {
            return null;
        }
        // Only surrounding whitespace is ignored. The match is case-sensitive and uses the
        // constant name, not the title.
        String name = code.trim();
        for (JournalKind kind : values()) {
            if (kind.name().equals(name)) {
                return kind;
            }
        }
        // Unrecognised codes give null, not CUSTOM.
        return null;
    }
}
