package bg.market.sales.repository;

import bg.market.sales.domain.PaymentMethod;
import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleStatus;

import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleRepository extends JpaRepository<Sale, UUID> {

    /**
     * Money attribution of a sale to a set of shifts: by its fiscal shift,
     * falling back to its technical shift while no fiscal shift is recorded.
     */
    String MONEY_SHIFT_IN =
            "(s.fiscalShiftId in :shiftIds or (s.fiscalShiftId is null and s.shiftId in :shiftIds))";

    /** A sale whose fiscal fact is still pending stays out of money. */
    String FISCALIZED = "(s.fiscalPending is null or s.fiscalPending = false)";

    /**
     * Take the database row lock on a sale for the duration of a money
     * critical section. Must run inside a transaction. Returns the id cast to
     * text, which doubles as the existence check.
     */
    @Query(value = "select cast(id as varchar) from sales where id = :id for update",
            nativeQuery = true)
    java.util.List<String> lockForCompletion(@Param("id") UUID id);

    /**
     * Every markdown a pending sale's non-removed lines still hold, with the
     * article name of each line.
     */
    @Query("select l.markdownId, l.articleName from Sale s join s.lines l "
            + "where s.id = :id and l.removed = false "
            + "and l.markdownId is not null "
            + "and s.status = bg.market.sales.domain.SaleStatus.PENDING")
    java.util.List<Object[]> markdownLinesOf(@Param("id") UUID id);

    /**
     * One line's markdown, resolved exactly as {@link #markdownLinesOf}:
     * a removed line or a sale no longer pending yields nothing.
     */
    @Query("select l.markdownId, l.articleName from Sale s join s.lines l "
            + "where s.id = :id and l.id = :lineId and l.removed = false "
            + "and l.markdownId is not null "
            + "and s.status = bg.market.sales.domain.SaleStatus.PENDING")
    java.util.List<Object[]> markdownLineOf(
            @Param("id") UUID id, @Param("lineId") UUID lineId);

    /** The next value of the stock revision sequence. */
    @Query(value = "select nextval('sale_stock_revision_seq')", nativeQuery = true)
    long nextStockRevision();

    /**
     * Advance the revision counter to at least {@code stored} — the counter
     * only moves forward: setval is only called when {@code stored} is
     * strictly greater than the current value.
     */
    @Query(value = "select case when :stored > last_value "
            + "then setval('sale_stock_revision_seq', :stored) "
            + "else last_value end from sale_stock_revision_seq",
            nativeQuery = true)
    long advanceStockRevision(@Param("stored") long stored);

    /** Shift close: fiscalized completed or returned sales paid by a method, by attribution. */
    @Query("select coalesce(sum(p.amount), 0) from SalePayment p join p.sale s "
            + "where (s.fiscalShiftId = :shiftId or (s.fiscalShiftId is null and s.shiftId = :shiftId)) "
            + "and p.method = :method "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED) "
            + "and " + FISCALIZED)
    BigDecimal sumCompletedSalesAmount(
            @Param("shiftId") UUID shiftId,
            @Param("method") PaymentMethod method);

    /** Shift close: fiscalized refunds paid by a method, on the return shift. */
    @Query("select coalesce(sum(p.amount), 0) from SalePayment p join p.sale s "
            + "where s.returnShiftId = :returnShiftId and p.method = :method "
            + "and s.status = bg.market.sales.domain.SaleStatus.RETURNED "
            + "and " + FISCALIZED)
    BigDecimal sumReturnedSalesAmount(
            @Param("returnShiftId") UUID returnShiftId,
            @Param("method") PaymentMethod method);

    /**
     * Shift close: NON-FISCAL money — completed, still fiscal-pending, paid in
     * whatever method. Keyed on the technical shift.
     */
    @Query("select coalesce(sum(s.totalAmount), 0) from Sale s "
            + "where s.shiftId = :shiftId "
            + "and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.fiscalPending = true")
    BigDecimal sumNonFiscalSalesAmount(@Param("shiftId") UUID shiftId);

    /** Shift close: how many non-fiscal sales the shift holds. */
    @Query("select count(s) from Sale s where s.shiftId = :shiftId "
            + "and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.fiscalPending = true")
    long countNonFiscalSales(@Param("shiftId") UUID shiftId);

    /** Shift close: per-operator, per-method gross of fiscalized sales, by attribution. */
    @Query("select s.cashierName, p.method, coalesce(sum(p.amount), 0) "
            + "from SalePayment p join p.sale s where " + MONEY_SHIFT_IN + " "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED) "
            + "and " + FISCALIZED + " "
            + "group by s.cashierName, p.method")
    List<Object[]> sumSalesByOperatorAndMethod(@Param("shiftIds") Collection<UUID> shiftIds);

    /** Shift close: how many fiscalized sales each operator rang. */
    @Query("select s.cashierName, count(s) from Sale s where " + MONEY_SHIFT_IN + " "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
            + "bg.market.sales.domain.SaleStatus.RETURNED) "
            + "and " + FISCALIZED + " "
            + "group by s.cashierName")
    List<Object[]> countSalesByOperator(@Param("shiftIds") Collection<UUID> shiftIds);

    /**
     * Shift close: fiscalized refunds by who issued them, the sale's cashier
     * and payment method.
     */
    @Query("select s.returnedBy, s.cashierName, p.method, coalesce(sum(p.amount), 0) "
            + "from SalePayment p join p.sale s "
            + "where s.returnShiftId in :shiftIds "
            + "and s.status = bg.market.sales.domain.SaleStatus.RETURNED "
            + "and " + FISCALIZED + " "
            + "group by s.returnedBy, s.cashierName, p.method")
    List<Object[]> sumReturnsByOperatorAndMethod(
            @Param("shiftIds") Collection<UUID> shiftIds);

    /** Non-fiscal sales per operator: how many and how much. */
    @Query("select s.cashierName, count(s), coalesce(sum(s.totalAmount), 0) "
            + "from Sale s where s.shiftId in :shiftIds "
            + "and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.fiscalPending = true "
            + "group by s.cashierName")
    List<Object[]> nonFiscalByOperator(@Param("shiftIds") Collection<UUID> shiftIds);

    /**
     * The register's completed fiscal-pending sales that have no fiscal
     * receipt number yet, in completion order.
     */
    @Query("select s from Sale s where s.fiscalPending = true "
            + "and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.fiscalReceiptNumber is null "
            + "and s.shiftId in "
            + "(select sh.id from Shift sh where sh.registerId = :registerId) "
            + "order by s.completedAt")
    java.util.List<Sale> findFiscalPendingOfRegister(@Param("registerId") UUID registerId);

    /**
     * The register's completed fiscal-pending sales that already carry a fiscal receipt number,
     * locked as they are read, so each is checked and saved as it stands under the lock.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select s from Sale s where s.fiscalPending = true "
            + "and s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.fiscalReceiptNumber is not null "
            + "and s.shiftId in "
            + "(select sh.id from Shift sh where sh.registerId = :registerId)")
    java.util.List<Sale> findPrintedPendingOfRegister(@Param("registerId") UUID registerId);

    /** Sales of a status whose last activity is older than the given instant. */
    List<Sale> findByStatusAndLastActivityAtBefore(SaleStatus status, Instant lastActivityAt);

    /** Ids of completed sales after the given instant, in completion order, paged. */
    @Query("select s.id from Sale s where s.status = bg.market.sales.domain.SaleStatus.COMPLETED "
            + "and s.completedAt > :after order by s.completedAt asc, s.id asc")
    List<UUID> findCompletedIdsAfter(@Param("after") Instant after, Pageable pageable);

    /** The given sales with their lines fetched in one select. */
    @Query("select distinct s from Sale s left join fetch s.lines where s.id in :ids")
    List<Sale> findWithLinesByIdIn(@Param("ids") Collection<UUID> ids);

    /** Sales newest first by last activity, paged. */
    @Query("select s from Sale s order by s.lastActivityAt desc, s.id desc")
    List<Sale> findNewest(Pageable pageable);

    /** Whether the shift holds a sale in the given status. */
    boolean existsByShiftIdAndStatus(UUID shiftId, SaleStatus status);

    /** The shift's sales in a status, oldest parked first. */
    List<Sale> findByShiftIdAndStatusOrderByParkedAtAsc(
            UUID shiftId, SaleStatus status);

    /** Sales in a status parked before the given instant. */
    List<Sale> findByStatusAndParkedAtBefore(SaleStatus status, Instant parkedAt);

    /** Every completed or returned sale completed inside [from, to). */
    @Query(
            "select s from Sale s "
                    + "where s.completedAt >= :from and s.completedAt < :to "
                    + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, "
                    + "bg.market.sales.domain.SaleStatus.RETURNED) "
                    + "order by s.completedAt asc")
    List<Sale> findSettledBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Each register's earliest completion time of a sale carrying a
     * non-blank fiscal receipt number.
     */
    @Query("select sh.registerId, min(s.completedAt) from Sale s, bg.market.sales.domain.Shift sh "
            + "where sh.id = s.shiftId "
            + "and s.fiscalReceiptNumber is not null "
            + "and trim(s.fiscalReceiptNumber) <> '' "
            + "and s.completedAt is not null and sh.registerId is not null "
            + "group by sh.registerId")
    List<Object[]> firstNumberedSalePerRegister();

    /** Sales returned inside [from, to). */
    List<Sale> findByReturnedAtGreaterThanEqualAndReturnedAtLessThan(
            Instant from, Instant to);

    /** Transaction-scoped advisory lock serializing receipt numbering. */
    @Query(value = "select 1 from (select pg_advisory_xact_lock(7311036)) as numbering",
            nativeQuery = true)
    java.util.List<Integer> lockReceiptNumbering();

    /** The receipt till of the register's sale with the highest receipt sequence. */
    @Query(
            value =
                    "select s.receipt_till from sales s "
                            + "join shifts sh on sh.id = s.shift_id "
                            + "where sh.register_id = :registerId and s.receipt_till is not null "
                            + "order by s.receipt_seq desc limit 1",
            nativeQuery = true)
    java.util.List<Integer> receiptTillOfRegister(@Param("registerId") UUID registerId);

    /** The highest receipt till in use. */
    @Query(value = "select max(receipt_till) from sales", nativeQuery = true)
    Integer maxReceiptTill();

    /** The highest receipt sequence of one till. */
    @Query(value = "select max(receipt_seq) from sales where receipt_till = :till",
            nativeQuery = true)
    Long maxReceiptSeq(@Param("till") int till);

    /**
     * The highest sequence part (last 7 characters) among the UNPs whose
     * first 8 characters are the given device.
     */
    @Query(value =
            "select max(right(unp, 7)) from sales "
                    + "where unp is not null and left(unp, 8) = :device",
            nativeQuery = true)
    String maxUnpSequence(@Param("device") String device);

    /**
     * Print lookup by receipt sequence, receipt number or fiscal number,
     * newest first. The fiscal number is matched without its leading zeros.
     */
    @Query("select s from Sale s where s.receiptSeq = :seq order by s.createdAt desc")
    java.util.List<Sale> findByReceiptSeq(
            @Param("seq") long seq, Pageable pageable);

    /**
     * Receipt sequences restart per till, so only the till and sequence pair names one receipt,
     * and findByReceiptSeq alone can hit several tills. Both queries sort by newest created first,
     * so a caller asking for a page of one gets the latest match. Neither query excludes pending
     * sales.
     */
    @Query("select s from Sale s where s.receiptTill = :till and s.receiptSeq = :seq "
            + "order by s.createdAt desc")
    java.util.List<Sale> findByReceiptNumber(
            @Param("till") int till, @Param("seq") long seq, Pageable pageable);

    /**
     * The caller must pass the number already stripped of leading zeros, because only the stored
     * side is trimmed. Stored 0000123 matches 123, while passing 00123 matches nothing. Leading
     * zeros are the only characters removed, so any other stored padding, such as spaces, still
     * has to match exactly.
     */
    @Query("select s from Sale s where s.fiscalReceiptNumber is not null "
            + "and trim(leading '0' from s.fiscalReceiptNumber) = :number "
            + "order by s.createdAt desc")
    java.util.List<Sale> findByFiscalNumber(@Param("number") String number, Pageable pageable);

    /** Every non-pending sale created inside [from, to), newest first, paged. */
    @Query("select s from Sale s where s.createdAt >= :from and s.createdAt < :to "
            + "and s.status <> bg.market.sales.domain.SaleStatus.PENDING "
            + "order by s.createdAt desc")
    java.util.List<Sale> findClosedBetween(
            @Param("from") Instant from, @Param("to") Instant to, Pageable pageable);

    /** The same browse restricted to the given shifts. */
    @Query("select s from Sale s where s.createdAt >= :from and s.createdAt < :to "
            + "and s.shiftId in :shifts "
            + "and s.status <> bg.market.sales.domain.SaleStatus.PENDING "
            + "order by s.createdAt desc")
    java.util.List<Sale> findClosedBetweenInShifts(
            @Param("from") Instant from, @Param("to") Instant to,
            @Param("shifts") Collection<UUID> shifts, Pageable pageable);

    /** Transaction-scoped advisory lock serializing invoice numbering. */
    @Query(value = "select 1 from (select pg_advisory_xact_lock(7311038)) as invoicing",
            nativeQuery = true)
    java.util.List<Integer> lockInvoiceNumbering();

}
