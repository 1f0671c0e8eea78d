/*
 * Gathers everything the HACCP records check needs: the current profile answers, every journal,
 * the kit and chill-unit lists, recent journal entries and archive misses per day. The public
 * read(now) parses the stored answers first. It returns Inputs with empty lists and no approval
 * date when there are no activities or no approved edition yet. Otherwise active journals are
 * split into two groups whose entries are fetched over look-back windows ending today. The archive
 * summaries of the check window are then folded into a date-to-misses map.
 */
package bg.market.sales.haccp;

import bg.market.sales.domain.JournalKind;
import bg.market.sales.dto.FoodSafetyArchiveResponse;
import bg.market.sales.dto.JournalEntryResponse;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.repository.FoodSafetyArchiveRepository;
import bg.market.sales.service.JournalService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The read half of the HACCP layer: builds {@link HaccpRecordsCheck.Inputs} for the
 * {@link HaccpRecordsCheck} from the live journals, the kitchen kit, the chill units and
 * the archive ledger.
 *
 * <p>Also supplies {@code approvedOn} (the first approved edition) and the 30-day map of
 * misses per archive day.
 */
@Component
public class HaccpRecordsReader {

    /** How many days back the short-lived journals' records are read. */
    static final int SHORT_DAYS = 31;

    private final JournalService journals;
    private final FoodSafetyArchiveRepository archives;
    private final HaccpProfileRepository profiles;
    private final HaccpEditionRepository editions;
    private final HaccpEquipmentRepository equipment;
    private final HaccpColdUnitRepository coldUnits;
    private final ObjectMapper json;

    public HaccpRecordsReader(JournalService journals, FoodSafetyArchiveRepository archives,
            HaccpProfileRepository profiles, HaccpEditionRepository editions,
            HaccpEquipmentRepository equipment, HaccpColdUnitRepository coldUnits, ObjectMapper json) {
        this.journals = journals;
        this.archives = archives;
        this.profiles = profiles;
        this.editions = editions;
        this.equipment = equipment;
        this.coldUnits = coldUnits;
        this.json = json;
    }

    /**
     * All reads below, including journal and repository calls, run inside one read-only
     * transaction.
     */
    @Transactional(readOnly = true)
    public HaccpRecordsCheck.Inputs read(LocalDateTime now) {
        // A missing CURRENT profile, or answers that are blank or fail to parse, leave answers
        // null, and that null is still passed on in the early return.
        JsonNode answers = profiles.findByProfileKey("CURRENT")
                .map(profile -> read(profile.getAnswersJson())).orElse(null);
        JsonNode activities = answers == null ? null : answers.get("activities");
        // An empty activities array is treated the same as having none.
        if (activities == null || !activities.isArray() || activities.isEmpty()) {
            return new HaccpRecordsCheck.Inputs(answers, List.of(), List.of(), List.of(), List.of(), Map.of(), null, now);
        }

        Instant firstApproved = editions.firstApprovedAt();
        if (firstApproved == null) {
            // Until an edition is approved nothing is enforced.
            return new HaccpRecordsCheck.Inputs(answers, List.of(), List.of(), List.of(), List.of(), Map.of(), null, now);
        }
        // The approval instant becomes a calendar date in the HaccpService.SOFIA zone, while today
        // comes straight from the caller's now.
        LocalDate approvedOn = LocalDate.ofInstant(firstApproved, HaccpService.SOFIA);
        LocalDate today = now.toLocalDate();

        List<JournalResponse> all = journals.listAll();
        List<UUID> longIds = new ArrayList<>();
        List<UUID> shortIds = new ArrayList<>();
        for (JournalResponse journal : all) {
            // Inactive journals get no entries read, but they stay in all, which is handed to
            // Inputs whole.
            if (!journal.active()) {
                continue;
            }
            (journal.kind() == JournalKind.TRAINING || journal.kind() == JournalKind.PEST_CONTROL
                    ? longIds : shortIds).add(journal.id());
        }
        // Training and pest-control journals look back longDays(answers) days, and every other
        // kind looks back SHORT_DAYS, so with today as the end the short window starts 31 days
        // earlier; long-journal entries come first in the list.
        List<JournalEntryResponse> entries = new ArrayList<>(journals.recordsOf(longIds,
                today.minusDays(HaccpRecordsCheck.longDays(answers)), today));
        entries.addAll(journals.recordsOf(shortIds, today.minusDays(SHORT_DAYS), today));

        Map<LocalDate, Integer> missed = new HashMap<>();
        for (FoodSafetyArchiveResponse archive
                : archives.findSummaries(today.minusDays(HaccpRecordsCheck.WINDOW_DAYS), today)) {
            // putIfAbsent keeps the first summary returned for a date, so a later summary for the
            // same day is ignored.
            missed.putIfAbsent(archive.archiveDate(), archive.missedCount());
        }

        List<HaccpDtos.EquipmentDto> kit = equipment.findAll().stream().map(HaccpService::toDto).toList();
        List<HaccpDtos.ColdUnitDto> cold = coldUnits.findAll().stream().map(unit -> new HaccpDtos.ColdUnitDto(
                unit.getJournalId(), unit.getUnitName(), unit.getRoomId(), unit.getPurpose(),
                unit.getThermometer(), unit.getThermometerChecked(), unit.getNote())).toList();

        return new HaccpRecordsCheck.Inputs(answers, all, kit, cold, entries, missed, approvedOn, now);
    }

    /**
     * Returns null for null, blank or malformed JSON instead of throwing, so a damaged profile
     * reads as having no activities.
     */
    private JsonNode read(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        try {
            return json.readTree(text);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
