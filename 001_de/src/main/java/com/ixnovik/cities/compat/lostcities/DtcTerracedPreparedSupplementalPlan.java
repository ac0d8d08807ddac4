/*
 * Turns a compilation's functional block plan into per-chunk supplemental slices, and then into
 * the execution directory the chunk executors consume. prepare groups the functional writes by
 * chunk and checks them against the world height range and each V5 chunk's declared recipe cell
 * count. It then folds every slice's hash into the plan's root. directory walks the V5 chunks
 * again: it pairs native chunks with their V6 calls and the caller's prepared floors, and gives
 * every other chunk its slice. Slices, directory and plan do not change once built; only the
 * environment check reads live state.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.gateway.GatewayPlanes;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.terrace.execution.TerraceRoots;
import com.ixnovik.cities.city.terrace.execution.TerracedCityCompilation;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativePartCallPlanV2;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The supplemental (road, stair, wall) block targets of one compiled terraced city, cut into one
 * slice per V5 chunk and bound to the native environment its native floors were prepared
 * against. A slice holds the functional block plan's writes of its chunk in plan order, exactly
 * one per declared V5 recipe cell, all inside the chunk and the world's height range; it is
 * handed to Lost Cities' chunk driver as a conditional surface input with no native approach
 * overrides. The plan never authorizes writes by itself.
 */
final class DtcTerracedPreparedSupplementalPlan {
    /**
     * A schema string opens each hash input, keeping slice roots and plan roots under separate
     * prefixes.
     */
    public static final String SLICE_ROOT_SCHEMA = "dtc-cities:terraced-supplemental-slice:v1";
    public static final String ROOT_SCHEMA = "dtc-cities:terraced-supplemental-plan:v1";

    private final TerracedCityCompilation compilation;
    private final TerracedFunctionalBlockPlan functionalBlocks;
    private final DtcPreparedNativeEnvironment environment;
    private final Map<TerracedCityExecutionPlanV5.ChunkPosition, Slice> slices;
    /**
     * A hash over the V5 root, the payload root, the functional plan root, the chunk count and
     * every slice root in V5 order.
     */
    private final String rootSha256;

    private DtcTerracedPreparedSupplementalPlan(TerracedCityCompilation compilation,
            TerracedFunctionalBlockPlan functionalBlocks, DtcPreparedNativeEnvironment environment,
            Map<TerracedCityExecutionPlanV5.ChunkPosition, Slice> slices, String rootSha256) {
        this.compilation = compilation;
        this.functionalBlocks = functionalBlocks;
        this.environment = environment;
        this.slices = slices;
        this.rootSha256 = rootSha256;
    }

