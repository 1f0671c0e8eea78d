package bg.market.sales.dto;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Обобщение по оператор: сметки, оборот, анулации, откази, сторнирания, отстъпки,
 * отваряния на чекмеджето и броения на касата.
 */
public record OperatorSummaryResponse(
        String operator,
        int bills,
        BigDecimal revenue,
        int linesRemoved,
        BigDecimal linesRemovedValue,
        // Променени количества в сметка.
        int quantityChanges,
        int cancelledBills,
        BigDecimal cancelledValue,
        int paymentsCancelled,
        int returns,
        BigDecimal returnsValue,
        int quickReturns,
        int voids,
        int discounts,
        BigDecimal discountsValue,
        int drawerOpenings,
        int belowCostSales,
        int shiftsClosed,
        BigDecimal cashDifferenceTotal,
        // Броения на касата и колко от тях са с липса.
        int cashCounts,
        int cashCountsShort,
        BigDecimal largestCountShortage,
        BigDecimal hoursWorked,
        // Признаците, отбелязани за този оператор.
        List<String> alerts,
        // Нивото на сигнала за оператора.
        String alertLevel,
        UUID locationId) {}
