/*
 * Keeps a catalogue of named looks for each module and tracks which one is live in the store
 * through the ModuleLook row. The live document carries a "variant" object holding the source
 * variant's id and name, added only by marked(); inUse reads that object back to flag the live
 * variant. Writes to variants use an optimistic hash check against baseSha256. activate checks the
 * live look's hash, first archives the look as a new variant if worthKeeping allows, and then
 * writes the chosen or empty document through ModuleLookService. parse removes any client-sent
 * "variant" object, so only this service sets it.
 */
package bg.market.sales.service;

import bg.market.sales.domain.ModuleLook;
import bg.market.sales.domain.ModuleLookVariant;
import bg.market.sales.dto.ModuleLookDtos;
import bg.market.sales.dto.ModuleLookVariantDtos;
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

/**
 * <b>Изгледите на всеки модул</b> и кой от тях е «в магазина».
 *
 * <p>{@link #activate} прави избрания изглед текущ в магазина; предишният се архивира като нов
 * изглед, само ако заслужава.
 */
@Service
public class ModuleLookVariantService {

    /** Най-много изгледа на един модул. */
    public static final int MAX_PER_MODULE = 50;

    /** Най-голям размер на документа на изглед, в байтове (UTF-8). */
    public static final int MAX_BYTES = 65_536;

    /** Стойност за {@link #activate}, която връща празния изглед на програмата. */
    public static final String PROGRAM = "program";

    /**
     * Prefix of backup names; keep appends the save time formatted with WHEN in the configured
     * zone.
     */
    public static final String BACKUP_NAME = "Предишен изглед ";
    /**
     * Day.month.year with 24-hour time, used in conflict messages and backup names.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private final ModuleLookVariantRepository variants;
    private final ModuleLookRepository looks;
    private final ModuleLookService lookService;
    private final ObjectMapper objectMapper;
    /**
     * Timestamps come from this clock, while zone is used only to format them for people; the
     * package-private constructor lets callers fix both.
     */
    private final Clock clock;
    private final ZoneId zone;

    @Autowired
    public ModuleLookVariantService(ModuleLookVariantRepository variants, ModuleLookRepository looks,
            ModuleLookService lookService, ObjectMapper objectMapper) {
        // Stored instants use the UTC clock; only formatted text uses the system default zone.
        this(variants, looks, lookService, objectMapper, Clock.systemUTC(), ZoneId.systemDefault());
    }

    ModuleLookVariantService(ModuleLookVariantRepository variants, ModuleLookRepository looks,
            ModuleLookService lookService, ObjectMapper objectMapper, Clock clock, ZoneId zone) {
        this.variants = variants;
        this.looks = looks;
        this.lookService = lookService;
        this.objectMapper = objectMapper;
        this.clock = clock;
        this.zone = zone;
    }

    // --- Каталогът ---------------------------------------------------------------------------
    //
    // Списъкът връща резюмета, без document.

    @Transactional(readOnly = true)
    public List<ModuleLookVariantDtos.Summary> list(String module) {
        // inUse is read once, and each summary's flag is compared against it; deleted variants are
        // excluded and the order is by name, then by creation time.
        String m = ModuleLookRules.module(module);
        UUID current = inUse(m);
        return variants.findAllByModuleAndDeletedFalseOrderByNameAscCreatedAtAsc(m).stream()
                .map(v -> summary(v, current)).toList();
    }

    @Transactional(readOnly = true)
    public ModuleLookVariantDtos.Full get(String module, UUID id) {
        String m = ModuleLookRules.module(module);
        // find throws NoSuchElementException when the id is unknown, deleted or belongs to another
        // module.
        return full(find(m, id), inUse(m));
    }

    // --- Създаване и промяна ---------------------------------------------------------------------

