package bg.market.sales.service;

import bg.market.sales.domain.ShiftStatus;
import bg.market.sales.dto.FoodSafetyDtos;
import bg.market.sales.repository.ShiftRepository;

import jakarta.annotation.PreDestroy;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Decides WHEN the daily food-safety archive (BABH) is generated. Three
 * triggers:
 *
 * <ul>
 *   <li><b>Shift close</b> - AFTER_COMMIT listener ({@link ShiftClosedEvent}).
 *       Only when no other shift is open - while a second shift runs, the day
 *       is not over yet.</li>
 *   <li><b>Nightly</b> 00:30 - archives the closed days of the window.</li>
 *   <li><b>Startup</b> - catches up, after a short delay, on closed days inside
 *       the catch-up window.</li>
 * </ul>
 *
 * Every trigger funnels into the same {@link #catchUp}, which archives each day
 * of the window. A failing day never blocks the next one and never fails the
 * caller - it is logged and the next trigger's catch-up retries it.
 *
 * <p>Everything runs on ONE single-threaded executor: two archive runs can
 * never interleave. Shutdown drops queued work.
 */
@Component
public class FoodSafetyArchiveScheduler {

    private static final Logger log = LoggerFactory.getLogger(FoodSafetyArchiveScheduler.class);

    /** How many days back every trigger starts its catch-up. */
    static final int CATCH_UP_DAYS = 7;

    /** Delay before the startup catch-up runs. */
    private static final long STARTUP_DELAY_MINUTES = 2;

    private final FoodSafetyArchiveService archiveService;
    private final JournalService journalService;
    private final ShiftRepository shiftRepository;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "food-safety-archive");
        thread.setDaemon(true); // never blocks JVM shutdown
        return thread;
    });

    public FoodSafetyArchiveScheduler(FoodSafetyArchiveService archiveService,
                                      JournalService journalService,
                                      ShiftRepository shiftRepository) {
        this.archiveService = archiveService;
        this.journalService = journalService;
        this.shiftRepository = shiftRepository;
    }

    // ── Trigger 1: shift close ──────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT, fallbackExecution = true)
    public void onShiftClosed(ShiftClosedEvent event) {
        submit("приключване на смяна", () -> {
            // This runs on the worker after the close has committed, so the check sees that shift
            // as no longer open.
            if (shiftRepository.existsByStatus(ShiftStatus.OPEN)) {
                // Another shift is still running - the journal day continues,
                // so do not archive yet.
                log.info("Смяна {} е затворена, но има още отворени смени - денят не се архивира още.",
                        event.shiftId());
                return;
            }
            // No shift is open any more, so today is archived as well.
            catchUp(FoodSafetyArchiveService.Reason.SHIFT_CLOSE, true, event.closedBy());
        });
    }

    // ── Trigger 2: nightly at 00:30 ─────────────────────────────────────────

    @Scheduled(cron = "0 30 0 * * *", zone = "Europe/Sofia")
    public void nightly() {
        // At 00:30 the new day has just begun, so it is left out and only finished days are
        // archived.
        submit("нощно архивиране", () ->
                catchUp(FoodSafetyArchiveService.Reason.NIGHTLY, false, null));
    }

    // ── Trigger 3: startup catch-up ─────────────────────────────────────────

    @EventListener(ApplicationReadyEvent.class)
    public void onStartup() {
        try {
            worker.schedule(() -> {
                // Same reason as in submit: a failure inside a scheduled task would otherwise be
                // held in an unread future.
                try {
                    catchUp(FoodSafetyArchiveService.Reason.STARTUP, false, null);
                } catch (RuntimeException failure) {
                    log.warn("Дневници БАБХ: архивиране при стартиране не успя: {}",
                            failure.toString(), failure);
                }
            }, STARTUP_DELAY_MINUTES, TimeUnit.MINUTES);
        } catch (RuntimeException e) {
            // schedule rejects work once the worker has been shut down; startup must not fail
            // because of that.
            log.warn("Дневници БАБХ: архивиране при стартиране не можа да се планира: {}", e.toString());
        }
    }

    /**
     * Archives a single day now. Runs on the same single worker, so a manual
     * call can never overlap an automatic catch-up.
     */
    public FoodSafetyDtos.ArchiveResult archiveNow(LocalDate date, String generatedBy) {
        Future<FoodSafetyDtos.ArchiveResult> result = worker.submit(() ->
                archiveService.archiveDay(date, FoodSafetyArchiveService.Reason.MANUAL, generatedBy));
        try {
            // The two-minute wait includes any catch-up already queued ahead on the single worker.
            // A timeout does not cancel the task, so the day may still be archived later.
            return result.get(2, TimeUnit.MINUTES);
        } catch (ExecutionException e) {
            // Unchecked failures from archiveDay reach the caller with their own type; only
            // checked causes are wrapped.
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("Архивирането не успя: " + e.getCause(), e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("Архивирането не завърши навреме - опитай отново след малко.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so the calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Архивирането беше прекъснато.", e);
        }
    }

    // ── The catch-up ────────────────────────────────────────────────────────

    /**
     * Archives every day from {@link #CATCH_UP_DAYS} days ago through yesterday
     * (today included only when {@code includeToday}).
     *
     * @return the results of all days that did not fail
     */
    List<FoodSafetyDtos.ArchiveResult> catchUp(FoodSafetyArchiveService.Reason reason,
                                               boolean includeToday,
                                               String by) {
        // The window follows the journal's notion of today, not the system clock.
        LocalDate today = journalService.today();
        List<FoodSafetyDtos.ArchiveResult> results = new ArrayList<>();
        LocalDate last = includeToday ? today : today.minusDays(1);
        // The window always starts CATCH_UP_DAYS back, so with today = 10th it covers the 3rd
        // through the 9th (7 days), or through the 10th (8 days) when includeToday is set. Already
        // archived days are passed to archiveDay again on every run.
        for (LocalDate day = today.minusDays(CATCH_UP_DAYS); !day.isAfter(last); day = day.plusDays(1)) {
            try {
                FoodSafetyDtos.ArchiveResult result = archiveService.archiveDay(day, reason, by);
                results.add(result);
                // Days that were already archived are still returned but not logged.
                if (result.created()) {
                    log.info("Дневници БАБХ: {} архивиран - {} ({}).",
                            day, result.message(), reason.text());
                }
            } catch (RuntimeException e) {
                // Logged and left for the next run's catch-up.
                log.warn("Дневници БАБХ: денят {} не можа да се архивира ({}): {}",
                        day, reason.text(), e.toString(), e);
            }
        }
        return results;
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    private void submit(String what, Runnable task) {
        try {
            // An exception from a submitted Runnable would stay inside the discarded Future and
            // never be logged, so it is caught and logged here.
            worker.submit(() -> {
                try {
                    task.run();
                } catch (RuntimeException failure) {
                    // Nothing thrown here may escape into the caller; the next
                    // trigger's catch-up retries the missed day.
                    log.warn("Дневници БАБХ: {} не успя: {}", what, failure.toString(), failure);
                }
            });
        } catch (RuntimeException e) {
            // The worker refuses tasks after stop(); the trigger is only logged and the next
            // catch-up covers the day.
            log.warn("Дневници БАБХ: {} не можа да започне: {}", what, e.toString());
        }
    }

    @PreDestroy
    void stop() {
        // Interrupts a running archive and discards queued and delayed tasks, including a pending
        // startup catch-up.
        worker.shutdownNow();
    }
}
