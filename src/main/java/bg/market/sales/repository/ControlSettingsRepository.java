package bg.market.sales.repository;

import bg.market.sales.domain.ControlSettings;

import java.util.Optional;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * If two versions share the same updatedAt, which one comes first is left to the database.
 */
public interface ControlSettingsRepository extends JpaRepository<ControlSettings, UUID> {
    /** Newest saved version = the settings in force right now. */
    Optional<ControlSettings> findFirstByOrderByUpdatedAtDesc();
}
