package bg.market.sales.haccp;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

/**
 * The wire shapes of the HACCP workspace.
 */
public final class HaccpDtos {

    /**
     * This class only holds nested records and is never instantiated.
     */
    private HaccpDtos() {}

    /** Profile plus who saved it last and when. */
    public record ProfileResponse(JsonNode answers, Instant updatedAt, String updatedBy) {}

    /**
     * answers is a free JSON tree; this type does not fix its shape.
     */
    public record ProfileRequest(JsonNode answers) {}

    /**
     * One approved edition of the system. {@code documents} lists the papers
     * approved with it; {@code effectiveFrom} is the date it went into force
     * and {@code invalidated} names the papers it replaces.
     */
    public record EditionResponse(UUID id, int edition, Instant approvedAt, String approvedBy,
                                  String reason, List<String> documents, LocalDate effectiveFrom,
                                  List<String> invalidated, UUID declarationFile,
                                  LocalDate declarationSignedAt) {
        /** No effective date, nothing invalidated, no declaration. */
        public EditionResponse(UUID id, int edition, Instant approvedAt, String approvedBy,
                               String reason, List<String> documents) {
            // The short form sets invalidated to an empty list rather than null, so readers of a
            // response need not check it.
            this(id, edition, approvedAt, approvedBy, reason, documents, null, List.of(), null, null);
        }
    }

    public record EditionRequest(String reason, List<String> documents,
                                 LocalDate effectiveFrom, List<String> invalidated) {
        public EditionRequest(String reason, List<String> documents) {
            // Unlike the response, the short request form leaves both effectiveFrom and
            // invalidated null, so code reading a request has to allow for a null list.
            this(reason, documents, null, null);
        }
    }

    /**
     * One worker's HACCP data: position, roles, medical and training dates,
     * contact details and hire date.
     */
    public record PersonResponse(UUID employeeId, String position, boolean handlesUnpacked,
                                 List<String> roles, String medicalDocKind, LocalDate medicalValidUntil,
                                 LocalDate inductionDate, LocalDate lastTrainingDate,
                                 Instant updatedAt, String updatedBy,
                                 String homeAddress, String phone, String skills,
                                 LocalDate hiredOn) {
        /** Without a hire date. */
        public PersonResponse(UUID employeeId, String position, boolean handlesUnpacked,
                              List<String> roles, String medicalDocKind, LocalDate medicalValidUntil,
                              LocalDate inductionDate, LocalDate lastTrainingDate,
                              Instant updatedAt, String updatedBy, String homeAddress,
                              String phone, String skills) {
            // Each shorter constructor fills the fields it omits with null, never with defaults,
            // so a missing hire date or contact field reads as null.
            this(employeeId, position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil,
                    inductionDate, lastTrainingDate, updatedAt, updatedBy, homeAddress, phone, skills, null);
        }
        /** Without contact details, skills and hire date. */
        public PersonResponse(UUID employeeId, String position, boolean handlesUnpacked,
                              List<String> roles, String medicalDocKind, LocalDate medicalValidUntil,
                              LocalDate inductionDate, LocalDate lastTrainingDate,
                              Instant updatedAt, String updatedBy) {
            this(employeeId, position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil,
                    inductionDate, lastTrainingDate, updatedAt, updatedBy, null, null, null, null);
        }
    }

    public record PersonRequest(String position, boolean handlesUnpacked,
                                List<String> roles, String medicalDocKind,
                                LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
                                String homeAddress, String phone, String skills, LocalDate hiredOn) {
        /** Without a hire date. */
        public PersonRequest(String position, boolean handlesUnpacked,
                             List<String> roles, String medicalDocKind,
                             LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate,
                             String homeAddress, String phone, String skills) {
            // Same null-filling as the response. The fields the two records share appear in the
            // same order in both.
            this(position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil,
                    inductionDate, lastTrainingDate, homeAddress, phone, skills, null);
        }

        /** Without contact details, skills and hire date - see the response twin. */
        public PersonRequest(String position, boolean handlesUnpacked,
                             List<String> roles, String medicalDocKind,
                             LocalDate medicalValidUntil, LocalDate inductionDate, LocalDate lastTrainingDate) {
            this(position, handlesUnpacked, roles, medicalDocKind, medicalValidUntil,
                    inductionDate, lastTrainingDate, null, null, null, null);
        }
    }

    /** Which employees a briefing covered, on which day, and whether it was
     * the initial one. */
    public record BriefingRequest(List<UUID> employeeIds, LocalDate date, boolean initial) {}

