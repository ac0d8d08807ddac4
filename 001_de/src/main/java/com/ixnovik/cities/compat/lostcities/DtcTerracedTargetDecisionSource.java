/*
 * Turns a compiled V5 plan, once, into an immutable map from each chunk position to a typed
 * decision, after checking that the plan matches the durable V7 binding by root hash, city id and
 * chunk count. Native chunks are resolved through a pad-id lookup of placements and get tile
 * coordinates relative to their placement's world footprint. Chunks without native tile actions
 * become supplemental decisions. Callers later look decisions up by chunk coordinates. They use
 * requireOwners to confirm that the prepared city and the opened durable binding are the very
 * objects this source was captured for.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * The once-captured typed decision of every chunk of one terraced city: a NativeDecision for a
 * chunk that holds a native building tile, a SupplementalDecision for a chunk with supplemental
 * recipes only. Decisions refer to the exact V5 chunk objects of the compilation they were captured
 * from, and the source is bound to one durable V7 binding.
 */
final class DtcTerracedTargetDecisionSource {
    private final AtomicTerracedRuntimeBindingV7Store.Binding durable;
    private final TerracedCityExecutionPlanV5 plan;
    private final String cityStyleId;
    /**
     * An unmodifiable view over a LinkedHashMap, so iteration follows the V5 plan's chunk order.
     */
    private final Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions;

    private DtcTerracedTargetDecisionSource(AtomicTerracedRuntimeBindingV7Store.Binding durable,
            TerracedCityExecutionPlanV5 plan, String cityStyleId,
            Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions) {
        this.durable = durable;
        this.plan = plan;
        this.cityStyleId = cityStyleId;
        this.decisions = decisions;
    }

    /**
     * Captures the decisions of a compiled V5 plan. Every native tile names its placement by pad id;
     * the placement supplies what the V5 tile action does not carry (owner, building, source grid,
     * world footprint and Lost Cities city level). The plan must be the one the durable binding
     * persisted.
     */
    static DtcTerracedTargetDecisionSource capture(AtomicTerracedRuntimeBindingV7Store.Binding durable,
            TerracedCityExecutionPlanV5 plan, String cityStyleId, Map<String, NativePlacement> placementsByPad) {
        Objects.requireNonNull(durable, "durable V7 binding");
        Objects.requireNonNull(plan, "compiled V5 plan");
        Objects.requireNonNull(cityStyleId, "native CityStyle");
        Objects.requireNonNull(placementsByPad, "native placements");
        // These checks compare by value; requirePrepared later also demands the identical plan
        // object.
        require(durable.v5ExecutionPlanRootSha256().equals(plan.canonicalRootSha256())
                        && durable.cityId().equals(plan.identity().cityId())
                        && durable.v5ChunkCount() == plan.chunks().size(),
                "Typed target source and its durable V7 binding name different V5 plans");
        Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions = new LinkedHashMap<>();
        for (TerracedCityExecutionPlanV5.ChunkExecution chunk : plan.chunks()) {
            Decision decision;
            // A chunk counts as native when it has at least one native tile action, and only the
            // first action is read for its pad and tile data.
            if (chunk.nativeTileActions().isEmpty()) {
                decision = new SupplementalDecision(chunk.position(), chunk);
            } else {
                TerracedCityExecutionPlan.NativeTileAction tile = chunk.nativeTileActions().get(0);
                NativePlacement placement = placementsByPad.get(tile.padId());
                require(placement != null, "Native tile names an unknown pad: " + tile.padId());
                DtcTerracedTargetCertification.WorldFootprint footprint = placement.worldFootprint();
                // The offset is the chunk minus the footprint minimum, e.g. chunk (12, -3) in a
                // footprint with minimum (10, -5), width 4 and depth 3 gives (2, 2), which is
                // inside; chunk (14, -3) gives x = 4 = width and is rejected. subtractExact throws
                // instead of wrapping on overflow.
                int worldTileX = Math.subtractExact(chunk.position().x(), footprint.minimumChunkX());
                int worldTileZ = Math.subtractExact(chunk.position().z(), footprint.minimumChunkZ());
                require(worldTileX >= 0 && worldTileX < footprint.widthChunks()
                                && worldTileZ >= 0 && worldTileZ < footprint.depthChunks(),
                        "Native tile lies outside its placement footprint: " + chunk.position());
                decision = new NativeDecision(chunk.position(), chunk, placement.placementId(), placement.ownerId(),
                        placement.buildingId(), tile.multibuildingId(), tile.nativeBuildingId(),
                        placement.sourceWidthTiles(), placement.sourceDepthTiles(), tile.sourceTileX(),
                        tile.sourceTileZ(), worldTileX, worldTileZ, tile.transform(), footprint,
                        placement.nativeCityLevel());
            }
            // putIfAbsent returns the earlier decision for a repeated position, so a duplicate
            // chunk fails the whole capture instead of overwriting it.
            require(decisions.putIfAbsent(chunk.position(), decision) == null,
                    "Typed target source repeats chunk " + chunk.position());
        }
        // A source is only built after every chunk passed; any failure above leaves no partial
        // source behind.
        return new DtcTerracedTargetDecisionSource(durable, plan, cityStyleId,
                Collections.unmodifiableMap(decisions));
    }