    /** Създава нов изглед на модула; изгледът в магазина не се пипа. */
    @Transactional
    public ModuleLookVariantDtos.Full create(String module, ModuleLookVariantDtos.CreateRequest req,
            String user) {
        String m = ModuleLookRules.module(module);
        String name = ModuleLookRules.name(req.name());

        // Броят се проверява преди парсването на документа.
        if (variants.findAllByModuleAndDeletedFalseOrderByNameAscCreatedAtAsc(m).size() >= MAX_PER_MODULE) {
            // Only non-deleted rows count, so a soft delete frees a slot: with 50 live variants
            // the 51st create is rejected.
            throw new IllegalArgumentException("Модулът има " + MAX_PER_MODULE
                    + " изгледа - изтрийте някой, за да направите нов.");
        }

        // The stored document, its hash and its size all describe the text after parse removed any
        // "variant" object.
        Parsed parsed = parse(m, req.schemaVersion(), req.document());
        Instant now = now();
        // baseSha256 is not set on a new variant, so summaries report null for it.
        ModuleLookVariant saved = variants.save(ModuleLookVariant.builder()
                .id(UUID.randomUUID())
                .module(m)
                .name(name)
                .schemaVersion(req.schemaVersion())
                .document(parsed.document())
                .sha256(TillLayoutService.sha256(parsed.document()))
                .sizeBytes(bytes(parsed.document()))
                .createdAt(now)
                .createdBy(user)
                .updatedAt(now)
                .updatedBy(user)
                .updatedOn(till(req.till()))
                .build());
        // inUse is queried again so the returned flag matches what list would report.
        return full(saved, inUse(m));
    }

    /**
     * Записва изгледа, ако {@code baseSha256} съвпада с текущия хеш; иначе хвърля
     * {@link TillLayoutService.ConflictException}. Ако изгледът е в магазина, записва се и там.
     */
    @Transactional
    public ModuleLookVariantDtos.Full save(String module, UUID id, ModuleLookVariantDtos.SaveRequest req,
            String user) {
        String m = ModuleLookRules.module(module);
        ModuleLookVariant current = find(m, id);
        Parsed parsed = parse(m, req.schemaVersion(), req.document());

        // Изглед, записан с по-нова схема, не се презаписва от каса, която не я познава.
        int peer = req.knownSchema() == null ? req.schemaVersion() : Math.max(req.schemaVersion(), req.knownSchema());
        // Example: stored schema 3, request schemaVersion 2 and knownSchema null gives peer 2,
        // which is rejected; with knownSchema 3, peer becomes 3 and the save proceeds.
        if (peer < current.getSchemaVersion()) {
            throw new IllegalArgumentException("Изгледът „" + current.getName() + "“ е записан от "
                    + "по-нова версия на програмата - обновете тази каса, за да го промените.");
        }

        // Изгледът е променен, откакто изпращачът го е прочел.
        if (req.baseSha256() == null || !req.baseSha256().equalsIgnoreCase(current.getSha256())) {
            // A null base hash always conflicts, and the comparison ignores case; the message adds
            // the stored editor, till and time when they are present.
            throw new TillLayoutService.ConflictException("Изгледът „" + current.getName() + "“"
                    + " е променен междувременно"
                    + (current.getUpdatedBy() == null ? "" : " от " + current.getUpdatedBy())
                    + (current.getUpdatedOn() == null ? "" : " на " + current.getUpdatedOn())
                    + " (" + WHEN.format(current.getUpdatedAt().atZone(zone))
                    + ").");
        }

        // The hash is computed on the cleaned document, so a resend that differs only in a
        // "variant" object hashes the same as the stored text.
        String sha = TillLayoutService.sha256(parsed.document());
        UUID mine = inUse(m);
        // Без промяна - нищо не се записва.
        if (current.getSha256().equals(sha) && current.getSchemaVersion() == req.schemaVersion()) {
            // Returning before any setter runs leaves the hash and updatedAt unchanged, so the
            // client's base hash stays valid.
            return full(current, mine);
        }

        Instant now = now();
        // The hash being replaced is kept as baseSha256; summaries later return it in lower case.
        current.setBaseSha256(current.getSha256());
        current.setSchemaVersion(req.schemaVersion());
        current.setDocument(parsed.document());
        current.setSha256(sha);
        current.setSizeBytes(bytes(parsed.document()));
        current.setUpdatedAt(now);
        current.setUpdatedBy(user);
        current.setUpdatedOn(till(req.till()));
        ModuleLookVariant saved = variants.save(current);

        // Изгледът е в магазина: записва се и там, с отметка от кой изглед идва.
        if (current.getId().equals(mine)) {
            // The live row's current hash goes into the request as its base hash, or null when the
            // module has no live row.
            ModuleLook onCounter = looks.findById(ModuleLook.idOf(m)).orElse(null);
            // The live copy gets the variant id and name through marked, so inUse keeps pointing
            // at this variant after the write.
            lookService.save(m, new ModuleLookDtos.SaveRequest(
                    saved.getSchemaVersion(), marked(saved), onCounter == null ? null : onCounter.getSha256(),
                    till(req.till()), ModuleLookRules.SUPPORTED_SCHEMA), user);
        }
        return full(saved, mine);
    }

