/*
 * Groups the records and enums that carry food-safety journal data between server and client:
 * journal definitions with fields, units and schedules, the state of each journal on a day,
 * archive results, entries and delivery-control requests. Several records normalize their lists in
 * compact constructors, turning null into an empty list and dropping null elements, so consumers
 * can iterate without null checks. JournalField keeps its type as a raw string code and resolves
 * the typed FieldType only on lookup, so an unknown code survives a read-and-write round trip, and
 * unmatched JSON properties travel through its other map. The with-methods return new copies
 * instead of changing a record.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.JournalKind;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Сборник DTO на модула „Хигиенен дневник".
 */
public final class FoodSafetyDtos {

    /**
     * The private constructor prevents instantiation from outside; the class only serves as a
     * holder of nested types.
     */
    private FoodSafetyDtos() {
    }

    // === Дневници ===

    /** Type of a journal field. */
    public enum FieldType {
        NUMBER,
        TEXT,
        BOOL,
        DATE,
        CHOICE,
        PERSON;

        /** The type with the given code, or {@code null} when the code is unknown. */
        public static FieldType known(String name) {
            // Linear scan with an exact, case-sensitive match on the constant name; unlike
            // valueOf, an unknown code returns null instead of throwing, and a null name matches
            // nothing because equals(null) is false.
            for (FieldType t : values()) {
                if (t.name().equals(name)) return t;
            }
            return null;
        }
    }

    public record EntryValue(String key, String label, String value, boolean deviation) {
    }

    public enum OccurrenceStatus {
        DONE,
        UPCOMING,
        DUE,
        OVERDUE,
        MISSED
    }

    public record Occurrence(LocalTime time,
            OccurrenceStatus status,
            UUID entryId,
            Instant completedAt,
            String completedBy,
            boolean deviation) {
    }

    public record JournalDay(
            UUID journalId,
            String name,
            JournalKind kind,
            boolean active,
            boolean inTasks,
            boolean onDemand,
            List<JournalField> form,
            List<Occurrence> occurrences,
            List<JournalEntryResponse> entries,
            int unfilled,
            int deviations) {
    }

    public record DayStatus(LocalDate date, boolean today, List<JournalDay> journals,
                            List<FoodSafetyArchiveResponse> archives) {
    }

    public record ArchiveResult(boolean created, String message, FoodSafetyArchiveResponse archive) {
    }

