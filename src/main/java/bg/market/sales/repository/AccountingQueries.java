/*
 * Read-only lookups that gather the sales, shifts, invoices and cash movements behind accounting
 * documents. Queries select either by a half-open time window, with from included and to excluded,
 * or by a set of shift or sale ids; openShifts takes neither. Extending the bare Repository marker
 * exposes only the methods declared here, with no save or delete.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleInvoice;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftCashMovement;

import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;

/**
 * Read-only queries used to build accounting documents.
 */
public interface AccountingQueries extends Repository<Sale, UUID> {

    /**
     * A shift closed exactly at to belongs to the next window, and a shift with no closedAt never
     * matches.
     */
    @Query("select sh from Shift sh where sh.closedAt >= :from and sh.closedAt < :to order by sh.closedAt asc")
    List<Shift> shiftsClosedBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Ignores any period and returns every shift whose status is OPEN, earliest opened first.
     */
    @Query("select sh from Shift sh where sh.status = bg.market.sales.domain.ShiftStatus.OPEN order by sh.openedAt asc")
    List<Shift> openShifts();

    /**
     * Returned sales, with their lines, whose return was booked in one of the
     * given shifts.
     */
    @Query("select distinct s from Sale s left join fetch s.lines where s.returnShiftId in :shiftIds and s.status = bg.market.sales.domain.SaleStatus.RETURNED")
    List<Sale> anyReturnedInShifts(@Param("shiftIds") Collection<UUID> shiftIds);

    /**
     * Covers returns with no return shift, chosen by returnedAt instead; distinct collapses the
     * one row per line that the fetch join yields, and the left join keeps sales with no lines.
     */
    @Query("select distinct s from Sale s left join fetch s.lines where s.returnShiftId is null and s.status = bg.market.sales.domain.SaleStatus.RETURNED and s.returnedAt >= :from and s.returnedAt < :to")
    List<Sale> returnedWithoutShiftBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Voided sales are picked by voidedAt, not by when they were completed, and come with their
     * lines.
     */
    @Query("select distinct s from Sale s left join fetch s.lines where s.status = bg.market.sales.domain.SaleStatus.VOIDED and s.voidedAt >= :from and s.voidedAt < :to")
    List<Sale> voidedBetween(@Param("from") Instant from, @Param("to") Instant to);

    /** COMPLETED with fiscalPending set means the device has not confirmed yet. */
    @Query("select s from Sale s where s.status = bg.market.sales.domain.SaleStatus.COMPLETED and s.fiscalPending = true and s.completedAt >= :from and s.completedAt < :to order by s.completedAt asc")
    List<Sale> waitingForReceiptBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Ordered by invoice number rather than by issue time.
     */
    @Query("select i from SaleInvoice i where i.issuedAt >= :from and i.issuedAt < :to order by i.number asc")
    List<SaleInvoice> invoicesIssuedBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * A sale belongs to a shift by fiscalShiftId, and falls back to shiftId only when
     * fiscalShiftId is null, so a sale with fiscalShiftId B and shiftId A matches for B, not for
     * A. Only invoices issued strictly before the cutoff whose sale is confirmed and COMPLETED or
     * RETURNED are kept.
     */
    @Query("select i from SaleInvoice i, Sale s where s.id = i.saleId "
            + "and i.issuedAt < :before "
            + "and (s.fiscalShiftId in :shiftIds or (s.fiscalShiftId is null and s.shiftId in :shiftIds)) "
            + "and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, bg.market.sales.domain.SaleStatus.RETURNED) "
            + "and (s.fiscalPending is null or s.fiscalPending = false) "
            + "order by i.issuedAt asc, i.number asc")
    List<SaleInvoice> invoicesOfShiftsIssuedBefore(@Param("shiftIds") Collection<UUID> shiftIds,
            @Param("before") Instant before);

    /**
     * Every cash-drawer movement recorded in the period.
     */
    @Query("select m from ShiftCashMovement m where m.performedAt >= :from and m.performedAt < :to order by m.performedAt asc")
    List<ShiftCashMovement> movementsBetween(@Param("from") Instant from, @Param("to") Instant to);

    /**
     * Greatest 10-digit invoice number between {@code low} and {@code high}
     * (both inclusive) that was issued before the given moment.
     */
    @Query(value = "select max(number) from sale_invoices where length(number) = 10 and number between :low and :high and issued_at < :before", nativeQuery = true)
    String lastNumberBefore(@Param("low") String low, @Param("high") String high,
            @Param("before") Instant before);

    /**
     * One query loads the given sales with their lines; ids without a sale are simply absent from
     * the result.
     */
    @Query("select distinct s from Sale s left join fetch s.lines where s.id in :ids")
    List<Sale> withLines(@Param("ids") Collection<UUID> ids);

    /**
     * Oldest issue first, with number breaking ties between invoices issued at the same instant.
     */
    @Query("select i from SaleInvoice i where i.saleId in :saleIds order by i.issuedAt asc, i.number asc")
    List<SaleInvoice> invoicesOfSales(@Param("saleIds") Collection<UUID> saleIds);

    /**
     * No order clause, so the shifts come in whatever order the database returns.
     */
    @Query("select sh from Shift sh where sh.id in :ids")
    List<Shift> shifts(@Param("ids") Collection<UUID> ids);

    /**
     * Sales of the given shifts, with their lines, that are confirmed (not
     * waiting for the receipt), completed or returned, and carry a buyer.
     */
    @Query("select distinct s from Sale s left join fetch s.lines where (s.fiscalShiftId in :shiftIds or (s.fiscalShiftId is null and s.shiftId in :shiftIds)) and s.status in (bg.market.sales.domain.SaleStatus.COMPLETED, bg.market.sales.domain.SaleStatus.RETURNED) and (s.fiscalPending is null or s.fiscalPending = false) and s.buyerName is not null and s.buyerName <> ''")
    List<Sale> deviceInvoicesInShifts(@Param("shiftIds") Collection<UUID> shiftIds);

    /**
     * Chosen by owning shift, not by performedAt, unlike movementsBetween.
     */
    @Query("select m from ShiftCashMovement m where m.shiftId in :shiftIds order by m.performedAt asc")
    List<ShiftCashMovement> movementsOfShifts(@Param("shiftIds") Collection<UUID> shiftIds);
}
