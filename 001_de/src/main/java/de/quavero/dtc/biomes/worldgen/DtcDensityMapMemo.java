/*
 * Thread-local, nestable memo that lives only for the duration of one construct call. Each
 * construct pushes a fresh memo linked to the one already active on the thread, runs the builder,
 * then restores the outer memo or clears the thread-local. While active, it caches mapped holders
 * by identity for a single visitor and records marker objects. Outside any construct every lookup
 * returns null or false and every store is ignored.
 */
package de.quavero.dtc.biomes.worldgen;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Thread-gebundenes Gedächtnis während eines Aufbaus: gemappte Dichte-Holder
 * pro Visitor und eigene Marker. Verschachtelte Aufbauten stellen beim
 * Verlassen den äußeren wieder her.
 */
public final class DtcDensityMapMemo {
    /**
     * Top of this thread's stack of memos; the outer links form the rest of the stack.
     */
    private static final ThreadLocal<DtcDensityMapMemo> CURRENT = new ThreadLocal<>();

    private final DtcDensityMapMemo outer;
    /**
     * Identity-keyed, so distinct but equal holder roots get separate entries.
     */
    private final Map<Object, DensityFunction> mappedHolders = new IdentityHashMap<>();
    private final Set<Object> ownedMarkers = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Null until the first rememberHolder; a lookup before that finds no match for any non-null
     * visitor.
     */
    private DensityFunction.Visitor visitor;

    private DtcDensityMapMemo(DtcDensityMapMemo outer) {
        this.outer = outer;
    }

    public static <T> T construct(Supplier<T> build) {
        DtcDensityMapMemo memo = new DtcDensityMapMemo(CURRENT.get());
        CURRENT.set(memo);
        try {
            return build.get();
        } finally {
            // The finally block restores the outer memo even when build throws, and removes the
            // thread-local entirely at the outermost level.
            if (memo.outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(memo.outer);
            }
        }
    }

    public static DensityFunction mappedHolder(DensityFunction.Visitor visitor, Object holderRoot) {
        DtcDensityMapMemo memo = CURRENT.get();
        // Returns null when no construct is active, when the visitor is not the remembered one, or
        // when the root has no entry.
        return memo == null || memo.visitor != visitor ? null : memo.mappedHolders.get(holderRoot);
    }

    public static void rememberHolder(DensityFunction.Visitor visitor, Object holderRoot,
                                      DensityFunction mappedHolder) {
        DtcDensityMapMemo memo = CURRENT.get();
        if (memo == null || mappedHolder == null) {
            return;
        }
        // Ein neuer Visitor verwirft die Holder des vorigen.
        if (memo.visitor != visitor) {
            memo.visitor = visitor;
            memo.mappedHolders.clear();
        }
        // putIfAbsent keeps the first mapping stored for a root under the current visitor.
        memo.mappedHolders.putIfAbsent(holderRoot, mappedHolder);
    }

    public static void ownMarker(Object marker) {
        DtcDensityMapMemo memo = CURRENT.get();
        if (memo != null && marker != null) {
            memo.ownedMarkers.add(marker);
        }
    }

    /**
     * Checks only the innermost memo, so markers owned by an outer construct read as false here.
     */
    public static boolean ownedMarker(Object marker) {
        DtcDensityMapMemo memo = CURRENT.get();
        return memo != null && memo.ownedMarkers.contains(marker);
    }

    static boolean active() {
        return CURRENT.get() != null;
    }
}