    /**
     * One field of a journal. {@code typeCode} is serialized as {@code type}; unknown JSON
     * properties are kept in {@code other}.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public record JournalField(String key, String label, @JsonProperty("type") String typeCode, boolean required,
            BigDecimal min, BigDecimal max, String unit,
            List<String> choices, List<String> deviationValues,
            @JsonAnySetter @JsonAnyGetter Map<String, Object> other) {

        /**
         * The compact constructor runs on every construction path, including Jackson
         * deserialization and the with-methods, so the normalization below applies to every
         * instance.
         */
        public JournalField {
            // Null becomes an empty list and null elements are dropped; stream().toList() builds a
            // new unmodifiable list, so later changes to the caller's list do not show through.
            // Example: ["yes", null, "no"] becomes ["yes", "no"].
            choices = choices == null ? List.of() : choices.stream().filter(Objects::nonNull).toList();
            deviationValues = deviationValues == null ? List.of()
                    : deviationValues.stream().filter(Objects::nonNull).toList();
            // A null or empty map collapses to the shared empty Map.of(); otherwise a
            // LinkedHashMap copy keeps the insertion order of the extra properties, and the
            // unmodifiable wrapper blocks writes through the accessor.
            other = other == null || other.isEmpty() ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(other));
        }

        /**
         * Convenience constructor taking the typed FieldType: it stores the enum name as the code
         * and passes null for other, which the compact constructor turns into an empty map.
         */
        public JournalField(String key, String label, FieldType type, boolean required,
                BigDecimal min, BigDecimal max,
                String unit, List<String> choices, List<String> deviationValues) {
            this(key, label, type == null ? null : type.name(), required, min, max, unit, choices, deviationValues, null);
        }

        /** The typed field type, or {@code null} when the code is unknown. */
        public FieldType type() {
            // Resolved on each call instead of stored, so an unknown code stays intact in typeCode
            // while this method returns null.
            return FieldType.known(typeCode);
        }

        /** True when the type is absent or one of the known types. */
        public boolean knownType() {
            // Null, empty or whitespace-only codes count as known, so only a non-blank code
            // matching no constant returns false; "NUMBER" is known but "number" is not, because
            // the lookup is case-sensitive.
            return typeCode == null || typeCode.isBlank() || type() != null;
        }

        /** The same field with new limits. */
        public JournalField withLimits(BigDecimal newMin, BigDecimal newMax) {
            // Each with-method goes through the canonical constructor, so the copy's lists and map
            // are normalized again; passing null limits leaves min and max null.
            return new JournalField(key, label, typeCode, required, newMin, newMax, unit, choices, deviationValues,
                    other);
        }

        /** The same field with a new {@code required} flag. */
        public JournalField withRequired(boolean newRequired) {
            return new JournalField(key, label, typeCode, newRequired, min, max, unit, choices, deviationValues,
                    other);
        }

        /** The same field with new {@code choices} and {@code deviationValues}. */
        public JournalField withChoices(List<String> newChoices, List<String> newDeviations) {
            return new JournalField(key, label, typeCode, required, min, max, unit, newChoices, newDeviations, other);
        }

        /** The same field with new {@code other} properties. */
        public JournalField withOther(Map<String, Object> newOther) {
            return new JournalField(key, label, typeCode, required, min, max, unit, choices, deviationValues, newOther);
        }

        /**
         * The explicit accessor keeps the annotation, so Jackson writes this component under the
         * property name type.
         */
        @JsonProperty("type")
        public String typeCode() {
            return typeCode;
        }

        /**
         * Marks other as the any-getter and any-setter, so its entries are written as top-level
         * properties of the field object and unmatched properties are collected into it.
         */
        @JsonAnySetter
        @JsonAnyGetter
        public Map<String, Object> other() {
            return other;
        }
    }

    public record JournalUnitDto(String name, BigDecimal minValue, BigDecimal maxValue) {
    }

    /**
     * One scheduled time with the weekdays it applies to; otherDays holds further day codes as
     * plain strings, and id is omitted from the JSON when null.
     */
    public record JournalScheduleDto(LocalTime time, List<DayOfWeek> days,
                                     @JsonInclude(JsonInclude.Include.NON_EMPTY) List<String> otherDays,
                                     @JsonInclude(JsonInclude.Include.NON_NULL) UUID id) {

        /**
         * Null otherDays becomes an empty list and null elements are dropped, so [null] ends up
         * empty and the NON_EMPTY rule omits the property from the output.
         */
        public JournalScheduleDto {
            otherDays = otherDays == null ? List.of() : otherDays.stream()
                    .filter(Objects::nonNull)
                    .toList();
        }

        public JournalScheduleDto(LocalTime time, List<DayOfWeek> days) {
            this(time, days, List.of(), null);
        }

        public JournalScheduleDto(LocalTime time, List<DayOfWeek> days, List<String> otherDays) {
            this(time, days, otherDays, null);
        }

        /**
         * The explicit accessor keeps the NON_EMPTY rule, so an empty list is left out of the
         * JSON.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public List<String> otherDays() {
            return otherDays;
        }

        @JsonInclude(JsonInclude.Include.NON_NULL)
        public UUID id() {
            return id;
        }


    }

    /**
     * Request to record the control of a delivery; validation requires only deliveryId, and every
     * other component may be null.
     */
    public record DeliveryControlRequest(@NotNull UUID deliveryId, String supplierName, String supplierEik,
                                         String documentNumber, LocalDate documentDate, LocalDate deliveryDate,
                                         String transport, String receivedBy, Instant receivedAt,
                                         List<DeliveryLine> lines) {

        /**
         * Null lines become an empty list and null lines are dropped, so consumers can iterate
         * over lines directly.
         */
        public DeliveryControlRequest {
            lines = lines == null ? List.of() : lines.stream()
                    .filter(Objects::nonNull)
                    .toList();
        }
    }

    /**
     * JournalEntryResponse.notYetDue reads only the done and due flags of these steps.
     */
    public record LaterStepDue(String key, String label, String title,
                               LocalDateTime dueAt, boolean open, boolean due, boolean done) {
    }

    /**
     * packagingOk and labelOk are boxed Booleans, so each can also be null besides true or false.
     */
    public record DeliveryLine(String articleName, String batchNumber, String supplierLot,
                               LocalDate expiryDate, BigDecimal quantity,
                               BigDecimal receivedTemperature,
                               Boolean packagingOk, Boolean labelOk,
                               String accompanyingDocument, String controlNote,
                               String acceptedBy, UUID articleId) {

        /** A line without an article id. */
        public DeliveryLine(String articleName, String batchNumber, String supplierLot,
                            LocalDate expiryDate, BigDecimal quantity,
                            BigDecimal receivedTemperature, Boolean packagingOk,
                            Boolean labelOk, String accompanyingDocument,
                            String controlNote, String acceptedBy) {
            // Delegates with a null articleId, for lines not linked to an article record.
            this(articleName, batchNumber, supplierLot, expiryDate, quantity,
                    receivedTemperature, packagingOk, labelOk, accompanyingDocument,
                    controlNote, acceptedBy, null);
        }
    }

    /**
     * NON_NULL drops null components from the JSON, so goods without a storage, lot or expiry omit
     * those properties.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record DeliveryGoods(String article, BigDecimal quantity, String lot, LocalDate expiry, String storage) {

        /** Goods without a storage. */
        public DeliveryGoods(String article, BigDecimal quantity, String lot,
                             LocalDate expiry) {
            this(article, quantity, lot, expiry, null);
        }
    }

    public record DeliveryControlResult(boolean recorded, String message, JournalEntryResponse entry) {
    }


}
