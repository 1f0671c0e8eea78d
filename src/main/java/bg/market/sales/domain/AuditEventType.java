/*
 * Catalog of audit event kinds, each with a human-readable label and a flag marking whether the
 * client reports it. Constants built with the one-argument constructor get false for that flag.
 * UNKNOWN is the fallback the converter returns for stored names that match no constant.
 */
package bg.market.sales.domain;

public enum AuditEventType {

    /**
     * Constants are persisted by name(), so renaming or removing one makes existing rows load as
     * UNKNOWN.
     */
    LINE_REMOVED("Изтрит артикул от сметката"),
    LINE_QUANTITY_CHANGED("Променено количество в сметката"),
    SALE_CANCELLED("Изтрита сметка"),
    PAYMENT_CANCELLED("Отменено плащане"),
    SALE_VOIDED("Анулирана приключена продажба"),
    SALE_RETURNED("Сторнирана продажба"),
    SALE_PARKED("Задържана резервна сметка"),
    SALE_RESUMED("Върната резервна сметка"),
    DISCOUNT_APPLIED("Отстъпка по сметка"),
    DISCOUNT_REMOVED("Премахната отстъпка"),
    SOLD_BELOW_COST("Продажба под себестойност"),
    SHIFT_OPENED("Отворена смяна"),
    SHIFT_CLOSED("Затворена смяна"),
    CASH_COUNTED("Междинно пребройване на касата"),
    CASH_MOVEMENT("Изведена/въведена сума в касата"),
    INVOICE_ISSUED("Издадена фактура за стар бон"),

    /* Докладвани от клиента. */
    TILL_STARTED("Пусната каса", true),
    OPERATOR_CHANGED("Смяна на оператор", true),
    TILL_CLOSED("Затворена каса", true),
    DRAWER_OPENED("Отворено чекмедже без продажба", true),
    REPORT_PRINTED("Пуснат отчет", true),
    BANK_PAYMENT_MARKED("Платено по банка", true),
    LEAVE_TRANSFERRED("Прехвърлен отпуск", true),

    /* Кластер. */
    CLUSTER_JOIN_APPROVED("Одобрена нова каса"),
    CLUSTER_JOIN_REJECTED("Отказана нова каса"),
    CLUSTER_REMOVED("Касата е премахната от групата"),
    PHONE_STOPPED("Спрян телефон", true),

    CLIENT_APPROVED("Одобрен компютър", true),
    CLIENT_REJECTED("Отказан компютър", true),
    CLIENT_REVOKED("Спрян компютър", true),
    CLUSTER_KEY_MISMATCH("Каса с различен ключ - не е приета"),

    /* Разработчик. */
    HELP_ALLOWED("Позволена помощ от разработчика", true),
    HELP_SESSION_OPENED("Отворена сесия за помощ", true),
    HELP_ACTION("Действие в сесията за помощ", true),
    HELP_STOPPED("Спряна помощ", true),

    RECOVERY_CODE_GIVEN("Кодът за възстановяване е даден на телефон", true),
    HELP_CALLED("Повикана помощ от разработчика", true),

    UNKNOWN("Друго събитие");

    /**
     * Text shown to users; Bulgarian, like the rest of the labels.
     */
    private final String label;
    private final boolean clientReported;

    /**
     * Delegates with false, so all constants without a second argument count as not
     * client-reported.
     */
    AuditEventType(String label) {
        this(label, false);
    }

    /**
     * Both fields are final and set once per constant here.
     */
    AuditEventType(String label, boolean clientReported) {
        this.label = label;
        this.clientReported = clientReported;
    }

    public String label() {
        return label;
    }

    /**
     * true = това събитие е докладвано от клиента
     */
    public boolean clientReported() {
        return clientReported;
    }
}
