package bg.market.sales.service;

import bg.market.replication.ChangeLog;
import bg.market.replication.ChangeOperation;
import bg.market.replication.ChangeRecord;
import bg.market.replication.EntityRegistry;
import bg.market.replication.NodeIdentity;
import bg.market.replication.ReplicationJson;
import bg.market.replication.ReplicationStore;
import bg.market.replication.RowSnapshot;
import bg.market.replication.StartGate;

import com.fasterxml.jackson.core.type.TypeReference;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.EntityPersister;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Replicates the save-form presets written by migration V31 to the other till
 * instances.
 *
 * <p>It runs once per database (a replication state marker): for every
 * seeded journal whose live row differs from the change log's newest version
 * of that journal, the live form is published as an UPSERT dated one
 * microsecond after that version.</p>
 */
@Component
public class SeededJournalFormsPublisher {

  private static final Logger log = LoggerFactory.getLogger(SeededJournalFormsPublisher.class);

  /** Once per database; delete the key to re-run after editing {@link #SEEDED}. */
  public static final String DONE_KEY = "sales_seeded_journal_forms_v31";

  /** Origin tag of the logged rows. */
  public static final String MIGRATION = "replication:migration-V31";

  /** The journals V31 presets. */
  static final List<UUID> SEEDED = List.of(
      UUID.fromString("a2000000-0000-0000-0000-000000000002"),
      UUID.fromString("a2000000-0000-0000-0000-000000000003"),
      UUID.fromString("a2000000-0000-0000-0000-000000000004"),
      UUID.fromString("a2000000-0000-0000-0000-000000000006"),
      UUID.fromString("a2000000-0000-0000-0000-000000000007"));

  static final String TYPE = "journal";

  private static final TypeReference<Map<String, Object>> ROW = new TypeReference<>() {
  };

  private final EntityManagerFactory entityManagerFactory;
  private final EntityRegistry registry;
  private final RowSnapshot snapshot;
  private final ChangeLog changeLog;
  private final ReplicationStore store;
  private final NodeIdentity nodeIdentity;
  private final JdbcTemplate jdbc;
  private final TransactionTemplate transaction;
  private final StartGate startGate;

  public SeededJournalFormsPublisher(EntityManagerFactory entityManagerFactory,
                                     EntityRegistry registry,
                                     RowSnapshot snapshot,
                                     ChangeLog changeLog,
                                     ReplicationStore store,
                                     NodeIdentity nodeIdentity,
                                     JdbcTemplate jdbc,
                                     PlatformTransactionManager transactionManager,
                                     StartGate startGate) {
    this.startGate = startGate;
    this.entityManagerFactory = entityManagerFactory;
    this.registry = registry;
    this.snapshot = snapshot;
    this.changeLog = changeLog;
    this.store = store;
    this.nodeIdentity = nodeIdentity;
    this.jdbc = jdbc;
    this.transaction = new TransactionTemplate(transactionManager);
  }

  @EventListener(ApplicationReadyEvent.class)
  public void onStartup() {
    startGate.whenOpen("seeded-journal-forms", this::publishOnce);
  }

  /** Never fails startup: failures are only logged. */
  void publishOnce() {
    // A failure is caught here, after the transaction has rolled back, so startup continues.
    try {
      int logged = runOnce();
      if (logged > 0) {
        log.info("The forms of {} seeded journals (V31) logged for the other tills", logged);
      }
    } catch (RuntimeException e) {
      log.warn("The seeded journals' forms could not be compared with the change log: {}",
          e.getMessage());
    }
  }

  /**
   * One pass in a single transaction, with the journal rows read
   * {@code FOR UPDATE}; afterwards {@link #DONE_KEY} is set so it does not
   * run again.
   */
  public synchronized int runOnce() {
    Integer result = transaction.execute(status -> {
      if (store.state(DONE_KEY).isPresent()) {
        return 0;
      }
      int logged = publishDiverged();
      // The marker is written even when nothing was logged or the type is unregistered, so later
      // edits to the journals are not picked up without deleting the key.
      store.putState(DONE_KEY, Instant.now().toString());
      return logged;
    });
    // A null result from the template counts as nothing logged.
    return result == null ? 0 : result;
  }

