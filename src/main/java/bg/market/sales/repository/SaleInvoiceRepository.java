/*
 * Spring Data access to sale invoices: a sale's invoices in order, the highest fixed-width number
 * in a range, and a check for an existing number.
 */
package bg.market.sales.repository;

import bg.market.sales.domain.SaleInvoice;

import java.util.List;
import java.util.UUID;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface SaleInvoiceRepository extends JpaRepository<SaleInvoice, UUID> {

    /**
     * Invoices issued at the same instant are ordered by number.
     */
    List<SaleInvoice> findBySaleIdOrderByIssuedAtAscNumberAsc(UUID saleId);

    /**
     * The greatest 10-digit invoice number between {@code low} and {@code high},
     * both inclusive.
     */
    @Query(value = "select max(number) from sale_invoices "
            + "where length(number) = 10 and number between :low and :high",
            nativeQuery = true)
    String maxNumberBetween(@Param("low") String low, @Param("high") String high);

    /**
     * Exact match on the whole number string.
     */
    boolean existsByNumber(String number);
}
