package bg.market.sales.service;

import bg.market.sales.client.ProductServiceClient;
import bg.market.sales.haccp.HaccpFoodGroupMap;
import bg.market.sales.haccp.HaccpFoodGroupMapRepository;

import feign.FeignException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Вид съхранение и дали е храна за артикулите на една доставка, от каталога на
 * product-service. {@code storage=null} значи, че видът не е определен; {@code groupsRead}
 * казва дали групите на артикула изобщо са прочетени.
 */
@Component
public class DeliveryArticles {

    private static final Logger log = LoggerFactory.getLogger(DeliveryArticles.class);

    /** Колко артикула се искат от product-service наведнъж. */
    static final int CHUNK = 100;

    private final ProductServiceClient products;
    private final HaccpFoodGroupMapRepository foodGroups;

    public DeliveryArticles(ProductServiceClient products, HaccpFoodGroupMapRepository foodGroups) {
        this.products = products;
        this.foodGroups = foodGroups;
    }

    /** Вид съхранение според температурния режим на артикула. */
    public enum Storage {
        /** Замразено - под -18°C. */
        FROZEN,
        /** Охлаждано - 0..+8°C. */
        CHILLED,
        /** +8..+15°C или стайна температура - не е хладилно. */
        NOT_COLD
    }

    /**
     * Какво се знае за една стока. {@code food} не е булево, защото
     * "не е храна" и "не се знае" са две различни състояния.
     * {@code groupsRead} казва дали групите на артикула са прочетени.
     */
    public record Facts(Storage storage, Boolean food, boolean groupsRead) {

        /** Нищо не е известно. */
        public static final Facts UNKNOWN = new Facts(null, null, false);

        /** Групите се смятат за прочетени. */
        public Facts(Storage storage, Boolean food) {
            this(storage, food, true);
        }
    }

    /**
     * Установява видовете съхранение и храната за артикулите. Артикули, за които нищо не се
     * научи, липсват в резултата. Никога не връща {@code null}.
     */
    public Map<UUID, Facts> of(Collection<UUID> articleIds) {
        // Drops null and duplicate ids but keeps their order, so the chunks are stable and no
        // article is asked for twice.
        Set<UUID> ids = new LinkedHashSet<>();
        for (UUID id : articleIds == null ? List.<UUID>of() : articleIds) {
            if (id != null) {
                ids.add(id);
            }
        }
        Map<UUID, Facts> facts = new HashMap<>();
        if (ids.isEmpty()) {
            return facts;
        }

        // кодовете на групите храна по id на артикулна група
        Map<UUID, String> foodGroupById = foodGroupById();
        List<UUID> all = new ArrayList<>(ids);
        try {
            // 250 ids become three calls of 100, 100 and 50.
            for (int from = 0; from < all.size(); from += CHUNK) {
                List<ProductServiceClient.ArticleStorageView> views = products.getStorages(
                        all.subList(from, Math.min(all.size(), from + CHUNK)),
                        ProductServiceClient.LOOKUP_TIMEOUTS);
                for (ProductServiceClient.ArticleStorageView view : views == null ? List.<ProductServiceClient.ArticleStorageView>of() : views) {
                    if (view != null && view.id() != null) {
                        // groupsRead is true only when the view carries a groupIds list. Views
                        // with a null id are skipped and stay absent from the result.
                        facts.put(view.id(), new Facts(storageOf(view.storageTemperatureRegime()),
                                foodOfGroupIds(view.groupIds(), foodGroupById), view.groupIds() != null));
                    }
                }
            }
            return facts;
        } catch (FeignException e) {
            // FeignException must be caught before RuntimeException. Only 400, 404 and 405 fall
            // through to the per-article path. Any other status returns whatever earlier chunks
            // already filled in.
            if (e.status() != 400 && e.status() != 404 && e.status() != 405) {
                // друга грешка - без резервен път
                log.warn("Входящ контрол: артикулите на доставката не се прочетоха от product-service ({}) - "
                        + "видът и режимът на съхранение остават за човек.", reasonOf(e));
                return facts;
            }
            // 400/404/405: пакетното четене не мина - опитва се по един артикул
        } catch (RuntimeException e) {
            log.warn("Входящ контрол: артикулите на доставката не се прочетоха от product-service ({}) - "
                    + "видът и режимът на съхранение остават за човек.", e.getMessage());
            return facts;
        }
        // Reached only after 400, 404 or 405. oneByOne rebuilds the result over all ids, so facts
        // from chunks that succeeded are not carried over.
        return oneByOne(all, foodGroupById);
    }