  int publishDiverged() {
    Optional<EntityRegistry.Descriptor> known = registry.byType(TYPE);
    // No registered descriptor means nothing to publish. runOnce still sets the marker afterwards.
    if (known.isEmpty()) {
      return 0;
    }
    EntityRegistry.Descriptor descriptor = known.get();
    // The persister supplies property names and values in the same order for the row snapshot.
    EntityPersister persister =
        entityManagerFactory.unwrap(SessionFactoryImplementor.class)
            .getMappingMetamodel()
            .getEntityDescriptor(descriptor.entityClass());
    // This entity manager joins the template's transaction, so find reads inside the same lock.
    EntityManager entityManager =
        EntityManagerFactoryUtils.getTransactionalEntityManager(entityManagerFactory);

    int logged = 0;
    for (UUID id : SEEDED) {
      // The row lock is held until commit, so the form cannot change between this comparison and
      // the log insert.
      List<String> current = jdbc.query(
          "SELECT fields_json FROM journals WHERE id = ? FOR UPDATE",
          (rs, n) -> rs.getString(1), id);
      if (current.isEmpty()) {
        continue; // the journal no longer exists
      }
      // A missing winner is passed as null; publishAt then returns null, so winner is non-null
      // below.
      ChangeRecord winner = changeLog.winningVersion(TYPE, id).orElse(null);
      Instant at = publishAt(current.get(0), winner);
      if (at == null) {
        continue;
      }
      // The row existed a moment ago, but the entity may still fail to load; it is skipped.
      Object entity = entityManager.find(descriptor.entityClass(), id);
      if (entity == null) {
        continue;
      }
      Map<String, Object> row = snapshot.of(descriptor, id,
          persister.getPropertyNames(), persister.getValues(entity));
      String payload;
      // A serialization failure skips only this journal; the others are still published.
      try {
        payload = ReplicationJson.mapper().writeValueAsString(row);
      } catch (Exception e) {
        log.warn("The seeded journal {} could not be written for the change log: {}",
            id, e.getMessage());
        continue;
      }
      // The version is stamped with this node's id and the time from publishAt, not the current
      // time.
      changeLog.insert(ChangeRecord.local(
          nodeIdentity.nodeId(), TYPE, id, ChangeOperation.UPSERT, payload, at,
          // A seed-origin winner keeps its origin; anything else is tagged
          // as the migration.
          "replication:seed".equals(winner.changedBy()) ? "replication:seed" : MIGRATION));
      logged++;
    }
    return logged;
  }

  /**
   * The moment the correcting version must carry, or {@code null} to publish
   * nothing: the live form already matches the newest logged version of the
   * journal, or no usable UPSERT version with a form exists in the log to
   * compare against.
   */
  static Instant publishAt(String currentFieldsJson, ChangeRecord winner) {
    // Only an UPSERT that has both a payload and a timestamp can serve as the comparison base.
    if (winner == null
        || winner.operation() != ChangeOperation.UPSERT
        || winner.payload() == null
        || winner.changedAt() == null) {
      return null;
    }
    Map<String, Object> payload;
    try {
      payload = ReplicationJson.mapper().readValue(winner.payload(), ROW);
    } catch (Exception e) {
      return null;
    }
    // A payload that parses to JSON null, or lacks the key, gives nothing to compare. A key
    // holding null is compared as a null form.
    if (payload == null || !payload.containsKey("fieldsJson")) {
      return null;
    }
    Object logged = payload.get("fieldsJson");
    if (sameForm(currentFieldsJson, logged == null ? null : logged.toString())) {
      return null;
    }
    // One microsecond above the logged version, so the published one is
    // strictly newer.
    return winner.changedAt().plus(1, ChronoUnit.MICROS);
  }

  /**
   * Deep equality through the form normalizer when both values parse;
   * otherwise the trimmed strings are compared.
   */
  static boolean sameForm(String fieldsJson, String otherFieldsJson) {
    // Both values must parse for the normalized comparison. Otherwise two nulls are equal, and
    // null differs from any string.
    if (JournalForms.fieldsReadable(fieldsJson) && JournalForms.fieldsReadable(otherFieldsJson)) {
      return JournalForms.parseFields(fieldsJson).equals(JournalForms.parseFields(otherFieldsJson));
    }
    return Objects.equals(
        fieldsJson == null ? null : fieldsJson.trim(),
        otherFieldsJson == null ? null : otherFieldsJson.trim());
  }
}