    /** One room. {@code handSinks}/{@code toolSinks} are null when unanswered. */
    public record RoomDto(UUID id, String name, String purpose, BigDecimal areaM2, String surfaces,
                          Integer handSinks, Integer toolSinks, String note) {}

    /** One piece of equipment, with its quantity and purpose when known. */
    public record EquipmentDto(UUID id, String kind, String name, UUID roomId,
                               LocalDate lastCheck, String note,
                               Integer quantity, String purpose) {
        /** Without quantity and purpose. */
        public EquipmentDto(UUID id, String kind, String name, UUID roomId,
                            LocalDate lastCheck, String note) {
            // quantity and purpose are Integer and String, so "unknown" is null rather than zero
            // or an empty string.
            this(id, kind, name, roomId, lastCheck, note, null, null);
        }
    }

    /** One product row. */
    public record ProductDto(UUID id, String name, String process, String characteristics,
                             String useText, String packaging, String storageConditions,
                             String shelfLife, String labelling, String specialRequirements,
                             List<String> allergens, List<String> allergensModule) {}

    /** One hazard analysis row. */
    public record HazardRowDto(UUID id, String product, String step, String hazard,
                               String likelihood, String severity, String control,
                               String outcome, String ccpNo, String reasoning,
                               Boolean enabled, String origin, Instant updatedAt, String updatedBy) {}

    /** One cold storage unit, keyed by its journal. */
    public record ColdUnitDto(UUID journalId, String unitName, UUID roomId, String purpose,
                              String thermometer, LocalDate thermometerChecked, String note) {}

    /** An article group and the food group it maps to. */
    public record FoodGroupMapDto(UUID articleGroupId, String foodGroup) {}

    /** One supplier's approval row. */
    public record SupplierResponse(UUID partnerId, boolean approved, List<String> foodGroups,
                                   String note, Instant approvedAt, String approvedBy,
                                   String contractRef) {
        /** Without a contract reference. */
        public SupplierResponse(UUID partnerId, boolean approved, List<String> foodGroups,
                                String note, Instant approvedAt, String approvedBy) {
            // contractRef is null when it was not given.
            this(partnerId, approved, foodGroups, note, approvedAt, approvedBy, null);
        }
    }

    public record SupplierRequest(boolean approved, List<String> foodGroups, String note,
                                  String contractRef) {
        public SupplierRequest(boolean approved, List<String> foodGroups, String note) {
            // Same as the response: a request without a contract reference carries null.
            this(approved, foodGroups, note, null);
        }
    }

    /** Everything the workspace renders, in one round trip. */
    public record SystemResponse(
            ProfileResponse profile,
            List<EditionResponse> editions,
            boolean pendingChanges,
            Instant lastChangeAt,
            List<PersonResponse> people,
            List<RoomDto> rooms,
            List<EquipmentDto> equipment,
            List<ColdUnitDto> coldUnits,
            List<FoodGroupMapDto> foodGroupMap,
            List<SupplierResponse> suppliers,
            boolean medicalVisible,
            boolean approvesEditions,
            List<ProductDto> products,
            List<HazardRowDto> hazardRows) {}

    /**
     * What the journal check found, with the counts of serious, legal and
     * warning rows.
     */
    public record JournalCheckResponse(Instant checkedAt, boolean activitiesKnown,
                                       Integer edition, int serious, int legal,
                                       int warnings, List<JournalCheckRow> rows,
                                       Boolean recordsChecked) {

        /** Records not checked. */
        public JournalCheckResponse(Instant checkedAt, boolean activitiesKnown, Integer edition,
                                    int serious, int legal, int warnings,
                                    List<JournalCheckRow> rows) {
            // recordsChecked is a Boolean. Null means the records were not checked, which is not
            // the same as FALSE.
            this(checkedAt, activitiesKnown, edition, serious, legal, warnings, rows, null);
        }

        /** A copy with only {@code recordsChecked} set to true. */
        public JournalCheckResponse withRecordsChecked() {
            // All other fields are copied unchanged; the original record is left as it was.
            return new JournalCheckResponse(checkedAt, activitiesKnown, edition,
                    serious, legal, warnings, rows, Boolean.TRUE);
        }
    }

    public record JournalCheckRow(String code, String level, String title, String why,
                                  UUID journalId, String journalName, String step,
                                  boolean journals, JournalCheckFix fix,
                                  String source) {
        /**
         * Marker for source. Rows with any other source, including null, count as not from the
         * records.
         */
        public static final String RECORDS = "RECORDS";

        /** Without a source. */
        public JournalCheckRow(String code, String level, String title, String why,
                               UUID journalId, String journalName, String step,
                               boolean journals, JournalCheckFix fix) {
            // A null source makes fromRecords() false, and the constant-first equals cannot throw
            // on it.
            this(code, level, title, why, journalId, journalName, step, journals, fix, null);
        }

        /** True when the row came from the records. */
        public boolean fromRecords() { return RECORDS.equals(source); }
    }

