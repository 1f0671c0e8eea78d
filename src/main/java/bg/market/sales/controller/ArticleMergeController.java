/*
 * Takes a validated merge request on POST, lets only ADMIN callers through, and passes the two
 * article ids to the merge service, wrapping whatever that returns in the request's Result record.
 */
package bg.market.sales.controller;

import bg.market.sales.dto.ArticleMergeRequest;
import bg.market.sales.service.ArticleMergeService;

import jakarta.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Merges two duplicate articles; ADMIN only.
 */
@RestController
@RequestMapping("/api/sales/article-merges")
public class ArticleMergeController {

    private final ArticleMergeService merges;

    public ArticleMergeController(ArticleMergeService merges) {
        this.merges = merges;
    }

    /** Merges {@code mergedId} into {@code keepId}. */
    @PostMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ArticleMergeRequest.Result merge(@Valid @RequestBody ArticleMergeRequest request) {
        // The keep id goes first and the merged id second; swapping them would fold the wrong
        // article into the other.
        return new ArticleMergeRequest.Result(
                merges.merge(request.keepId(), request.mergedId()));
    }
}
