/*
 * Stores editable till layouts whose content is a JSON object kept as text. Reads go through list
 * and get, and logical removal goes through delete. save first resolves each field from the
 * request or, for fields not sent, from the stored row, then checks the name, version, byte size
 * and JSON shape. After that it creates the row, or overwrites an existing one only when the
 * caller's baseSha256 matches the stored hash. That SHA-256 of the document's UTF-8 bytes is both
 * the change detector and the concurrency token. The two BUILT_IN ids are refused by save and
 * delete before any lookup.
 */
package bg.market.sales.service;

import bg.market.replication.SentFields;
import bg.market.sales.domain.TillLayout;
import bg.market.sales.dto.TillLayoutDtos;
import bg.market.sales.repository.TillLayoutRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Изгледите на касата: списък, четене, запис с проверка за паралелна промяна и логическо
 * изтриване. Документът е JSON обект.
 */
@Service
public class TillLayoutService {

  /** Таванът по размер на документа в UTF-8 байтове: 64 KB. */
  public static final int MAX_BYTES = 64 * 1024;

  /** Вградените Изглед 1 и Изглед 2 - не се променят и не се трият. */
  static final Set<UUID> BUILT_IN = Set.of(
      UUID.fromString("00000000-0000-4000-8000-00000000a001"),
      UUID.fromString("00000000-0000-4000-8000-00000000a002"));

  /**
   * Used only in the conflict message; updatedAt is an Instant, so it is shown in the server's
   * default zone.
   */
  private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

  private final TillLayoutRepository repository;
  private final ObjectMapper objectMapper;
  private final Clock clock;

  @Autowired
  public TillLayoutService(TillLayoutRepository repository, ObjectMapper objectMapper) {
    this(repository, objectMapper, Clock.systemUTC());
  }

  /** Тестовият шев: подаден часовник. */
  TillLayoutService(TillLayoutRepository repository, ObjectMapper objectMapper, Clock clock) {
    this.repository = repository;
    this.objectMapper = objectMapper;
    this.clock = clock;
  }

  @Transactional(readOnly = true)
  public List<TillLayoutDtos.Summary> list() {
    // Deleted layouts are not filtered out here; each summary carries its deleted flag instead,
    // and the document text is left out.
    return repository.findAllByOrderByNameAscIdAsc().stream().map(TillLayoutService::summary).toList();
  }

  @Transactional(readOnly = true)
  public TillLayoutDtos.Full get(UUID id) {
    return full(repository.findById(id)
        .orElseThrow(() -> new NoSuchElementException("Изгледът не е намерен.")));
  }

  /** Запис с всички полета от заявката ({@code sent == null}). */
  @Transactional
  public TillLayoutDtos.Full save(UUID id, TillLayoutDtos.SaveRequest request, String user) {
    return save(id, request, user, null);
  }

  /** Запис, при който неизпратените полета се вземат от съществуващия изглед. */
  @Transactional
  public TillLayoutDtos.Full save(UUID id, TillLayoutDtos.SaveRequest request, String user, Set<String> sent) {
    // Checked before the lookup, so these ids can be neither created nor changed, even when no row
    // exists for them.
    if (BUILT_IN.contains(id)) {
      throw new IllegalArgumentException("Изглед 1 и Изглед 2 са вградени в програмата и "
          + "не се променят - запазете копие.");
    }
    // fields that were not sent keep the stored values
    TillLayout owned = repository.findById(id).orElse(null);
    // A stored value is used only when a row exists and the field counts as not sent; a new layout
    // always takes the request values.
    String name = !SentFields.sent(sent, "name") && owned != null ? owned.getName() : request.name();
    int schemaVersion = !SentFields.sent(sent, "schemaVersion") && owned != null
        ? owned.getSchemaVersion()
        : request.schemaVersion();
    String document = !SentFields.sent(sent, "document") && owned != null
        ? owned.getDocument()
        : request.document();

    // Trimmed before the checks, so "  Bar  " is stored as "Bar", and the 80-character limit
    // applies to the trimmed name.
    name = name == null ? "" : name.trim();
    if (name.isEmpty() || name.length() > 80 || name.contains("\n")) {
      throw new IllegalArgumentException("Името на изгледа е до 80 знака, на един ред.");
    }
    if (schemaVersion < 1) {
      throw new IllegalArgumentException("Невалидна версия на изгледа.");
    }
    if (document == null || document.isBlank()) {
      throw new IllegalArgumentException("Изгледът е празен.");
    }
    // суровият размер в UTF-8 байтове
    int size = document.getBytes(StandardCharsets.UTF_8).length;
    // Counted in UTF-8 bytes, not characters: 40,000 Cyrillic letters are 80,000 bytes, which
    // exceeds 65,536 and is reported as 78 KB by integer division.
    if (size > MAX_BYTES) {
      throw new TooLargeException(
          "Изгледът е " + (size / 1024) + " KB - най-много " + (MAX_BYTES / 1024) + " KB.");
    }
    // Runs after the size check, so oversized text is never parsed.
    checkDocument(id, schemaVersion, document);

    // Hashes the final document, whether it came from the request or from storage.
    String sha256 = sha256(document);
    Instant now = clock.instant();
    TillLayout existing = owned;
    if (existing != null) {
      // the save must start from the stored version, otherwise someone else changed it meanwhile
      if (request.baseSha256() == null || !request.baseSha256().equalsIgnoreCase(existing.getSha256())) {
        throw new ConflictException(
            "Изгледът „" + existing.getName() + "“ е променен междувременно"
                + (existing.getUpdatedBy() == null ? "" : " от " + existing.getUpdatedBy())
                + " (" + WHEN.format(existing.getUpdatedAt().atZone(ZoneId.systemDefault()))
                + ") - отворете го отново или го запазете като нов.");
      }
      // nothing changed - return the stored layout as it is
      if (!existing.isDeleted() && existing.getSha256().equals(sha256)
          && existing.getName().equals(name) && existing.getSchemaVersion() == schemaVersion) {
        // Returns without writing, so updatedAt and updatedBy keep their old values; a deleted
        // layout with identical content does not return here and is revived below.
        return full(existing);
      }
    } else {
      // The created fields are set only for a new row and are never touched on later saves.
      existing = TillLayout.builder()
          .id(id)
          .createdAt(now)
          .createdBy(user)
          .build();
    }

    existing.setName(name);
    existing.setSchemaVersion(schemaVersion);
    existing.setDocument(document);
    existing.setSha256(sha256);
    existing.setSizeBytes(size);
    // Saving a logically deleted layout restores it.
    existing.setDeleted(false);
    existing.setUpdatedAt(now);
    existing.setUpdatedBy(user);
    return full(repository.save(existing));
  }

