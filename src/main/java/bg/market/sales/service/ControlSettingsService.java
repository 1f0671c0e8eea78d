/*
 * Reads and writes the control settings, treating the row with the newest updatedAt as the only
 * effective one. get maps that row to a DTO or returns DEFAULTS when the table is empty. save
 * merges the caller's DTO over the stored values (or DEFAULTS) field by field, stamps author and
 * time, and persists. Both methods use the same newest-row query, so save reuses that row's entity
 * when one exists.
 */
package bg.market.sales.service;

import bg.market.replication.SentFields;
import bg.market.sales.domain.ControlSettings;
import bg.market.sales.dto.ControlSettingsDto;
import bg.market.sales.repository.ControlSettingsRepository;

import java.math.RoundingMode;
import java.time.Instant;
import java.util.Optional;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Чете и записва настройките на контролите. Пази се последният запис в
 * таблицата; ако няма такъв, важат стойностите по подразбиране.
 */
@Service
public class ControlSettingsService {

    private final ControlSettingsRepository repository;

    public ControlSettingsService(ControlSettingsRepository repository) {
        this.repository = repository;
    }

    @Transactional(readOnly = true)
    public ControlSettingsDto get() {
        return repository.findFirstByOrderByUpdatedAtDesc()
                .map(ControlSettingsService::toDto)
                .orElse(ControlSettingsDto.DEFAULTS);
    }

    @Transactional
    public ControlSettingsDto save(ControlSettingsDto dto, String updatedBy) {
        // Passes sent as null; whether that counts every field as sent or none is decided by
        // SentFields.sent.
        return save(dto, updatedBy, null);
    }

    /**
     * {@code sent} - полетата, които повикващият е изпратил. Това, което не е
     * изпратено, се запазва каквото е било в базата (ако няма запис - по подразбиране).
     */
    @Transactional
    public ControlSettingsDto save(ControlSettingsDto dto, String updatedBy, Set<String> sent) {
        Optional<ControlSettings> found = repository.findFirstByOrderByUpdatedAtDesc();
        // With an empty table a fresh entity is filled, and unsent fields then take their values
        // from DEFAULTS.
        ControlSettings entity = found.orElseGet(ControlSettings::new);
        // Неизпратените полета запазват стойността от базата, а не подразбиращата се.
        ControlSettingsDto stored = found
                .map(ControlSettingsService::toDto)
                .orElse(ControlSettingsDto.DEFAULTS);
        // Amounts are rounded to two decimals with HALF_UP whether they come from the caller or
        // the stored row, so 10.005 becomes 10.01.
        entity.setCashHigh((SentFields.sent(sent, "cashHigh") ? dto.cashHigh() : stored.cashHigh())
                .setScale(2, RoundingMode.HALF_UP));
        entity.setImplausibleMin((SentFields.sent(sent, "implausibleMin")
                ? dto.implausibleMin() : stored.implausibleMin()).setScale(2, RoundingMode.HALF_UP));
        entity.setStockThreshold((SentFields.sent(sent, "stockThreshold")
                ? dto.stockThreshold() : stored.stockThreshold()).setScale(2, RoundingMode.HALF_UP));
        // Hour, minute and megabyte limits are copied without rounding.
        entity.setOldReturnHours(SentFields.sent(sent, "oldReturnHours")
                ? dto.oldReturnHours() : stored.oldReturnHours());
        entity.setBackupMaxHours(SentFields.sent(sent, "backupMaxHours")
                ? dto.backupMaxHours() : stored.backupMaxHours());
        entity.setSyncMaxMinutes(SentFields.sent(sent, "syncMaxMinutes")
                ? dto.syncMaxMinutes() : stored.syncMaxMinutes());
        entity.setDiskLowMb(SentFields.sent(sent, "diskLowMb")
                ? dto.diskLowMb() : stored.diskLowMb());
        entity.setUpdatedBy(updatedBy);
        // Setting updatedAt to now makes this row the one later get and save calls find first.
        entity.setUpdatedAt(Instant.now());
        return toDto(repository.save(entity));
    }

    private static ControlSettingsDto toDto(ControlSettings s) {
        // The arguments follow the DTO record's component order, so adding a field means changing
        // both.
        return new ControlSettingsDto(s.getCashHigh(), s.getImplausibleMin(),
                s.getStockThreshold(), s.getOldReturnHours(), s.getBackupMaxHours(),
                s.getSyncMaxMinutes(), s.getDiskLowMb(),
                s.getUpdatedBy(), s.getUpdatedAt());
    }
}
