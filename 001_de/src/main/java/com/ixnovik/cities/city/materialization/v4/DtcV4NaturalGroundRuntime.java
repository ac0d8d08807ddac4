/*
 * Supplies natural-ground inputs for the surface writes of the current chunk. capture gathers
 * positions from adaptable surface writes and from the loaded buildings' required positions, then
 * builds a snapshot by sampling each one through resolve. resolve reads the current block and
 * biome and asks the natural-ground API whether the existing block is kept. stateFor later reads
 * that snapshot to choose each write's state. roadCorridorPieces and yieldsToRoadCorridor let road
 * corridors claim surface columns, and reservedColumns exposes feature reservations as a 0/1
 * column function.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.DtcV4FeatureReservationSession;

import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * Resolves Minecraft-side natural-ground inputs for V4 surface writes, using
 * DTC's natural-ground API during snapshot capture.
 */
final class DtcV4NaturalGroundRuntime {
    private DtcV4NaturalGroundRuntime() {}

    /** Road corridor pieces for the current chunk; empty without a road corridor provider. */
    static List<DtcV4RoadCorridorContract.Piece> roadCorridorPieces(
            DtcV4MaterializationSessions.CurrentChunkContext context) {
        ServerLevel level = context.writeLevel().m_6018_();
        // A region without a server level yields no pieces rather than failing.
        if (level == null) return List.of();
        ChunkGenerator generator = level.m_7726_().m_8481_();
        // Only the V4 generator type with a road-corridor provider reports pieces; any other
        // generator gives an empty list.
        if (!(generator instanceof DtcV4ChunkGenerator v4) || !v4.hasRoadCorridorProvider()) {
            return List.of();
        }
        return v4.roadCorridorPieces(context.currentChunkPos().f_45578_,
                context.currentChunkPos().f_45579_);
    }

    /** Returns 1 for columns that block foreign features, 0 otherwise or when the lookup fails. */
    static IntBinaryOperator reservedColumns(WorldGenRegion region) {
        // The generator is read once, when the operator is built, and every later call queries
        // reservations against that instance.
        ChunkGenerator generator = region.m_6018_().m_7726_().m_8481_();
        return (x, z) -> {
            try {
                return DtcV4FeatureReservationSession.blocksForeignFeatureAt(generator, x, z) ? 1 : 0;
            } catch (IllegalStateException ignored) {
                return 0;
            }
        };
    }

    /** Roads own surface layers of covered columns; building-local roads remain intact. */
    static boolean yieldsToRoadCorridor(List<DtcV4RoadCorridorContract.Piece> pieces,
                                        V4PineCitySurfacePlan.SurfaceWrite write) {
        // All four conditions must hold. For example, a SURFACE write with no road role on a paved
        // column yields, while the same write with a road role, or on another layer, keeps its
        // place.
        return !pieces.isEmpty() && write.roadRole() == null
                && write.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                && DtcV4RoadCorridorContract.pavedColumn(
                pieces, write.position().x(), write.position().z());
    }

    /** Captures natural surface samples for adaptable writes and the loaded buildings' required positions. */
    static DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot capture(
            DtcV4MaterializationSessions.CurrentChunkContext context,
            DtcV4CatalogTemplatePlan.ChunkKey current,
            List<V4PineCitySurfacePlan.SurfaceWrite> surfaceWrites,
            Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> loadedBuildings) {
        Objects.requireNonNull(context, "current-chunk context");
        Objects.requireNonNull(current, "current chunk");
        Objects.requireNonNull(surfaceWrites, "surface writes");
        Objects.requireNonNull(loadedBuildings, "loaded buildings");

        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> adaptive = new LinkedHashSet<>();
        // Only ADAPTABLE_NATURAL writes enter both sets, while buildings add to positions only, so
        // a position can be sampled without being adaptive. The sets remove duplicates: an
        // adaptable write and a building that need the same block give one sample.
        for (V4PineCitySurfacePlan.SurfaceWrite write : surfaceWrites) {
            if (write.groundRole() != V4PineCitySurfacePlan.GroundRole.ADAPTABLE_NATURAL) continue;
            CityBlockPoint p = write.position();
            BlockPos pos = new BlockPos(p.x(), p.y(), p.z());
            positions.add(pos);
            adaptive.add(pos);
        }
        for (DtcV4CatalogTemplateWriter.LoadedBuilding building : loadedBuildings) {
            positions.addAll(Objects.requireNonNull(building, "loaded building")
                    .requiredNaturalSurfacePositions(current));
        }
        // The snapshot receives unmodifiable copies of both sets and samples each position through
        // resolve, which throws for any position outside the current chunk.
        return DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot.capture(
                current, Set.copyOf(positions), Set.copyOf(adaptive),
                pos -> resolve(context, pos));
    }

    /** Resolves the concrete block state for a surface write. */
    static BlockState stateFor(V4PineCitySurfacePlan.SurfaceWrite write,
                               DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot snapshot) {
        Objects.requireNonNull(write, "surface write");
        Objects.requireNonNull(snapshot, "natural surface snapshot");
        // FIXED writes use their planned state without reading the snapshot. Any other role needs
        // a sample marked ADAPT_EXACT at its position.
        if (write.groundRole() == V4PineCitySurfacePlan.GroundRole.FIXED) return write.state();
        CityBlockPoint p = write.position();
        DtcV4CatalogTemplateWriter.NaturalSurfaceSample sample = snapshot.requireSample(new BlockPos(p.x(), p.y(), p.z()));
        if (sample.decision() != DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.ADAPT_EXACT) {
            throw new IllegalStateException("Preserved natural surface reached the adaptive write path at "
                    + write.position());
        }
        return sample.state();
    }

    private static DtcV4CatalogTemplateWriter.NaturalSurfaceSample resolve(
            DtcV4MaterializationSessions.CurrentChunkContext context, BlockPos requested) {
        // requireInside rejects positions outside the chunk before the chunk is read.
        BlockPos pos = context.requireInside(Objects.requireNonNull(requested, "natural surface position")).m_7949_();
        BlockState current = context.currentChunk().m_8055_(pos);
        Holder<Biome> biome = context.writeLevel().m_204166_(pos);
        Optional<ResourceKey<Biome>> biomeId = biome.m_203543_();
        // A biome without a registry key cannot be recorded in the sample, so it stops the capture
        // with an exception.
        if (biomeId.isEmpty()) {
            throw new IllegalStateException("Natural city ground has an unbound public biome at " + pos);
        }
        BlockState retained = DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(biome, current);
        if (retained == null) {
            // The existing state is not a retainable natural surface, so it is kept unchanged.
            return new DtcV4CatalogTemplateWriter.NaturalSurfaceSample(current, Optional.of(biomeId.orElseThrow()), DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.PRESERVE_EXISTING);
        }
        // A non-null answer must be the very same state object. A different instance means the API
        // substituted a block, which throws rather than being written.
        if (retained != current) {
            throw new IllegalStateException("DTC natural-ground API replaced rather than retained state at " + pos);
        }
        // Only here is a sample ADAPT_EXACT, and it carries the unchanged existing state, so
        // adaptive writes in stateFor reproduce the block already there.
        return new DtcV4CatalogTemplateWriter.NaturalSurfaceSample(
                retained, Optional.of(biomeId.orElseThrow()),
                DtcV4CatalogTemplateWriter.NaturalSurfaceDecision.ADAPT_EXACT);
    }
}
