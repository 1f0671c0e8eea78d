package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;

import java.util.Map;
import java.util.UUID;

/**
 * Merge two catalogue articles: {@code mergedId} is merged into {@code keepId}.
 */
public record ArticleMergeRequest(
        @NotNull UUID keepId,
        @NotNull UUID mergedId) {

    /** What the merge moved (table → rows). */
    public record Result(Map<String, Integer> moved) {}
}