    /**
     * Cuts the functional block plan of a compilation into V5 chunk slices. Every functional write
     * must fall in a V5 chunk that declares recipes, and each such chunk must receive exactly its
     * declared number of distinct cells.
     */
    static DtcTerracedPreparedSupplementalPlan prepare(TerracedCityCompilation compilation,
            TerracedFunctionalBlockPlan functionalBlocks, DtcPreparedNativeEnvironment environment) {
        Objects.requireNonNull(compilation, "terraced compilation");
        Objects.requireNonNull(functionalBlocks, "functional block plan");
        Objects.requireNonNull(environment, "prepared native environment");
        String worldPin = compilation.worldPinIdentity().canonicalRootSha256();
        // All three world pin hashes must agree, so the functional geometry, the V5 plan and the
        // compilation describe the same world.
        require(functionalBlocks.geometry().worldPinIdentityRootSha256().equals(worldPin)
                        && compilation.plan().identity().worldIdentityRootSha256().equals(worldPin),
                "Functional block plan and compilation name different world pins");
        int minimumY = compilation.worldPinIdentity().minimumY();
        int maximumYExclusive = compilation.worldPinIdentity().maximumYExclusive();
        TerracedCityExecutionPlanV5 v5 = compilation.plan();

        // Every functional write is assigned to its chunk first, in plan order.
        Map<TerracedCityExecutionPlanV5.ChunkPosition, Map<BlockPos, BlockState>> writesByChunk = new LinkedHashMap<>();
        for (TerracedFunctionalBlockPlan.CompiledChunk chunk : functionalBlocks.chunks()) {
            for (TerracedFunctionalBlockPlan.BlockAction action : chunk.writes()) {
                ExactTerracedFunctionalGeometryClosure.CellPosition source = action.source().position();
                // minimumY is inclusive and maximumYExclusive is not: with bounds -64 and 320, y
                // 319 passes and y 320 fails.
                require(source.y() >= minimumY && source.y() < maximumYExclusive,
                        "Functional write leaves the world height range at " + source);
                // floorDiv rounds toward negative infinity, so x -1 and x -16 map to chunk -1 and
                // x -17 maps to chunk -2; plain division would put x -1 in chunk 0.
                TerracedCityExecutionPlanV5.ChunkPosition position = new TerracedCityExecutionPlanV5.ChunkPosition(
                        Math.floorDiv(source.x(), 16), Math.floorDiv(source.z(), 16));
                TerracedCityExecutionPlanV5.ChunkExecution execution = v5.chunk(position.x(), position.z())
                        .orElseThrow(() -> new IllegalStateException(
                                "Functional write lies outside the V5 city at " + source));
                // A write in a chunk without declared recipe cells would have no slot to fill, so
                // it fails here rather than being dropped.
                require(execution.declaredRecipeCells() > 0L,
                        "Functional write lies in a V5 chunk without recipes at " + source);
                BlockState state = Objects.requireNonNull(action.state().state(), "functional target state");
                // putIfAbsent returns the earlier state when the cell is already present, so a
                // second write to one cell fails even when both states are equal.
                require(writesByChunk.computeIfAbsent(position, key -> new LinkedHashMap<>())
                                .putIfAbsent(new BlockPos(source.x(), source.y(), source.z()), state) == null,
                        "Functional block plan writes one cell twice at " + source);
            }
        }

        Map<TerracedCityExecutionPlanV5.ChunkPosition, Slice> slices = new LinkedHashMap<>();
        TerraceRoots roots = TerraceRoots.of(ROOT_SCHEMA).text(v5.canonicalRootSha256())
                .text(compilation.payloads().rootSha256()).text(functionalBlocks.rootSha256())
                .number(v5.chunks().size());
        // The loop walks V5 chunks rather than written chunks, so a chunk that declares cells but
        // received no writes is still caught by the count check.
        for (TerracedCityExecutionPlanV5.ChunkExecution execution : v5.chunks()) {
            // Chunks that received no writes get an empty immutable map.
            Map<BlockPos, BlockState> targets = writesByChunk.getOrDefault(execution.position(), Map.of());
            // The count must match exactly: a chunk declaring 12 cells with 11 distinct writes
            // fails, and a chunk declaring 0 must receive none.
            require(targets.size() == execution.declaredRecipeCells(),
                    "V5 chunk " + execution.position() + " declares " + execution.declaredRecipeCells()
                            + " recipe cells but the functional plan writes " + targets.size());
            Slice slice = new Slice(execution, targets);
            slices.put(execution.position(), slice);
            // Slice roots are folded in V5 chunk order, so reordering the V5 chunks changes the
            // plan root even when the slices are identical.
            roots.text(slice.rootSha256());
        }
        return new DtcTerracedPreparedSupplementalPlan(compilation, functionalBlocks, environment,
                Collections.unmodifiableMap(slices), roots.finish());
    }

    TerracedCityCompilation compilation() {
        return compilation;
    }

    TerracedFunctionalBlockPlan functionalBlocks() {
        return functionalBlocks;
    }

    /** The slice of one V5 chunk; a chunk outside the city fails. */
    Slice requireChunk(int chunkX, int chunkZ) {
        // Every V5 chunk has a slice, even one with no targets, so only positions outside the city
        // fail.
        Slice slice = slices.get(new TerracedCityExecutionPlanV5.ChunkPosition(chunkX, chunkZ));
        require(slice != null, "Terraced supplemental plan has no chunk " + chunkX + "," + chunkZ);
        return slice;
    }

    /**
     * The native environment the native floors of this city must share, once Lost Cities is shown
     * to still hold exactly the parts, palettes and profile settings it was prepared with.
     */
    DtcPreparedNativeEnvironment requirePreparedEnvironment() {
        // The liveness check is delegated to the environment on every call rather than cached.
        environment.requireLive();
        return environment;
    }

