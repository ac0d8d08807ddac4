/*
 * Holds a city's per-chunk execution list with a position index and a root over the whole plan.
 * Each ChunkExecution checks its own content against its stored root, and the plan root is built
 * from the city id, the world root, the chunk count and each chunk's position and root, in list
 * order. ChunkExecution.of computes the cell count and the root, while the canonical constructor
 * only accepts values that match them. That lets a persisted plan be rebuilt and rejected when any
 * field was altered.
 */
package com.ixnovik.cities.city.terrace.execution;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Complete V5 execution plan of one terraced city: for every chunk of the city, either one native
 * tile action (a native building tile, possibly with supplemental recipes on top) or only
 * supplemental recipes (roads, stairs, retaining walls). Each chunk and the whole plan carry
 * canonical roots, so persisted copies can be compared with the compiled plan.
 */
public final class TerracedCityExecutionPlanV5 {
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-city-execution-plan:v5";
    public static final String CHUNK_ROOT_SCHEMA = "dtc-cities:terraced-city-execution-chunk:v5";
    /** The largest chunk directory a plan may hold. */
    public static final int MAX_CHUNKS = 8192;

    private final Identity identity;
    private final List<ChunkExecution> chunks;
    private final Map<ChunkPosition, ChunkExecution> byPosition;
    private final String canonicalRootSha256;

    public TerracedCityExecutionPlanV5(Identity identity, List<ChunkExecution> chunks) {
        this.identity = Objects.requireNonNull(identity, "V5 plan identity");
        // The copy fixes the order that is hashed below. The same chunks given in another order
        // yield a different plan root.
        List<ChunkExecution> ordered = List.copyOf(Objects.requireNonNull(chunks, "V5 chunks"));
        if (ordered.isEmpty() || ordered.size() > MAX_CHUNKS) {
            throw new IllegalArgumentException("V5 plan chunk count is outside 1.." + MAX_CHUNKS);
        }
        Map<ChunkPosition, ChunkExecution> index = new LinkedHashMap<>();
        // The plan root hashes only each chunk's root and not its content; the chunk constructor
        // has already tied that root to the content.
        TerraceRoots roots = TerraceRoots.of(ROOT_SCHEMA).text(identity.cityId())
                .text(identity.worldIdentityRootSha256()).number(ordered.size());
        for (ChunkExecution chunk : ordered) {
            // A repeated position is rejected here, while the root is still being built, so the
            // index and the list always hold the same chunks.
            if (index.putIfAbsent(chunk.position(), chunk) != null) {
                throw new IllegalArgumentException("V5 plan repeats chunk " + chunk.position());
            }
            roots.number(chunk.position().x()).number(chunk.position().z()).text(chunk.canonicalRootSha256());
        }
        this.chunks = ordered;
        this.byPosition = Collections.unmodifiableMap(index);
        this.canonicalRootSha256 = roots.finish();
    }

    public Identity identity() {
        return identity;
    }

    /** Chunks in plan order. */
    public List<ChunkExecution> chunks() {
        return chunks;
    }

    public Optional<ChunkExecution> chunk(int x, int z) {
        return Optional.ofNullable(byPosition.get(new ChunkPosition(x, z)));
    }