    /** По един артикул; при първата грешка спира. */
    private Map<UUID, Facts> oneByOne(List<UUID> ids, Map<UUID, String> foodGroupById) {
        Map<UUID, Facts> facts = new HashMap<>();
        // остава null, ако групите не се прочетоха - тогава храната е неизвестна
        Map<String, String> byName = null;
        String failure = null;
        try {
            // With no mappings the group call is skipped and byName is empty. Groups then count as
            // read, but foodOf returns null for every article.
            if (!foodGroupById.isEmpty()) {
                Map<String, String> read = new HashMap<>();
                for (ProductServiceClient.ArticleGroupView group : orEmpty(products.getArticleGroups(ProductServiceClient.LOOKUP_TIMEOUTS))) {
                    String code = group == null ? null : foodGroupById.get(group.id());
                    if (code != null && group.name() != null) {
                        // Names are trimmed and lowercased with ROOT, the same way foodOf looks
                        // them up, so "Dairy " and "dairy" match.
                        read.put(group.name().trim().toLowerCase(Locale.ROOT), code);
                    }
                }
                byName = read;
            } else {
                byName = Map.of();
            }
        } catch (RuntimeException e) {
            // A failed group read does not stop the article lookups. Food stays null and
            // groupsRead stays false for all of them.
            failure = "групите: " + e.getMessage();
        }
        for (UUID id : ids) {
            try {
                ProductServiceClient.ArticleStorageView article = products.getStorage(id,
                        ProductServiceClient.LOOKUP_TIMEOUTS);
                // A null article leaves its id out of the result.
                if (article != null) {
                    facts.put(id, new Facts(storageOf(article.storageTemperatureRegime()),
                            byName == null ? null : foodOf(article.groupNames(), byName),
                            byName != null));
                }
            } catch (RuntimeException e) {
                failure = (failure == null ? "" : failure + "; ")
                        + "артикулите: " + e.getMessage();
                // Stops at the first failed article. Ids after it are absent from the result, and
                // facts already gathered are kept.
                break;
            }
        }
        if (failure != null) {
            log.warn("Входящ контрол: product-service не отговори за доставката ({}) - "
                    + "каквото не се научи, остава за човек.", failure);
        }
        return facts;
    }

    /** Групите храна: id на артикулна група -> код. */
    private Map<UUID, String> foodGroupById() {
        Map<UUID, String> byId = new HashMap<>();
        for (HaccpFoodGroupMap row : foodGroups.findAll()) {
            // Rows with a blank code are ignored, and codes are trimmed so "-" compares exactly.
            if (row.getArticleGroupId() != null && row.getFoodGroup() != null && !row.getFoodGroup().isBlank()) {
                byId.put(row.getArticleGroupId(), row.getFoodGroup().trim());
            }
        }
        return byId;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? List.of() : list;
    }

    /** HTTP статусът, ако има такъв, иначе съобщението на грешката. */
    private static String reasonOf(FeignException e) {
        // A status of 0 or less means no HTTP response was received, so the message is used
        // instead.
        return e.status() > 0 ? "HTTP " + e.status() : String.valueOf(e.getMessage());
    }

    /** Температурен режим -> вид съхранение. null = непознат режим. */
    static Storage storageOf(String regime) {
        if (regime == null) {
            return null;
        }
        // Input is trimmed and uppercased, so " plus_2_8" maps to CHILLED. Unknown regimes give
        // null.
        return switch (regime.trim().toUpperCase(Locale.ROOT)) {
            case "BELOW_MINUS_18" -> Storage.FROZEN;
            case "ZERO_4", "PLUS_2_8" -> Storage.CHILLED;
            case "PLUS_8_15", "ROOM_TEMPERATURE" -> Storage.NOT_COLD;
            default -> null;
        };
    }

    /**
     * {@code true}, ако някоя група е храна (код, различен от "-"); {@code false}, ако всички
     * картирани групи са с "-"; null, ако никоя група не е картирана.
     */
    static Boolean foodOfGroupIds(List<UUID> groupIds, Map<UUID, String> foodGroupById) {
        boolean anyMapped = false;
        for (UUID id : groupIds == null ? List.<UUID>of() : groupIds) {
            String code = id == null ? null : foodGroupById.get(id);
            if (code == null) {
                continue;
            }
            anyMapped = true;
            // Groups mapped to "-" and to another code give TRUE. Only "-" gives FALSE. No mapped
            // group gives null.
            if (!"-".equals(code)) {
                return Boolean.TRUE;
            }
        }
        return anyMapped ? Boolean.FALSE : null;
    }

    /** Същото правило като при {@link DeliveryArticles#foodOfGroupIds}, по имена на групи. */
    static Boolean foodOf(List<String> groupNames, Map<String, String> foodGroupByName) {
        boolean anyMapped = false;
        for (String name : groupNames == null ? List.<String>of() : groupNames) {
            String code = name == null ? null : foodGroupByName.get(name.trim().toLowerCase(Locale.ROOT));
            if (code == null) {
                continue;
            }
            anyMapped = true;
            if (!"-".equals(code)) {
                return Boolean.TRUE;
            }
        }
        return anyMapped ? Boolean.FALSE : null;
    }
}