    /** The exact durable binding this source was captured for. */
    AtomicTerracedRuntimeBindingV7Store.Binding durableBinding() {
        return durable;
    }

    String cityStyleId() {
        return cityStyleId;
    }

    /** Every decision by chunk position, in plan order. */
    Map<TerracedCityExecutionPlanV5.ChunkPosition, Decision> decisions() {
        return decisions;
    }

    Optional<Decision> decisionAt(int chunkX, int chunkZ) {
        // Builds a fresh position key, so the lookup relies on ChunkPosition equality; it is empty
        // for chunks outside the plan.
        return Optional.ofNullable(decisions.get(new TerracedCityExecutionPlanV5.ChunkPosition(chunkX, chunkZ)));
    }

    /** The prepared city and the exact durable owner must be the ones this source was captured from. */
    void requireOwners(DtcTerracedCityNativePreparation.Prepared prepared,
            AtomicTerracedRuntimeBindingV7Store.OpenedBinding opened) {
        Objects.requireNonNull(opened, "exact durable owner");
        // Compared by identity: a closed handle, or one wrapping an equal but distinct binding
        // object, is rejected.
        require(!opened.isClosed() && opened.binding() == durable,
                "Typed target source belongs to another exact durable owner");
        requirePrepared(prepared);
    }

    /** The prepared city and the reviewed durable owner must be the ones this source was captured from. */
    void requireOwners(DtcTerracedCityNativePreparation.Prepared prepared,
            AtomicTerracedRuntimeBindingV7Store.ReviewedPaletteOpenedBinding opened) {
        Objects.requireNonNull(opened, "reviewed durable owner");
        // Same rule as the exact-owner overload; only the owner type and the failure message
        // differ.
        require(!opened.isClosed() && opened.binding() == durable,
                "Typed target source belongs to another reviewed durable owner");
        requirePrepared(prepared);
    }

    private void requirePrepared(DtcTerracedCityNativePreparation.Prepared prepared) {
        Objects.requireNonNull(prepared, "prepared terraced city");
        // Identity comparison with the plan object given to capture, so an equal recompiled plan
        // is rejected.
        require(prepared.compilation().plan() == plan,
                "Typed target source was captured from another compiled V5 plan");
    }

    /** What a native placement adds to its V5 tile actions. */
    record NativePlacement(
            String placementId,
            String ownerId,
            String buildingId,
            int sourceWidthTiles,
            int sourceDepthTiles,
            DtcTerracedTargetCertification.WorldFootprint worldFootprint,
            int nativeCityLevel) {
        NativePlacement {
            Objects.requireNonNull(placementId, "native placement");
            Objects.requireNonNull(ownerId, "native owner");
            Objects.requireNonNull(buildingId, "native building");
            Objects.requireNonNull(worldFootprint, "native world footprint");
            // The world footprint enforces its own non-empty size in its constructor, so only the
            // source grid needs checking here.
            require(sourceWidthTiles > 0 && sourceDepthTiles > 0, "Native placement has an empty source grid");
        }
    }

    /** The decision of one chunk. */
    sealed interface Decision permits NativeDecision, SupplementalDecision {
        /**
         * Sealed to exactly two kinds, so a switch over decisions can cover both without a default
         * branch.
         */
        TerracedCityExecutionPlanV5.ChunkPosition position();

        TerracedCityExecutionPlanV5.ChunkExecution v5Chunk();
    }

    /** A chunk holding one tile of a native multibuilding. */
    record NativeDecision(
            TerracedCityExecutionPlanV5.ChunkPosition position,
            TerracedCityExecutionPlanV5.ChunkExecution v5Chunk,
            String placementId,
            String ownerId,
            String buildingId,
            String multibuildingId,
            String nativeBuildingId,
            int sourceWidthTiles,
            int sourceDepthTiles,
            int sourceTileX,
            int sourceTileZ,
            int worldTileX,
            int worldTileZ,
            TerracedNativeTilePlan.Rotation rotation,
            DtcTerracedTargetCertification.WorldFootprint worldFootprint,
            int nativeCityLevel) implements Decision {
    }

    /** A chunk with supplemental recipes only. */
    record SupplementalDecision(
            TerracedCityExecutionPlanV5.ChunkPosition position,
            TerracedCityExecutionPlanV5.ChunkExecution v5Chunk) implements Decision {
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
