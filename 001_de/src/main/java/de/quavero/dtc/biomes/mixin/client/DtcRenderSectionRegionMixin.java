/*
 * Stores one optional DtcBiomeRenderSnapshot on each RenderChunkRegion and answers every
 * DtcRenderBiomeView query from it. Without a snapshot, the visual queries return
 * DtcVisualBiome.BASE, the availability queries report UNAVAILABLE, and the ground-data check
 * returns false.
 */
package de.quavero.dtc.biomes.mixin.client;

import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;
import de.quavero.dtc.biomes.client.render.DtcVisualBiome;

import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds the DTC biome snapshot to a render region.
 */
@Mixin(RenderChunkRegion.class)
public abstract class DtcRenderSectionRegionMixin implements DtcRenderBiomeView {

    /**
     * The field stays null until DtcRenderRegionCacheMixin attaches a capture, and it remains null
     * if that capture threw.
     */
    @Unique
    @Nullable
    private DtcBiomeRenderSnapshot dtc$biomeSnapshot;

    /**
     * Once the field is set, later calls are ignored. A null argument leaves the field unset, so a
     * later non-null snapshot can still be attached.
     */
    @Override
    public final void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot) {
        // First snapshot wins.
        if (this.dtc$biomeSnapshot == null) {
            this.dtc$biomeSnapshot = snapshot;
        }
    }

    @Override
    public final DtcVisualBiome dtc$getVisualBiome(BlockPos pos) {
        // The field is read once into a local, so the null check and the delegated call use the
        // same reference.
        DtcBiomeRenderSnapshot snapshot = this.dtc$biomeSnapshot;
        return snapshot == null ? DtcVisualBiome.BASE : snapshot.visualBiomeAt(pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getBiomeAvailability(BlockPos pos) {
        DtcBiomeRenderSnapshot snapshot = this.dtc$biomeSnapshot;
        return snapshot == null
                ? DtcRenderBiomeView.Availability.UNAVAILABLE
                : snapshot.availabilityAt(pos);
    }

    @Override
    public final DtcVisualBiome dtc$getGroundVisualBiome(BlockPos pos, BlockState state) {
        DtcBiomeRenderSnapshot snapshot = this.dtc$biomeSnapshot;
        return snapshot == null ? DtcVisualBiome.BASE : snapshot.groundVisualBiomeAt(pos, state);
    }

    @Override
    public final boolean dtc$hasGroundData(final BlockPos pos) {
        // The short-circuit stops the second field read from running when no snapshot is attached.
        return this.dtc$biomeSnapshot != null && this.dtc$biomeSnapshot.hasGroundDataAt(pos);
    }

    @Override
    public final DtcRenderBiomeView.Availability dtc$getGroundAvailability(BlockPos pos, BlockState state) {
        // The block state is passed along so the snapshot can judge ground availability for that
        // particular block.
        DtcBiomeRenderSnapshot snapshot = this.dtc$biomeSnapshot;
        return snapshot == null
                ? DtcRenderBiomeView.Availability.UNAVAILABLE
                : snapshot.groundAvailabilityAt(pos, state);
    }
}
