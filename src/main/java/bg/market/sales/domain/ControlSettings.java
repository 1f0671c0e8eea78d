package bg.market.sales.domain;

import bg.market.replication.Replicated;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Настройките за control-слоя — прагове, които управителят може да променя.
 */
@Replicated("control_settings")
@Entity
@Table(name = "control_settings")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ControlSettings {

    /**
     * The JPA provider assigns this UUID on persist, so the builder and setters can leave it null
     * for new rows.
     */
    @Id
    @GeneratedValue
    private UUID id;

    /** Таван за наличността в касата. */
    @Column(name = "cash_high", nullable = false, precision = 12, scale = 2)
    private BigDecimal cashHigh;

    /** Праг за неправдоподобна сума на касов удар. */
    @Column(name = "implausible_min", nullable = false, precision = 12, scale = 2)
    private BigDecimal implausibleMin;

    /** Артикул с наличност под този праг се брои като ниска наличност. */
    @Column(name = "stock_threshold", nullable = false, precision = 12, scale = 2)
    private BigDecimal stockThreshold;

    /** Бележка за връщане, по-стара от толкова часа, се брои „стара”. */
    @Column(name = "old_return_hours", nullable = false)
    private int oldReturnHours;

    /** Възраст на последен backup (в часове), над която бекъпът не е скорошен. */
    @Column(name = "backup_max_hours", nullable = false)
    private int backupMaxHours;

    /** Непубликувани локални продажби по-стари от толкова минути → синхронизацията изостава. */
    @Column(name = "sync_max_minutes", nullable = false)
    private int syncMaxMinutes;

    /** Праг (MB) за ниско свободно дисково пространство. */
    @Column(name = "disk_low_mb", nullable = false)
    private int diskLowMb;

    /** Кой за последно е променил настройките. */
    @Column(name = "updated_by")
    private String updatedBy;

    /**
     * Not nullable, and nothing in this class fills it, so every create or update must set it
     * before saving. Otherwise the insert fails on the constraint.
     */
    @Column(name = "updated_at", nullable = false)
    private Instant updatedAt;
}