    /** The chunk at a position; a position outside the plan fails. */
    public ChunkExecution requireChunk(int x, int z) {
        // Unlike chunk, this treats a missing position as a broken state rather than an ordinary
        // empty result.
        return chunk(x, z).orElseThrow(() -> new IllegalStateException("V5 plan has no chunk " + x + "," + z));
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    public long nativeChunkCount() {
        // A chunk holds at most one tile action, so this counts chunks, not actions.
        return chunks.stream().filter(chunk -> !chunk.nativeTileActions().isEmpty()).count();
    }

    /** The city and the world pin root the plan was compiled for. */
    public record Identity(String cityId, String worldIdentityRootSha256) {
        public Identity {
            Objects.requireNonNull(cityId, "terraced city");
            if (cityId.isBlank()) {
                throw new IllegalArgumentException("Terraced city id is blank");
            }
            // The world root must be 64 lower-case hex characters. Any other string, including
            // upper-case hex, fails here.
            TerraceRoots.requireRoot(worldIdentityRootSha256, "world identity root");
        }
    }

    /** Chunk coordinates. */
    public record ChunkPosition(int x, int z) {
    }

    /** One supplemental recipe of a chunk: a named block recipe covering a number of cells. */
    public record Recipe(String recipeId, long cells) {
        public Recipe {
            Objects.requireNonNull(recipeId, "supplemental recipe");
            // Zero or negative cells fail, so every recipe contributes to declaredRecipeCells.
            if (cells <= 0L) {
                throw new IllegalArgumentException("Supplemental recipe " + recipeId + " covers no cells");
            }
        }
    }

    /**
     * What one chunk executes. At most one native tile action; declaredRecipeCells is the sum of the
     * recipes' cells. The root covers the position, every tile action and every recipe.
     */
    public record ChunkExecution(
            ChunkPosition position,
            List<TerracedCityExecutionPlan.NativeTileAction> nativeTileActions,
            List<Recipe> recipes,
            long declaredRecipeCells,
            String canonicalRootSha256) {
        public ChunkExecution {
            Objects.requireNonNull(position, "V5 chunk position");
            nativeTileActions = List.copyOf(Objects.requireNonNull(nativeTileActions, "native tile actions"));
            recipes = List.copyOf(Objects.requireNonNull(recipes, "supplemental recipes"));
            if (nativeTileActions.size() > 1) {
                throw new IllegalArgumentException("V5 chunk " + position + " has more than one native tile");
            }
            if (nativeTileActions.isEmpty() && recipes.isEmpty()) {
                throw new IllegalArgumentException("V5 chunk " + position + " executes nothing");
            }
            // Math.addExact turns an overflowing sum into an ArithmeticException instead of a
            // wrapped total. For example, recipes of 12 and 30 cells must be declared as 42.
            long cells = 0L;
            for (Recipe recipe : recipes) {
                cells = Math.addExact(cells, recipe.cells());
            }
            if (cells != declaredRecipeCells) {
                throw new IllegalArgumentException("V5 chunk " + position + " declares another recipe cell count");
            }
            // The root is recomputed from position, tiles and recipes and compared. A persisted
            // chunk with an edited recipe id or cell count fails even if its cell total still
            // matches.
            if (!root(position, nativeTileActions, recipes).equals(canonicalRootSha256)) {
                throw new IllegalArgumentException("V5 chunk " + position + " root differs from its content");
            }
        }

        /** Builds a chunk whose cell count and root are computed from its content. */
        public static ChunkExecution of(ChunkPosition position,
                List<TerracedCityExecutionPlan.NativeTileAction> nativeTileActions, List<Recipe> recipes) {
            long cells = 0L;
            for (Recipe recipe : recipes) {
                cells = Math.addExact(cells, recipe.cells());
            }
            return new ChunkExecution(position, nativeTileActions, recipes, cells,
                    root(position, nativeTileActions, recipes));
        }

        private static String root(ChunkPosition position, List<TerracedCityExecutionPlan.NativeTileAction> tiles,
                List<Recipe> recipes) {
            // The tile count and the recipe count are hashed before their lists. Because of that,
            // a tile's fields can never be read as recipe fields, even when one list is empty.
            TerraceRoots roots = TerraceRoots.of(CHUNK_ROOT_SCHEMA).number(position.x()).number(position.z())
                    .number(tiles.size());
            for (TerracedCityExecutionPlan.NativeTileAction tile : tiles) {
                tile.hash(roots);
            }
            roots.number(recipes.size());
            for (Recipe recipe : recipes) {
                roots.text(recipe.recipeId()).number(recipe.cells());
            }
            return roots.finish();
        }
    }
}
