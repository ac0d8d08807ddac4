/*
 * Proves step by step that a site's projected cells are present in the world. advance walks one
 * fixed list of cells from a cursor, checking a cell only while its chunk is loaded and is still
 * the chunk object first seen for it; confirmNow then re-reads every cell in one pass. The cursor
 * and the witnessed map are the shared state: a mismatch, a reloaded chunk or a failed
 * confirmation clears both, so the next advance starts again at the first cell. confirmNow is only
 * valid after advance has returned VERIFIED and nothing has reset since.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Incremental proof that a projected mission site stands in the world as projected. Cells are
 * checked in a fixed order (footprint, masonry, block entities), a budget per call, only in chunks
 * that are already loaded. The chunk objects seen are remembered: if a chunk is unloaded and
 * loaded again in between, its cells are proven again. A final confirmation re-reads every cell
 * within one tick before the site counts as verified.
 */
final class CitiesMissionMaterializationCheck {
    /** Outcome of one step. */
    enum Result {
        /** Every cell matched within one consistent set of loaded chunks. */
        VERIFIED,
        /** Progress was made; call again. */
        IN_PROGRESS,
        /** A needed chunk is not loaded (or was reloaded); try later. */
        UNLOADED,
        /** A cell differs from the projection; the proof starts over next time. */
        MISMATCH
    }

    /** Read-only access to loaded chunks; it must never load a chunk. */
    interface LoadedAccess {
        /** The loaded chunk object (compared by identity), or null when the chunk is not loaded. */
        Object loadedChunkIdentity(CityChunk chunk);

        boolean matches(CitiesTraderSiteProjection.Cell cell);

        boolean matches(CitiesMissionPoiProjection.BlockEntityCell cell);
    }

    /**
     * Footprint, then masonry, then block-entity cells, held as Cell or BlockEntityCell objects;
     * matches and chunkOf tell them apart with instanceof.
     */
    private final List<Object> cells;
    /**
     * Maps each chunk to the loaded object seen when its first cell was checked; reference
     * identity, not equals, detects a reload.
     */
    private final Map<CityChunk, Object> witnessed = new HashMap<>();
    /**
     * Index of the next unproven cell; every cell before it has matched.
     */
    private int cursor;

    CitiesMissionMaterializationCheck(List<CitiesTraderSiteProjection.Cell> footprint,
            List<CitiesTraderSiteProjection.Cell> masonry,
            List<CitiesMissionPoiProjection.BlockEntityCell> blockEntities) {
        List<Object> ordered = new ArrayList<>();
        ordered.addAll(Objects.requireNonNull(footprint, "footprint"));
        ordered.addAll(Objects.requireNonNull(masonry, "masonry"));
        ordered.addAll(Objects.requireNonNull(blockEntities, "block entities"));
        this.cells = List.copyOf(ordered);
    }

    /** Checks up to {@code budget} further cells. */
    Result advance(LoadedAccess world, int budget) {
        Objects.requireNonNull(world, "loaded world");
        if (budget < 1) {
            throw new IllegalArgumentException("Proof budget must be positive");
        }
        // Example: 10 cells, cursor 8 and budget 5 give end 10, so at most two more cells are read
        // in this call.
        int end = Math.min(cells.size(), cursor + budget);
        while (cursor < end) {
            Object cell = cells.get(cursor);
            // An unloaded chunk returns before the cursor moves, so the same cell is retried next
            // call and earlier progress is kept unless the chunk was reloaded.
            Result chunk = witness(world, chunkOf(cell));
            if (chunk != null) {
                return chunk;
            }
            // A mismatch resets the cursor to the first cell and clears the witnessed chunks
            // before returning.
            if (!matches(world, cell)) {
                reset();
                return Result.MISMATCH;
            }
            cursor++;
        }
        // With no cells at all, the first call already returns VERIFIED.
        return cursor == cells.size() ? Result.VERIFIED : Result.IN_PROGRESS;
    }

    /**
     * Re-reads every cell now, in the chunks witnessed during the proof; at most {@code maxCells}
     * cells may be read, larger sites are refused.
     */
    Result confirmNow(LoadedAccess world, int maxCells) {
        Objects.requireNonNull(world, "loaded world");
        // The cursor sits at the end only after a VERIFIED advance with no reset since.
        if (cursor != cells.size()) {
            throw new IllegalStateException("Mission proof confirmation before the proof completed");
        }
        // The size check comes before any read, so an oversized site is refused without touching
        // the world.
        if (cells.size() > maxCells) {
            throw new IllegalStateException("Mission site has " + cells.size()
                    + " cells, more than one confirmation may read (" + maxCells + ")");
        }
        for (Object cell : cells) {
            CityChunk chunk = chunkOf(cell);
            Object identity = world.loadedChunkIdentity(chunk);
            // Each chunk must still be the very object witnessed during the proof; a null or
            // different object means it was unloaded or reloaded, and the proof starts over.
            if (identity == null || identity != witnessed.get(chunk)) {
                reset();
                return Result.UNLOADED;
            }
            if (!matches(world, cell)) {
                reset();
                return Result.MISMATCH;
            }
        }
        return Result.VERIFIED;
    }

    /** Forgets all progress. */
    void reset() {
        cursor = 0;
        witnessed.clear();
    }

    /** Null when the chunk is loaded as witnessed before; otherwise the result to return. */
    private Result witness(LoadedAccess world, CityChunk chunk) {
        Object identity = world.loadedChunkIdentity(chunk);
        if (identity == null) {
            return Result.UNLOADED;
        }
        // putIfAbsent records the first object seen and returns the earlier one on later calls, so
        // the first sighting passes and later ones are compared by reference.
        Object previous = witnessed.putIfAbsent(chunk, identity);
        if (previous != null && previous != identity) {
            // The chunk was reloaded since its cells were proven: start over.
            reset();
            return Result.UNLOADED;
        }
        return null;
    }

    /**
     * Anything that is not a BlockEntityCell is cast to the trader Cell, so the list may hold only
     * these two types.
     */
    private static boolean matches(LoadedAccess world, Object cell) {
        return cell instanceof CitiesMissionPoiProjection.BlockEntityCell blockEntity
                ? world.matches(blockEntity)
                : world.matches((CitiesTraderSiteProjection.Cell) cell);
    }

    private static CityChunk chunkOf(Object cell) {
        CityBlockPoint position = cell instanceof CitiesMissionPoiProjection.BlockEntityCell blockEntity
                ? blockEntity.position()
                : ((CitiesTraderSiteProjection.Cell) cell).position();
        // floorDiv by 16 rounds negative coordinates down: x -1 lies in chunk -1 and x 16 in chunk
        // 1.
        return new CityChunk(Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16));
    }
}
