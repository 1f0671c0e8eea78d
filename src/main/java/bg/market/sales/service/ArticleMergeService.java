package bg.market.sales.service;

import bg.market.sales.domain.AuditEvent;
import bg.market.sales.domain.AuditEventType;
import bg.market.sales.domain.SaleLine;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Re-points this service's rows from a merged article to the article that stays. */
@Service
public class ArticleMergeService {

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * Re-points the merged article's sale lines and audit events to the article that stays and
     * reports how many rows moved per place; places where nothing moved are left out.
     */
    @Transactional
    public Map<String, Integer> merge(UUID keepId, UUID mergedId) {
        // Merging an article into itself is refused, because otherwise every row would be counted
        // as moved.
        if (keepId.equals(mergedId)) {
            throw new IllegalArgumentException("Артикулът не може да се слее сам със себе си.");
        }
        Map<String, Integer> moved = new LinkedHashMap<>();
        count(moved, "продадени редове", repoint(SaleLine.class, mergedId, keepId,
                SaleLine::setArticleId, row -> true));
        count(moved, "събития в Контрол", repoint(AuditEvent.class, mergedId, keepId,
                AuditEvent::setArticleId, event -> event.getType() != AuditEventType.UNKNOWN));
        return moved;
    }

    /**
     * Re-points one table's rows that {@code ours} accepts and returns how many moved.
     */
    private <T> int repoint(Class<T> type, UUID from, UUID to, BiConsumer<T, UUID> set, Predicate<T> ours) {
        // Rows load as managed entities, so the setter changes are written at commit of merge's
        // transaction. The entity name is the class's simple name.
        List<T> rows = entityManager.createQuery(
                "select e from " + type.getSimpleName() + " e where e.articleId = :from", type)
                .setParameter("from", from).getResultList();
        int moved = 0;
        for (T row : rows) {
            if (ours.test(row)) {
                set.accept(row, to);
                moved++;
            }
        }
        return moved;
    }

    private static void count(Map<String, Integer> moved, String what, int count) {
        // Only places with moved rows enter the map, so an empty map means nothing moved.
        if (count > 0) {
            moved.put(what, count);
        }
    }
}