    String v5PlanRootSha256() {
        return compilation.plan().canonicalRootSha256();
    }

    String nativePayloadPlanRootSha256() {
        return compilation.payloads().rootSha256();
    }

    int minimumY() {
        // Both height bounds are read from the compilation's world pin, the same bounds that
        // prepare enforced.
        return compilation.worldPinIdentity().minimumY();
    }

    int maximumYExclusive() {
        return compilation.worldPinIdentity().maximumYExclusive();
    }

    String rootSha256() {
        return rootSha256;
    }

    /**
     * Prepares the executor input of every V5 chunk: native chunks from their persisted V6 calls
     * and the given prepared floors, supplemental-only chunks from their slices.
     */
    ExecutionDirectory directory(
            Map<TerracedCityExecutionPlanV5.ChunkPosition, List<DtcNativePartWriteVerifier.PreparedExpectation>> nativeFloors) {
        Objects.requireNonNull(nativeFloors, "prepared native floors");
        TerracedNativePartCallPlanV2 calls = compilation.calls();
        Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks =
                new LinkedHashMap<>();
        Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk> supplemental =
                new LinkedHashMap<>();
        int callCount = 0;
        for (TerracedCityExecutionPlanV5.ChunkExecution execution : compilation.plan().chunks()) {
            TerracedCityExecutionPlanV5.ChunkPosition position = execution.position();
            // A chunk without native tile actions is supplemental-only and must not appear among
            // the prepared floors.
            if (execution.nativeTileActions().isEmpty()) {
                require(!nativeFloors.containsKey(position),
                        "Prepared native floors name the supplemental-only chunk " + position);
                supplemental.put(position, DtcTerracedSupplementalChunkExecutor.PreparedChunk.prepare(execution, this));
                continue;
            }
            TerracedNativePartCallPlanV2.ChunkCalls chunkCalls = calls.chunk(position.x(), position.z())
                    .orElseThrow(() -> new IllegalStateException("Native V5 chunk lacks its V6 calls: " + position));
            List<DtcNativePartWriteVerifier.PreparedExpectation> floors = nativeFloors.get(position);
            // A native chunk needs both its V6 calls and its prepared floors; missing either one
            // fails instead of falling back to supplemental execution.
            require(floors != null, "Native V5 chunk lacks its prepared floors: " + position);
            // A native chunk with recipes carries its slice as surface input; one without is
            // native only.
            DtcTerracedNativeChunkExecutor.PreparedChunk chunk = execution.recipes().isEmpty()
                    ? DtcTerracedNativeChunkExecutor.PreparedChunk.prepare(execution, chunkCalls, floors)
                    : DtcTerracedNativeChunkExecutor.PreparedChunk.prepareWithTerracedInput(execution, chunkCalls,
                            floors, this);
            nativeChunks.put(position, chunk);
            // addExact throws ArithmeticException instead of wrapping if the floor counts exceed
            // the int range.
            callCount = Math.addExact(callCount, chunk.floorCount());
        }
        // Each native chunk consumed one nativeFloors entry, and supplemental chunks in the map
        // already failed above, so any size difference means a key outside the city.
        require(nativeChunks.size() == nativeFloors.size(), "Prepared native floors name chunks outside the city");
        // The summed floor counts must equal the V6 call count, so no persisted call is left
        // without a prepared chunk.
        require(callCount == calls.callCount(), "Prepared native chunks differ from the V6 call count");
        return new ExecutionDirectory(this, Collections.unmodifiableMap(nativeChunks),
                Collections.unmodifiableMap(supplemental), callCount);
    }

    /** The supplemental targets of one V5 chunk. */
    static final class Slice {
        private final int chunkX;
        private final int chunkZ;
        private final String v5ChunkRootSha256;
        /**
         * orderedTargets and targetStates hold the same entries in the same functional plan order:
         * the list serves iteration and the map serves lookup.
         */
        private final List<Map.Entry<BlockPos, BlockState>> orderedTargets;
        private final Map<BlockPos, BlockState> targetStates;
        private final DtcNativeDriverObservationScope.ExactSurfacePlan surfaceInput;
        private final String rootSha256;

