/*
 * Pins the palette that the Lost Cities registry returns for one id, from open until close, and
 * counts open leases in one static counter. open increments the counter before the lookup and
 * undoes it on any failure, so a missing palette leaves the count unchanged. close decrements the
 * counter and then compares the registry's current palette with the pinned instance by identity.
 * requireNoGlobalRegistryOperation lets other code refuse to go on while any lease, on any thread,
 * is still open.
 */
package com.ixnovik.cities.compat.lostcities;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/**
 * A short lease on the palette Lost Cities' own (global) asset registry holds for an id, used as
 * the reference a captured palette is compared with. While any lease is open a global registry
 * operation is in progress; closing the lease checks that the registry still holds the very same
 * palette instance, so a registry reload during the lease fails instead of passing unseen.
 */
final class DtcNativeReferencePaletteLease implements AutoCloseable {
    /**
     * Number of leases opened and not yet closed, counted across all threads.
     */
    private static final AtomicInteger OPEN = new AtomicInteger();

    private final CommonLevelAccessor level;
    private final ResourceLocation paletteId;
    private final PaletteRE palette;
    /**
     * Captured at construction, so palette() works only on the thread that called open.
     */
    private final Thread owner = Thread.currentThread();
    private boolean closed;

    private DtcNativeReferencePaletteLease(CommonLevelAccessor level, ResourceLocation paletteId, PaletteRE palette) {
        this.level = level;
        this.paletteId = paletteId;
        this.palette = palette;
    }

    /** Leases the registry's palette for the id; a palette Lost Cities does not hold refuses the lease. */
    static DtcNativeReferencePaletteLease open(CommonLevelAccessor level, ResourceLocation paletteId) {
        Objects.requireNonNull(paletteId, "reference palette id");
        OPEN.incrementAndGet();
        try {
            PaletteRE palette = AssetRegistries.PALETTES.get(level, paletteId);
            if (palette == null) {
                throw new IllegalStateException("Lost Cities holds no reference palette " + paletteId);
            }
            return new DtcNativeReferencePaletteLease(level, paletteId, palette);
        } catch (RuntimeException | Error failure) {
            OPEN.decrementAndGet();
            throw failure;
        }
    }

    /** No reference palette lease is open anywhere. */
    static void requireNoGlobalRegistryOperation() {
        int open = OPEN.get();
        if (open != 0) {
            throw new IllegalStateException(open + " reference palette lease(s) still hold the Lost Cities registry");
        }
    }

    ResourceLocation paletteId() {
        return paletteId;
    }

    PaletteRE palette() {
        if (closed || Thread.currentThread() != owner) {
            throw new IllegalStateException("Reference palette lease is closed or used on another thread");
        }
        return palette;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The lease is marked closed and the count decremented before the identity check, so a
        // replaced palette still ends the lease and keeps the count right before the exception is
        // thrown.
        closed = true;
        OPEN.decrementAndGet();
        // Identity comparison: even an equal palette object from a reload fails.
        if (AssetRegistries.PALETTES.get(level, paletteId) != palette) {
            throw new IllegalStateException("Lost Cities replaced reference palette " + paletteId + " during its lease");
        }
    }
}