    /** The one-click fix behind a problem, with its label and confirmation text. */
    public record JournalCheckFix(String id, String label, String confirm) {}

    /**
     * Summary of the journal check. {@code records} and {@code reminders}
     * are never null.
     */
    public record JournalCheckStatus(Instant checkedAt, boolean activitiesKnown,
                                     int serious, int legal, int warnings,
                                     String top, boolean profileSaved,
                                     List<JournalCheckRow> records,
                                     List<JournalCheckRow> reminders,
                                     ReviewFacts review) {

        /**
         * Null lists become empty, and given lists are copied with List.copyOf. The status is
         * therefore immutable, and later changes to the caller's list do not show in it.
         * List.copyOf throws on a null element.
         */
        public JournalCheckStatus {
            records = records == null ? List.of() : List.copyOf(records);
            reminders = reminders == null ? List.of() : List.copyOf(reminders);
        }

        public JournalCheckStatus(Instant checkedAt, boolean activitiesKnown,
                                  int serious, int legal, int warnings,
                                  String top, boolean profileSaved) {
            // Goes through the 8-argument form, so reminders end up empty and review is null.
            this(checkedAt, activitiesKnown, serious, legal, warnings,
                    top, profileSaved, List.of());
        }

        public JournalCheckStatus(Instant checkedAt, boolean activitiesKnown,
                                  int serious, int legal, int warnings,
                                  String top, boolean profileSaved,
                                  List<JournalCheckRow> records) {
            // review is null here, so consumers of a status built without it must allow for that.
            this(checkedAt, activitiesKnown, serious, legal, warnings,
                    top, profileSaved, records, List.of(), null);
        }
    }

    /**
     * Unlike JournalCheckStatus, documents and hires are not defaulted: the shorter constructors
     * pass null for them.
     */
    public record ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt,
                              List<DocumentFact> documents, List<HireFact> hires) {

        /** Without hires. */
        public ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt,
                           List<DocumentFact> documents) {
            this(answers, edition, firstApprovedAt, documents, null);
        }

        /** Without documents and hires. */
        public ReviewFacts(JsonNode answers, Integer edition, Instant firstApprovedAt) {
            this(answers, edition, firstApprovedAt, null, null);
        }

        /**
         * Returns a copy with the documents replaced; hires and all other fields carry over.
         */
        public ReviewFacts withDocuments(List<DocumentFact> now) {
            return new ReviewFacts(answers, edition, firstApprovedAt, now, hires);
        }

        /**
         * Returns a copy with the hires replaced; documents carry over, so the two withers can be
         * chained in either order.
         */
        public ReviewFacts withHires(List<HireFact> now) {
            return new ReviewFacts(answers, edition, firstApprovedAt, documents, now);
        }
    }

    public record HireFact(UUID employeeId, LocalDate hiredOn, LocalDate inductionDate) {}

    /**
     * validUntil is null for a document without an expiry date; HaccpDocumentService.facts passes
     * it through as is.
     */
    public record DocumentFact(String kind, LocalDate validUntil) {}

    /**
     * One document in the HACCP list. {@code source} says whether the file is
     * stored here or in a journal; {@code journalId} is set when the file's
     * bytes live in a journal row.
     */
    public record DocumentResponse(UUID id, String kind, String title, String fileName,
                                   String mediaType, long sizeBytes, LocalDate issuedOn,
                                   LocalDate validUntil, String note, Instant uploadedAt,
                                   String uploadedBy, String source, UUID journalId,
                                   String sha256, String message) {

        /** Without hash and message. */
        public DocumentResponse(UUID id, String kind, String title, String fileName,
                                String mediaType, long sizeBytes, LocalDate issuedOn,
                                LocalDate validUntil, String note, Instant uploadedAt,
                                String uploadedBy, String source, UUID journalId) {
            // The short form leaves sha256 and message null.
            this(id, kind, title, fileName, mediaType, sizeBytes, issuedOn, validUntil,
                    note, uploadedAt, uploadedBy, source, journalId, null, null);
        }
    }

    public record JournalFixRequest(String fixId) {}

    /** The outcome of applying a fix, with the check run after it. */
    public record JournalFixResponse(String message, JournalCheckResponse check) {}
}