        private Slice(TerracedCityExecutionPlanV5.ChunkExecution execution, Map<BlockPos, BlockState> targets) {
            chunkX = execution.position().x();
            chunkZ = execution.position().z();
            // The V5 chunk root ties the slice to one chunk execution, and it is also the
            // identifier the conditional surface input carries.
            v5ChunkRootSha256 = execution.canonicalRootSha256();
            List<Map.Entry<BlockPos, BlockState>> ordered = new ArrayList<>(targets.size());
            // The slice root covers the chunk coordinates, the V5 chunk root and the target count,
            // then each target's three coordinates and canonical state text in plan order.
            TerraceRoots roots = TerraceRoots.of(SLICE_ROOT_SCHEMA).number(chunkX).number(chunkZ)
                    .text(v5ChunkRootSha256).number(targets.size());
            for (Map.Entry<BlockPos, BlockState> target : targets.entrySet()) {
                BlockPos pos = target.getKey().m_7949_();
                // Repeats prepare's chunk test on the position as stored, so a slice never carries
                // a target outside its own chunk.
                require(Math.floorDiv(pos.m_123341_(), 16) == chunkX && Math.floorDiv(pos.m_123343_(), 16) == chunkZ,
                        "Supplemental target escaped its chunk at " + pos);
                ordered.add(Map.entry(pos, target.getValue()));
                roots.number(pos.m_123341_()).number(pos.m_123342_()).number(pos.m_123343_())
                        .text(GatewayPlanes.canonical(target.getValue()));
            }
            orderedTargets = List.copyOf(ordered);
            Map<BlockPos, BlockState> states = new LinkedHashMap<>();
            ordered.forEach(entry -> states.put(entry.getKey(), entry.getValue()));
            // Exposed unmodifiable; the surface input below is built from this same map.
            targetStates = Collections.unmodifiableMap(states);
            // Terraced slices never override a native floor's initial state; a chunk without
            // recipes has no surface input at all.
            surfaceInput = targetStates.isEmpty() ? DtcNativeDriverObservationScope.ExactSurfacePlan.none()
                    : DtcNativeDriverObservationScope.ExactSurfacePlan.conditional(
                            v5ChunkRootSha256, targetStates, Map.of());
            // Computed last, after every target has passed the chunk check.
            rootSha256 = roots.finish();
        }

        int chunkX() {
            return chunkX;
        }

        int chunkZ() {
            return chunkZ;
        }

        String v5ChunkRootSha256() {
            return v5ChunkRootSha256;
        }

        /** Targets in functional plan order. */
        List<Map.Entry<BlockPos, BlockState>> orderedTargets() {
            return orderedTargets;
        }

        Map<BlockPos, BlockState> targetStates() {
            return targetStates;
        }

        DtcNativeDriverObservationScope.ExactSurfacePlan surfaceInput() {
            return surfaceInput;
        }

        String rootSha256() {
            return rootSha256;
        }
    }

    /** The executor input of every chunk of one city, split into native and supplemental-only chunks. */
    static final class ExecutionDirectory {
        private final DtcTerracedPreparedSupplementalPlan plan;
        private final Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks;
        private final Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk>
                supplementalChunks;
        /**
         * The sum of floorCount over the native chunks, already checked against the V6 call count
         * when the directory was built.
         */
        private final int nativeCallCount;

        private ExecutionDirectory(DtcTerracedPreparedSupplementalPlan plan,
                Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks,
                Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk>
                        supplementalChunks,
                int nativeCallCount) {
            this.plan = plan;
            this.nativeChunks = nativeChunks;
            this.supplementalChunks = supplementalChunks;
            this.nativeCallCount = nativeCallCount;
        }

        DtcTerracedPreparedSupplementalPlan plan() {
            return plan;
        }

        Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedNativeChunkExecutor.PreparedChunk> nativeChunks() {
            return nativeChunks;
        }

        Map<TerracedCityExecutionPlanV5.ChunkPosition, DtcTerracedSupplementalChunkExecutor.PreparedChunk>
                supplementalChunks() {
            return supplementalChunks;
        }

        int chunkCount() {
            // addExact guards the sum; directory puts each V5 chunk into exactly one of the two
            // maps, so this equals the V5 chunk count.
            return Math.addExact(nativeChunks.size(), supplementalChunks.size());
        }

        int nativeCallCount() {
            return nativeCallCount;
        }
    }

    /**
     * Every failed check in this file surfaces as an IllegalStateException carrying the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
