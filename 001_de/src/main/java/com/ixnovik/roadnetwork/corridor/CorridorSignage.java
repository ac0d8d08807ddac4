/*
 * Holds one process-wide settlement lookup that the corridor lifecycle swaps in for a running
 * server and that sign naming consults as a fallback. Until bindSettlements is called, every query
 * comes back empty.
 */
package com.ixnovik.roadnetwork.corridor;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Settlement lookup for signage, bound by the corridor lifecycle to the network of the running
 * server. Until a server binds it, no settlement is known.
 */
public final class CorridorSignage {
    /** Replaced as a whole; cleanup code may swap in an empty lookup when the server is gone. */
    @SuppressWarnings("rawtypes")
    private static volatile Function<String, Optional> settlements = id -> Optional.empty();

    private CorridorSignage() {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void bindSettlements(Function<String, Optional<CorridorNetwork.Settlement>> lookup) {
        // The raw cast lets the typed lookup sit in the raw field, and settlement() re-checks each
        // result's type on the way out.
        Objects.requireNonNull(lookup, "lookup");
        settlements = (Function) lookup;
    }

    /** The settlement with this city id in the bound network. */
    @SuppressWarnings("unchecked")
    public static Optional<CorridorNetwork.Settlement> settlement(String cityId) {
        if (cityId == null) {
            return Optional.empty();
        }
        // The volatile field is read once per call, so a concurrent rebind cannot mix two lookups
        // within one query.
        Optional<?> found = settlements.apply(cityId);
        // A lookup that returns null, an empty Optional or a non-Settlement value counts as not
        // found, so settlement("x") is empty before any bind.
        if (found == null || found.isEmpty() || !(found.get() instanceof CorridorNetwork.Settlement)) {
            return Optional.empty();
        }
        return (Optional<CorridorNetwork.Settlement>) found;
    }
}