  /** Логическо изтриване; вече изтрит изглед се връща без промяна. */
  @Transactional
  public TillLayoutDtos.Summary delete(UUID id, String user) {
    if (BUILT_IN.contains(id)) {
      throw new IllegalArgumentException("Изглед 1 и Изглед 2 са вградени в програмата и не се трият.");
    }
    TillLayout layout = repository.findById(id)
        .orElseThrow(() -> new NoSuchElementException("Изгледът не е намерен."));
    // Repeated deletes return early, so the first delete's time and user are kept.
    if (layout.isDeleted()) {
      return summary(layout);
    }
    layout.setDeleted(true);
    layout.setUpdatedAt(clock.instant());
    layout.setUpdatedBy(user);
    return summary(repository.save(layout));
  }

  /**
   * Документът трябва да е JSON обект; ако носи {@code schema} или {@code id}, те трябва да
   * съвпадат със заявката.
   */
  private void checkDocument(UUID id, int schemaVersion, String document) {
    JsonNode tree;
    try {
      tree = objectMapper.readTree(document);
    } catch (JsonProcessingException ex) {
      throw new IllegalArgumentException("Изгледът не е валиден JSON.");
    }
    // Arrays, strings, numbers and other non-object roots are rejected here.
    if (tree == null || !tree.isObject()) {
      throw new IllegalArgumentException("Изгледът не е валиден JSON обект.");
    }
    /* Разминаване се отхвърля, липсата - не. */
    JsonNode schema = tree.get("schema");
    // A value that cannot be read as a number gives -1, which never equals a version that passed
    // the check for at least 1; for example, "schema": 2 with request version 3 is rejected.
    if (schema != null && schema.asInt(-1) != schemaVersion) {
      throw new IllegalArgumentException("Версията в изгледа (" + schema.asText()
          + ") не съвпада със заявката (" + schemaVersion + ").");
    }
    JsonNode documentId = tree.get("id");
    // A JSON null id counts as absent, and the comparison ignores case, so an upper-case UUID
    // string still matches.
    if (documentId != null && !documentId.isNull() && !id.toString().equalsIgnoreCase(documentId.asText())) {
      throw new IllegalArgumentException("Идентификаторът в изгледа не съвпада с адреса.");
    }
  }

  /** Lowercase hex of the document's UTF-8 bytes. */
  static String sha256(String document) {
    try {
      // Always lower-case hex, so a stored hash compared with equals in the no-change check
      // matches a freshly computed one.
      return HexFormat.of().formatHex(
          MessageDigest.getInstance("SHA-256").digest(document.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      // every conforming JVM is required to ship SHA-256
      throw new IllegalStateException("SHA-256 is missing from this JVM", ex);
    }
  }

  private static TillLayoutDtos.Summary summary(TillLayout layout) {
    // Same fields as full except the document text, which keeps list responses small.
    return new TillLayoutDtos.Summary(layout.getId(), layout.getName(), layout.getSchemaVersion(),
        layout.getSha256(), layout.getSizeBytes(), layout.getUpdatedAt(), layout.getUpdatedBy(),
        layout.isDeleted());
  }

  private static TillLayoutDtos.Full full(TillLayout layout) {
    return new TillLayoutDtos.Full(layout.getId(), layout.getName(), layout.getSchemaVersion(),
        layout.getSha256(), layout.getSizeBytes(), layout.getUpdatedAt(), layout.getUpdatedBy(),
        layout.isDeleted(), layout.getDocument());
  }

  /** Изгледът е променен междувременно от друг запис. */
  public static class ConflictException extends RuntimeException {

    public ConflictException(String message) {
      super(message);
    }
  }

  /** Надвишен лимит по размер. */
  public static class TooLargeException extends RuntimeException {

    /**
     * Also thrown by TillLayoutAssetService for image files over its own byte limit.
     */
    public TooLargeException(String message) {
      super(message);
    }
  }
}