    /** Преименува изгледа; изгледът в магазина не се пипа. */
    @Transactional
    public ModuleLookVariantDtos.Full rename(String module, UUID id, ModuleLookVariantDtos.RenameRequest req,
            String user) {
        String m = ModuleLookRules.module(module);
        ModuleLookVariant v = find(m, id);
        // The name is validated before the comparison; an unchanged name returns without a write
        // or new timestamps.
        String name = ModuleLookRules.name(req.name());
        // При същото име нищо не се записва.
        if (!name.equals(v.getName())) {
            v.setName(name);
            v.setUpdatedAt(now());
            v.setUpdatedBy(user);
            v.setUpdatedOn(till(req.till()));
            v = variants.save(v);
        }
        return full(v, inUse(m));
    }

    /** Маркира изгледа като изтрит. Изгледът, който е в магазина, не може да бъде изтрит. */
    @Transactional
    public void delete(String module, UUID id, String user, String till) {
        String m = ModuleLookRules.module(module);
        ModuleLookVariant v = find(m, id);
        // The variant that the live look's mark points to cannot be deleted; other variants get
        // the deleted flag, and find then treats them as missing.
        if (v.getId().equals(inUse(m))) {
            throw new IllegalArgumentException("„" + v.getName() + "“ се използва в магазина - първо "
                    + "използвайте друг изглед, после го изтрийте.");
        }
        v.setDeleted(true);
        v.setUpdatedAt(now());
        v.setUpdatedBy(user);
        v.setUpdatedOn(till(till));
        variants.save(v);
    }

    // --- Изгледът в магазина -------------------------------------------------------------------

    /** Прави избрания изглед (или празния изглед на програмата при {@link #PROGRAM}) текущ в магазина. */
    @Transactional
    public ModuleLookVariantDtos.Activated activate(String module, String ref,
            ModuleLookVariantDtos.ActivateRequest req, String user) {
        String m = ModuleLookRules.module(module);
        // The ref is stripped and compared without case, and "program" selects the empty look
        // (chosen stays null); a null ref becomes the string "null", fails uuid() and raises
        // NoSuchElementException.
        ModuleLookVariant chosen =
                PROGRAM.equalsIgnoreCase(String.valueOf(ref).strip()) ? null : find(m, uuid(ref));

        ModuleLook current = looks.findById(ModuleLook.idOf(m)).orElse(null);
        // A null request means a null expected hash and a null till.
        String expected = req == null ? null : req.baseSha256();
        String till = till(req == null ? null : req.till());
        // The check runs only when a live row exists; with none, any expected hash is accepted,
        // even null.
        if (current != null && (expected == null || !expected.equalsIgnoreCase(current.getSha256()))) {
            throw new TillLayoutService.ConflictException("Изгледът на модула в магазина е променен "
                    + "междувременно" + (current.getUpdatedBy() == null ? "" : " от " + current.getUpdatedBy())
                    + (current.getUpdatedOn() == null ? "" : " на " + current.getUpdatedOn())
                    + " (" + WHEN.format(current.getUpdatedAt().atZone(zone)) + ") - нищо не е сменено.");
        }
        // Nothing is live and the empty look was requested, so nothing is written and both fields
        // are null.
        if (current == null && chosen == null) {
            return new ModuleLookVariantDtos.Activated(null, null);
        }

        // Предишният изглед се архивира, преди да бъде заменен.
        ModuleLookVariantDtos.Summary backup = null;
        // The backup is written before the live look is overwritten; its summary gets a null
        // in-use id, so its flag is false.
        if (current != null && worthKeeping(m, current)) {
            backup = summary(keep(m, current, user, till), null);
        }

        // The empty look is always written with schema 1; a chosen variant keeps its stored schema
        // version.
        String document = chosen == null ? empty(m) : marked(chosen);
        int schema = chosen == null ? 1 : chosen.getSchemaVersion();
        ModuleLookDtos.Full saved = lookService.save(m, new ModuleLookDtos.SaveRequest(
                schema, document, current == null ? null : current.getSha256(), till,
                ModuleLookRules.SUPPORTED_SCHEMA), user);
        return new ModuleLookVariantDtos.Activated(saved, backup);
    }

