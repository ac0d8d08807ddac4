package de.quavero.settlements.runtime.economy;

import java.util.Optional;

/** Mission-reward selection state. */
public final class MissionRewardChoiceSelection {

    /**
     * second is -1 for a single-entry selection.
     */
    public record Selection(int first, int second) { }

    private int first = -1;

    /** Starting entry, or -1 before it has been chosen. */
    public int first() {
        return first;
    }

    /** Forgets the pending first choice. */
    public void clear() {
        first = -1;
    }

    /**
     * Applies a choice for the entry at index 0..4. Mode 1 selects the entry
     * alone; mode 2 collects a pair, where picking the first entry again cancels it.
     */
    public Optional<Selection> choose(int entry, int mode) {
        // Invalid input also drops a half-chosen pair.
        if (entry < 0 || entry >= 5 || mode < 1 || mode > 2) {
            clear();
            return Optional.empty();
        }
        if (mode == 1) {
            clear();
            return Optional.of(new Selection(entry, -1));
        }
        // Choosing the pending first entry again cancels the pair.
        if (first == entry) {
            clear();
            return Optional.empty();
        }
        if (first == -1) {
            first = entry;
            return Optional.empty();
        }
        // Order follows the picks: 3 then 1 gives (3, 1).
        Selection selection = new Selection(first, entry);
        clear();
        return Optional.of(selection);
    }
}
