package bg.market.sales.service;

import bg.market.sales.domain.Sale;
import bg.market.sales.domain.SaleStatus;
import bg.market.sales.domain.Shift;
import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.repository.SaleRepository;
import bg.market.sales.repository.ShiftRepository;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Фискално състояние на продажбите: дали сметката чака фискален бон и
 * в коя смяна влизат парите ѝ.
 */
@Service
public class SaleFiscalState {

    private final SaleRepository saleRepository;
    private final ShiftRepository shiftRepository;

    public SaleFiscalState(SaleRepository saleRepository, ShiftRepository shiftRepository) {
        this.saleRepository = saleRepository;
        this.shiftRepository = shiftRepository;
    }

    /**
     * @param pending      дали сметката чака фискален бон
     * @param moneyShiftId смяната, в която влизат парите
     */
    public record State(UUID saleId, boolean pending, UUID moneyShiftId) {
    }

    /** Сметка, която чака фискален бон. */
    public record Waiting(UUID saleId,
                          Instant completedAt,
                          BigDecimal totalAmount,
                          String receiptNumber) {
    }

    /**
     * Отбелязва сметката като чакаща фискален бон или като отпечатана.
     *
     * @throws java.util.NoSuchElementException продажбата не е намерена
     */
    @Transactional
    public State set(UUID saleId, boolean pending) {
        // The lock is taken before the sale is read, so the checks below see the row as held under
        // it.
        saleRepository.lockForCompletion(saleId);
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new NoSuchElementException("Продажбата не е намерена: " + saleId));
        // When nothing changes, there is no save and the current state is returned as it is.
        boolean changed = pending ? waits(sale, shiftRepository) : printed(sale, shiftRepository);
        if (changed) sale = saleRepository.save(sale);
        return state(sale);
    }

    /** Сметките на този касов апарат, които чакат фискален бон. */
    @Transactional(readOnly = true)
    public List<Waiting> waiting(UUID registerId) {
        return saleRepository.findFiscalPendingOfRegister(registerId).stream()
                .map(s -> new Waiting(s.getId(), s.getCompletedAt(), s.getTotalAmount(),
                        s.receiptNumber()))
                .toList();
    }

    /** Приключва чакащите сметки на касата, за които бонът вече е отпечатан. */
    static void collectPrinted(SaleRepository sales, ShiftRepository shifts, UUID registerId) {
        for (Sale sale : sales.findPrintedPendingOfRegister(registerId)) {
            sales.lockForCompletion(sale.getId());
            if (printed(sale, shifts)) sales.save(sale);
        }
    }

    /** True = сметката е отбелязана като чакаща и трябва да се запише. */
    static boolean waits(Sale sale, ShiftRepository shifts) {
        // Only a completed sale that has a shift and has never been fiscalised or marked can be
        // marked; once fiscalPending is false, the sale cannot be marked again.
        if (sale.getStatus() != SaleStatus.COMPLETED || sale.getFiscalReceiptNumber() != null
                || sale.getFiscalShiftId() != null || sale.getFiscalPending() != null
                || sale.getShiftId() == null) {
            return false;
        }
        // A sale can wait only while its own shift is open.
        if (!openNow(sale.getShiftId(), shifts)) return false;
        sale.setFiscalPending(true);
        return true;
    }

    /** Пропуска сметки, които не чакат; true = сметката трябва да се запише. */
    static boolean printed(Sale sale, ShiftRepository shifts) {
        if (!Boolean.TRUE.equals(sale.getFiscalPending())
                || sale.getStatus() != SaleStatus.COMPLETED) {
            return false;
        }
        Optional<UUID> drawer = moneyShift(sale, shifts);
        // With no open shift to take the money, the sale stays pending and nothing is saved.
        if (drawer.isEmpty()) return false;
        sale.setFiscalPending(false);
        // The field is left null when the money goes to the sale's own shift; state() then falls
        // back to shiftId.
        sale.setFiscalShiftId(drawer.get().equals(sale.getShiftId()) ? null : drawer.get());
        return true;
    }

    /**
     * Смяната на сметката, ако е отворена; иначе отворената смяна на същата каса;
     * празно, ако няма такава.
     */
    static Optional<UUID> moneyShift(Sale sale, ShiftRepository shifts) {
        if (sale.getShiftId() == null) return Optional.empty();
        if (openNow(sale.getShiftId(), shifts)) return Optional.of(sale.getShiftId());
        // Once its shift is closed, the sale's money goes to the shift currently open on the same
        // register.
        UUID register = shifts.findById(sale.getShiftId()).map(Shift::getRegisterId).orElse(null);
        if (register == null) return Optional.empty();
        Optional<UUID> open = shifts.findByRegisterIdAndStatus(register, ShiftStatus.OPEN)
                .map(Shift::getId);
        // The open shift is checked again under its lock, because the lookup above does not lock
        // it.
        return open.isPresent() && openNow(open.get(), shifts) ? open : Optional.empty();
    }

    /** Заключва смяната и проверява дали е отворена. */
    static boolean openNow(UUID shiftId, ShiftRepository shifts) {
        // The lock is taken before the status is read, so the status cannot change between the
        // check and its use.
        shifts.lockForNewBill(shiftId);
        return ShiftStatus.OPEN.name().equals(shifts.statusOf(shiftId));
    }

    static State state(Sale sale) {
        return new State(sale.getId(),
                Boolean.TRUE.equals(sale.getFiscalPending())
                        && sale.getStatus() == SaleStatus.COMPLETED,
                sale.getFiscalShiftId() != null ? sale.getFiscalShiftId() : sale.getShiftId());
    }
}