    /** Празен изглед или непроменено копие на съществуващ изглед не се архивира. */
    private boolean worthKeeping(String module, ModuleLook look) {
        // Unreadable or non-object documents count as worth keeping.
        JsonNode root = tree(look.getDocument());
        if (root == null || !root.isObject()) return true;
        // path() on a missing field returns a missing node whose isEmpty() is true, so
        // {"nodes":[],"splits":{}} with no boxes counts as empty and is not archived.
        if (root.path("nodes").isEmpty() && root.path("splits").isEmpty() && root.path("boxes").isEmpty()) {
            return false;
        }
        // От кой изглед е взет текущият.
        UUID source = ModuleLookRules.variantOf(root);
        // A look with no mark, or one whose mark points to a deleted or foreign variant, is kept.
        if (source == null) return true;
        ModuleLookVariant from = variants.findById(source)
                .filter(v -> !v.isDeleted() && module.equals(v.getModule())).orElse(null);
        if (from == null) return true;
        // Сравнява се без отметката "variant".
        ObjectNode on = ((ObjectNode) root).deepCopy();
        on.remove("variant");
        // If the source variant's document cannot be parsed, tree returns null, the nodes are
        // unequal and the look is kept.
        return !on.equals(tree(from.getDocument()));
    }

    /** Записва изгледа от магазина като нов изглед, без отметката "variant". */
    private ModuleLookVariant keep(String module, ModuleLook look, String user, String till) {
        String document = look.getDocument();
        JsonNode root = tree(document);
        // The "variant" object is removed, so the backup does not claim to come from the variant
        // that was live, and its hash and size are taken from the stripped text.
        if (root instanceof ObjectNode object && object.has("variant")) {
            ObjectNode copy = object.deepCopy();
            copy.remove("variant");
            document = write(copy);
        }
        Instant now = now();
        // The backup's schema version is copied from the live look, and the same instant fills
        // both createdAt and updatedAt.
        return variants.save(ModuleLookVariant.builder()
                .id(UUID.randomUUID()).module(module)
                .name(BACKUP_NAME + WHEN.format(now.atZone(zone)))
                .schemaVersion(look.getSchemaVersion())
                .document(document).sha256(TillLayoutService.sha256(document)).sizeBytes(bytes(document))
                .createdAt(now).createdBy(user).updatedAt(now).updatedBy(user).updatedOn(till).build());
    }

    // --- Вътрешно --------------------------------------------------------------------------------

    private record Parsed(String document) { }

    /** Проверява размера, JSON-а и правилата на модула и маха отметката "variant". */
    private Parsed parse(String module, int schemaVersion, String document) {
        // Null or blank input is rejected before the size check.
        if (document == null || document.isBlank()) {
            throw new IllegalArgumentException("Изгледът на модула е празен.");
        }
        // По байтове (UTF-8).
        int bytes = bytes(document);
        if (bytes > MAX_BYTES) {
            throw new TillLayoutService.TooLargeException(
                    "Изгледът на модула е " + (bytes / 1024) + " KB - най-много " + (MAX_BYTES / 1024) + " KB.");
        }
        JsonNode tree;
        try {
            tree = objectMapper.readTree(document);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Изгледът на модула не е валиден JSON.");
        }
        // Module rules run on the tree as sent, before the "variant" object is removed.
        ModuleLookRules.check(module, schemaVersion, tree);
        // Отметката се поставя само от сървъра, не от изпращача.
        if (tree instanceof ObjectNode object && object.has("variant")) {
            // When an object is removed, the re-serialised copy is stored, so its formatting can
            // differ from what was sent; otherwise the original string is kept exactly.
            ObjectNode copy = object.deepCopy();
            copy.remove("variant");
            return new Parsed(write(copy));
        }
        return new Parsed(document);
    }

