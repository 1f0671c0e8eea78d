/*
 * Stores one JSON look document per module and returns it as summary or full DTOs. list and get
 * only read; save checks the text (not blank, at most MAX_BYTES in UTF-8, parseable JSON, module
 * rules), then creates or overwrites the row under a schema guard and an optimistic sha256 check.
 * After a successful save, followVariant copies the new document, minus its "variant" field, into
 * the variant record it names, inside the same transaction. The Clock and the optional variant
 * repository are the only injected parts that change behaviour between constructors.
 */
package bg.market.sales.service;

import bg.market.sales.domain.ModuleLook;
import bg.market.sales.domain.ModuleLookVariant;
import bg.market.sales.dto.ModuleLookDtos;
import bg.market.sales.repository.ModuleLookRepository;
import bg.market.sales.repository.ModuleLookVariantRepository;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Сървърът пази визията на модулите. */
@Service
public class ModuleLookService {

    /**
     * Limit on the document's UTF-8 byte count, not its character count.
     */
    public static final int MAX_BYTES = 64 * 1024;

    /**
     * Used only to print the last update time in the conflict message, in the server's default
     * zone.
     */
    private static final DateTimeFormatter WHEN =
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final ModuleLookRepository repository;
    private final ObjectMapper objectMapper;
    private final Clock clock;
    private final ModuleLookVariantRepository variants;

    @Autowired
    public ModuleLookService(ModuleLookRepository repository, ObjectMapper objectMapper,
                             ModuleLookVariantRepository variants) {
        // The production path reads time from the UTC system clock.
        this(repository, objectMapper, Clock.systemUTC(), variants);
    }

    ModuleLookService(ModuleLookRepository repository, ObjectMapper objectMapper, Clock clock) {
        // With no variant repository, followVariant returns early and variants are never updated.
        this(repository, objectMapper, clock, null);
    }

    ModuleLookService(ModuleLookRepository repository, ObjectMapper objectMapper, Clock clock,
                      ModuleLookVariantRepository variants) {
        this.repository = repository;
        this.objectMapper = objectMapper;
        this.clock = clock;
        this.variants = variants;
    }

    /** Без document - само данните за основния списък. */
    @Transactional(readOnly = true)
    public List<ModuleLookDtos.Summary> list() {
        return repository.findAllByOrderByModuleAsc().stream().map(ModuleLookService::summary).toList();
    }

    @Transactional(readOnly = true)
    public ModuleLookDtos.Full get(String module) {
        // The module name goes through ModuleLookRules.module before lookup, and the same id is
        // used by save.
        String id = ModuleLookRules.module(module);
        ModuleLook look = repository.findById(ModuleLook.idOf(id))
                .orElseThrow(() -> new NoSuchElementException("Модулът няма запазен изглед."));
        return full(look);
    }

    /**
     * Съхранява визията след проверка на документа.
     */
    @Transactional
    public ModuleLookDtos.Full save(String module, ModuleLookDtos.SaveRequest request, String user) {
        String id = ModuleLookRules.module(module);
        String document = request.document();
        if (document == null || document.isBlank()) {
            throw new IllegalArgumentException("Изгледът на модула е празен.");
        }
        // Measured in bytes, so multi-byte letters count more than once; 65,537 bytes fails and
        // reports 65537 / 1024 = 64 KB by integer division.
        int size = document.getBytes(StandardCharsets.UTF_8).length;
        if (size > MAX_BYTES) {
            throw new TillLayoutService.TooLargeException(
                    "Изгледът на модула е " + size / 1024 + " KB - най-много 64 KB.");
        }
        JsonNode tree;
        try {
            tree = objectMapper.readTree(document);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Изгледът на модула не е валиден JSON.");
        }
        // The parsed tree is checked against the module and the declared schema version; the same
        // tree is later reused for the variant copy.
        ModuleLookRules.check(id, request.schemaVersion(), tree);
        String sha256 = TillLayoutService.sha256(document);
        // A blank or missing till becomes null, otherwise it is trimmed.
        String till = request.till() == null || request.till().isBlank() ? null : request.till().trim();
        // Drops sub-microsecond digits, so the same instant is written to the look and its
        // variant.
        Instant now = clock.instant().truncatedTo(ChronoUnit.MICROS);

        ModuleLook look = repository.findById(ModuleLook.idOf(id)).orElse(null);
        if (look != null) {
            // The client may declare the newest schema it knows; a newer stored schema is never overwritten.
            int knownSchema = request.knownSchema() == null
                    ? request.schemaVersion()
                    : Math.max(request.schemaVersion(), request.knownSchema());
            if (knownSchema < look.getSchemaVersion()) {
                throw new IllegalArgumentException(
                        "Изгледът на модула е записан от по-нова версия на програмата - обновете тази каса, за да го промените.");
            }
            // Optimistic check: the client must send the sha256 it started from; a missing or different
            // base means someone else saved in the meantime.
            if (request.baseSha256() == null
                    || !request.baseSha256().equalsIgnoreCase(look.getSha256())) {
                // Each part is added only when its field is set, so the message degrades to just
                // the time.
                String who = (look.getUpdatedBy() == null ? "" : " от " + look.getUpdatedBy())
                        + (look.getUpdatedOn() == null ? "" : " на " + look.getUpdatedOn());
                throw new TillLayoutService.ConflictException(
                        "Изгледът на модула е променен междувременно" + who
                                + " (" + WHEN.format(look.getUpdatedAt().atZone(ZoneId.systemDefault())) + ").");
            }
            // Reached only after the base matched; the same hash and schema return the stored row
            // without touching timestamps or the variant.
            if (look.getSha256().equals(sha256) && look.getSchemaVersion() == request.schemaVersion()) {
                // Идемпотентен повтор: нищо не се променя.
                return full(look);
            }
        } else {
            // New rows get creation data once; update fields are filled below for both paths.
            look = ModuleLook.builder().id(ModuleLook.idOf(id)).module(id).createdAt(now).createdBy(user).build();
        }
        // The previous seen value is combined with the client's base, so it is carried forward on
        // every write.
        look.setSeenSha256(ModuleLook.seenAfter(request.baseSha256(), look.getSeenSha256()));
        look.setSchemaVersion(request.schemaVersion());
        look.setDocument(document);
        // Stored lower-cased to match the case-insensitive comparison above.
        look.setBaseSha256(request.baseSha256() == null ? null : request.baseSha256().toLowerCase(Locale.ROOT));
        look.setSha256(sha256);
        look.setSizeBytes(size);
        look.setUpdatedAt(now);
        look.setUpdatedBy(user);
        look.setUpdatedOn(till);
        // The look is saved first; if the variant step throws an unchecked exception, the
        // surrounding transaction rolls back both.
        ModuleLookDtos.Full saved = full(repository.save(look));
        // Ако изгледът сочи вариант, вариантът следва промяната.
        followVariant(id, tree, request.schemaVersion(), user, till, now);
        return saved;
    }

