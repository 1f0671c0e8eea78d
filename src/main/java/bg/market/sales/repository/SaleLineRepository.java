/*
 * Read queries over sale lines joined to their sale, for per-article sales history and reports on
 * sales with a buyer. Every query skips lines marked removed, and the listing queries fetch the
 * sale with each line and bound the sale's completedAt to a window that includes from and excludes
 * to. lastSoldByArticle differs: it has no window and returns raw Object[] rows holding an article
 * id and its latest completion time, counting only COMPLETED sales, so a return or a void never
 * moves that date.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.SaleLine;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * findSettledLinesOfArticle pairs its fetch-join page query with a separate count query on a plain
 * join; Spring Data uses that count to size the Page, and a fetch join cannot appear in such a
 * count. The two buyer queries keep sales whose buyerName is non-null, oldest completion first,
 * with line createdAt ordering the lines within one sale; the article variant adds only the
 * articleId filter.
 */
public interface SaleLineRepository extends JpaRepository<SaleLine, UUID> {

    /** Latest completion time of a completed sale, per article. */
    @Query("select l.articleId, max(s.completedAt) from SaleLine l join l.sale s "
            + "where l.removed = false and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "group by l.articleId")
    List<Object[]> lastSoldByArticle();

    /**
     * The settled lines (COMPLETED, RETURNED or VOIDED) of one article in a
     * window, with their sale eagerly loaded, newest first.
     */
    @Query(value = "select l from SaleLine l join fetch l.sale s "
            + "where l.articleId = :articleId and l.removed = false "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED, "
            + "bg.market.sales.domain.SaleStatus.VOIDED) "
            + "and s.completedAt >= :from and s.completedAt < :to "
            + "order by s.completedAt desc",
            countQuery = "select count(l) from SaleLine l join l.sale s "
            + "where l.articleId = :articleId and l.removed = false "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED, "
            + "bg.market.sales.domain.SaleStatus.VOIDED) "
            + "and s.completedAt >= :from and s.completedAt < :to")
    Page<SaleLine> findSettledLinesOfArticle(@Param("articleId") UUID articleId,
            @Param("from") Instant from, @Param("to") Instant to, Pageable pageable);

    /**
     * The lines of settled sales with a buyer in a window, with their sale
     * eagerly loaded, oldest first.
     */
    @Query("select l from SaleLine l join fetch l.sale s "
            + "where s.buyerName is not null and l.removed = false "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED, "
            + "bg.market.sales.domain.SaleStatus.VOIDED) "
            + "and s.completedAt >= :from and s.completedAt < :to "
            + "order by s.completedAt asc, l.createdAt asc")
    List<SaleLine> findInvoicedLinesBetween(@Param("from") Instant from,
            @Param("to") Instant to);

    /**
     * As above, restricted to one article.
     */
    @Query("select l from SaleLine l join fetch l.sale s "
            + "where s.buyerName is not null and l.removed = false "
            + "and l.articleId = :articleId "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED, "
            + "bg.market.sales.domain.SaleStatus.VOIDED) "
            + "and s.completedAt >= :from and s.completedAt < :to "
            + "order by s.completedAt asc, l.createdAt asc")
    List<SaleLine> findInvoicedLinesOfArticleBetween(@Param("articleId") UUID articleId,
            @Param("from") Instant from, @Param("to") Instant to);
}
