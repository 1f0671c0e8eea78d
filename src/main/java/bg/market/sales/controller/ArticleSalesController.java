package bg.market.sales.controller;

import bg.market.sales.repository.SaleLineRepository;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Sales data kept about articles: the moment each one was last sold.
 */
@RestController
@RequestMapping("/api/sales/articles")
public class ArticleSalesController {

    private final SaleLineRepository lines;

    public ArticleSalesController(SaleLineRepository lines) {
        this.lines = lines;
    }

    /** Last sale moment per article, in one request; rows with a missing id or time are skipped. */
    @GetMapping("/last-sold")
    @Transactional(readOnly = true)
    public Map<UUID, Instant> lastSold() {
        // LinkedHashMap keeps the repository's row order in the JSON. If an id repeats, the later
        // row's time wins.
        Map<UUID, Instant> out = new LinkedHashMap<>();
        // Each row is read as [article id, last sale time]. The casts depend on that order and on
        // those types.
        for (Object[] row : lines.lastSoldByArticle()) {
            if (row[0] != null && row[1] != null) {
                out.put((UUID) row[0], (Instant) row[1]);
            }
        }
        return out;
    }
}