    /** Копира записания изглед (без полето variant) във варианта, към който сочи.
     *  Ако съдържанието и схемата не са променени, не прави нищо. */
    private void followVariant(String module, JsonNode tree, int schemaVersion, String user, String till,
                               Instant now) {
        // Read before the repository check, but only used after both null guards.
        UUID variantId = ModuleLookRules.variantOf(tree);
        if (variants == null) return;
        if (variantId == null) return;
        ModuleLookVariant v = variants.findById(variantId)
                .filter(x -> !x.isDeleted() && module.equals(x.getModule())).orElse(null);
        if (v == null) return;
        // Copied so removing "variant" does not change the tree the caller holds.
        ObjectNode withoutVariant = ((ObjectNode) tree).deepCopy();
        withoutVariant.remove("variant");
        // Същото съдържание и схема -> нищо за записване.
        try {
            // Trees are compared rather than strings, so formatting or key-order differences alone
            // do not cause a rewrite.
            if (withoutVariant.equals(objectMapper.readTree(v.getDocument()))
                    && v.getSchemaVersion() == schemaVersion) return;
        } catch (JsonProcessingException ignore) { /* невалиден документ на варианта - записва се наново */ }
        String variantDocument;
        try {
            variantDocument = objectMapper.writeValueAsString(withoutVariant);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);   // cisti JsonNode - nevazmozhno
        }
        // The variant's old hash becomes its base, linking each variant version to the one it
        // replaced.
        v.setBaseSha256(v.getSha256());
        v.setSchemaVersion(schemaVersion);
        v.setDocument(variantDocument);
        v.setSha256(TillLayoutService.sha256(variantDocument));
        // Size is taken from the re-serialized text, which can differ from the look's size.
        v.setSizeBytes(variantDocument.getBytes(StandardCharsets.UTF_8).length);
        v.setUpdatedAt(now);
        v.setUpdatedBy(user);
        v.setUpdatedOn(till);
        variants.save(v);
    }

    /**
     * Leaves out the document so the list stays small.
     */
    private static ModuleLookDtos.Summary summary(ModuleLook l) {
        return new ModuleLookDtos.Summary(l.getModule(), l.getSchemaVersion(), l.getSha256(), l.getSizeBytes(),
                l.getUpdatedAt(), l.getUpdatedBy(), l.getUpdatedOn(), l.getBaseSha256(), ModuleLook.seen(l.getSeenSha256()));
    }

    /**
     * Same fields as summary plus the full document text.
     */
    private static ModuleLookDtos.Full full(ModuleLook l) {
        return new ModuleLookDtos.Full(l.getModule(), l.getSchemaVersion(), l.getSha256(), l.getSizeBytes(),
                l.getUpdatedAt(), l.getUpdatedBy(), l.getUpdatedOn(), l.getBaseSha256(),
                ModuleLook.seen(l.getSeenSha256()), l.getDocument());
    }
}
