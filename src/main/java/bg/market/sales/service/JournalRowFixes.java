package bg.market.sales.service;

import bg.market.sales.domain.Journal;
import bg.market.sales.domain.JournalUnit;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

/**
 * Small in-place changes to a journal row, each telling whether it changed anything.
 */
final class JournalRowFixes {

    private JournalRowFixes() {
    }

    /**
     * Switches the journal on, marking since when; a retired kind is refused, and a
     * journal already on with a start time is left as it is.
     */
    static boolean switchOn(Journal journal, Instant now) {
        // Checked first, so a retired journal is refused even when it is already on.
        if (JournalService.isRetired(journal.getKind())) {
            throw new IllegalStateException("Дневникът „" + journal.getName() + "“ не се включва "
                    + "отново - проследимостта се води автоматично в раздел „Проследимост“.");
        }
        // An active journal without a start time still gets one.
        if (journal.isActive() && journal.getActiveSince() != null) {
            return false;
        }
        journal.setActiveSince(now);
        journal.setActive(true);
        return true;
    }

    /**
     * Allows the journal to be filled on demand.
     */
    static boolean allowOnDemand(Journal journal) {
        if (journal.isOnDemand()) {
            return false;
        }
        journal.setOnDemand(true);
        return true;
    }

    /**
     * Sets both limits of every unit with the given point name at once. A point no longer
     * in the journal, or a lower limit above the upper one, is refused.
     */
    static boolean pointLimits(Journal journal, String point, BigDecimal min, BigDecimal max) {
        // A null point is treated as the empty name; names compare trimmed but case-sensitive.
        String name = point == null ? "" : point.trim();
        String label = JournalForms.unitLabel(name);
        List<JournalUnit> units = journal.getUnits().stream()
                .filter(u -> u.getName() != null && u.getName().trim().equals(name)).toList();
        // Refused before any change, so a missing point leaves the journal as it was.
        if (units.isEmpty()) {
            throw new IllegalStateException("Точката „" + label + "“ вече я няма в дневника - проверката "
                    + "е направена отново.");
        }
        // Either limit may be null, which clears it; the order is checked only when both are
        // given.
        if (min != null && max != null && min.compareTo(max) > 0) {
            throw new IllegalArgumentException("„" + label + "“: долната граница е над горната.");
        }
        boolean changed = false;
        for (JournalUnit unit : units) {
            if (!same(unit.getMinValue(), min)) {
                unit.setMinValue(min);
                changed = true;
            }
            if (!same(unit.getMaxValue(), max)) {
                unit.setMaxValue(max);
                changed = true;
            }
        }
        return changed;
    }

    private static boolean same(BigDecimal a, BigDecimal b) {
        // Uses compareTo, so 2.0 and 2.00 count as the same and no change is reported.
        return a == null ? b == null : b != null && a.compareTo(b) == 0;
    }

}