    /**
     * Works on a copy, leaving the stored variant text unchanged; putObject replaces any existing
     * "variant" field, and a document that is not a JSON object raises IllegalStateException.
     */
    private String marked(ModuleLookVariant variant) {
        JsonNode tree = tree(variant.getDocument());
        if (!(tree instanceof ObjectNode object)) {
            throw new IllegalStateException("Изгледът „" + variant.getName() + "“ е повреден.");
        }
        ObjectNode copy = object.deepCopy();
        ObjectNode mark = copy.putObject("variant");
        mark.put("id", variant.getId().toString());
        mark.put("name", variant.getName());
        return write(copy);
    }

    /**
     * Builds the empty program look: schema 1, the module, an empty nodes array and an empty
     * splits object, with no "variant" object.
     */
    private String empty(String module) {
        ObjectNode node = objectMapper.createObjectNode();
        node.put("schema", 1);
        node.put("module", module);
        node.putArray("nodes");
        node.putObject("splits");
        return write(node);
    }

    /**
     * Null when the module has no live row; otherwise whatever ModuleLookRules.variantOf reads
     * from the parsed document, whose tree is null if unreadable.
     */
    private UUID inUse(String module) {
        return looks.findById(ModuleLook.idOf(module))
                .map(look -> ModuleLookRules.variantOf(tree(look.getDocument()))).orElse(null);
    }

    /**
     * Deleted rows and rows of another module are reported the same way as unknown ids.
     */
    private ModuleLookVariant find(String module, UUID id) {
        return variants.findById(id)
                .filter(v -> !v.isDeleted() && module.equals(v.getModule()))
                .orElseThrow(() -> new NoSuchElementException(
                        "Няма такъв изглед на модула - може да е изтрит."));
    }

    /**
     * Returns null instead of throwing for null or unparsable text; callers treat null as "cannot
     * compare".
     */
    private JsonNode tree(String document) {
        try {
            return document == null ? null : objectMapper.readTree(document);
        } catch (JsonProcessingException e) {
            return null;
        }
    }

    /**
     * A serialisation failure becomes an unchecked IllegalStateException, which fails the
     * surrounding transaction.
     */
    private String write(JsonNode tree) {
        try {
            return objectMapper.writeValueAsString(tree);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Text that is not a UUID is reported as a missing look, not as a format error.
     */
    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(String.valueOf(raw).strip());
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException("Няма такъв изглед на модула.");
        }
    }

    /**
     * Blank becomes null; otherwise the value is stripped, for example "  T2 " becomes "T2".
     */
    private static String till(String raw) {
        return raw == null || raw.isBlank() ? null : raw.strip();
    }

    private static int bytes(String document) {
        return document.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Truncated to microseconds, so the instant has at most microsecond precision.
     */
    private Instant now() {
        return clock.instant().truncatedTo(ChronoUnit.MICROS);
    }

    /**
     * The in-use flag is true only when the id equals the live mark, and a null mark always gives
     * false; baseSha256 is lowercased with the root locale.
     */
    private static ModuleLookVariantDtos.Summary summary(ModuleLookVariant v, UUID inUse) {
        return new ModuleLookVariantDtos.Summary(v.getId(), v.getModule(), v.getName(), v.getSchemaVersion(),
                v.getSha256(), v.getSizeBytes(), v.getCreatedAt(), v.getCreatedBy(), v.getUpdatedAt(),
                v.getUpdatedBy(), v.getUpdatedOn(),
                v.getBaseSha256() == null ? null : v.getBaseSha256().toLowerCase(Locale.ROOT),
                v.getId().equals(inUse));
    }

    /**
     * Same fields as summary plus the stored document text.
     */
    private static ModuleLookVariantDtos.Full full(ModuleLookVariant v, UUID inUse) {
        return new ModuleLookVariantDtos.Full(v.getId(), v.getModule(), v.getName(), v.getSchemaVersion(),
                v.getSha256(), v.getSizeBytes(), v.getCreatedAt(), v.getCreatedBy(), v.getUpdatedAt(),
                v.getUpdatedBy(), v.getUpdatedOn(),
                v.getBaseSha256() == null ? null : v.getBaseSha256().toLowerCase(Locale.ROOT),
                v.getId().equals(inUse), v.getDocument());
    }
}
