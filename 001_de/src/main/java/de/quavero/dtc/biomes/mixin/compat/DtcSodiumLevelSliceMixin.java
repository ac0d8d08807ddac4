/*
 * Mixin on the render world slice that adds ground-aware biome lookups. Each copyData builds a 3x3
 * snapshot of ground data from the cloned sections that carry it, and reset drops it back to
 * EMPTY. Biome queries read the slice's own BiomeSlice. Ground queries prefer that public biome
 * when it has custom textures and otherwise defer to the snapshot. Any LinkageError or
 * RuntimeException falls back to EMPTY, BASE or UNAVAILABLE instead of propagating into rendering.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundSnapshot;
import de.quavero.dtc.biomes.client.render.DtcVisualBiome;

import me.jellysquid.mods.sodium.client.world.biome.BiomeSlice;
import me.jellysquid.mods.sodium.client.world.cloned.ChunkRenderContext;
import me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.world.WorldSlice", remap = false)
public abstract class DtcSodiumLevelSliceMixin implements DtcRenderBiomeView {
    @Shadow @Final private BiomeSlice biomeSlice;

    /**
     * Holds EMPTY between reset and the next successful copyData, and also after any failure while
     * copying.
     */
    @Unique
    private DtcRiverGroundSnapshot dtc$ground = DtcRiverGroundSnapshot.EMPTY;

    @Inject(method = "copyData", at = @At("RETURN"))
    private void dtc$copyGround(ChunkRenderContext renderContext, CallbackInfo ci) {
        // Collects the ground data of the 3x3 chunk columns around the origin;
        // sections copied from the same column must carry matching entries.
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        try {
            // Subtracting one puts the origin column at index 1. Example: origin x=10 gives
            // originX=9, so section x=9 maps to 0, x=11 maps to 2, and x=12 maps to 3 and is
            // dropped.
            int originX = renderContext.getOrigin().m_123170_() - 1;
            int originZ = renderContext.getOrigin().m_123222_() - 1;
            // One slot per chunk column, indexed x + 3*z, left null where no section supplied
            // data.
            DtcRiverGroundData[] order = new DtcRiverGroundData[9];
            for (ClonedChunkSection section : renderContext.getSections()) {
                // Sections whose class was not mixed into DtcRiverGroundCarrier are skipped rather
                // than failing the copy.
                if (!(section instanceof DtcRiverGroundCarrier carrier)) {
                    continue;
                }
                DtcRiverGroundData value = carrier.dtc$riverGroundData();
                if (value == null) {
                    continue;
                }
                int x = section.getPosition().m_123170_() - originX;
                int z = section.getPosition().m_123222_() - originZ;
                // Keeps only columns inside the 3x3 window, even if the context lists sections
                // beyond it.
                if (x < 0 || x >= 3 || z < 0 || z >= 3) {
                    continue;
                }
                // Example: x=2, z=1 gives slot 5.
                int slot = x + 3 * z;
                // Several vertical sections of one column land in the same slot. The same
                // reference or equal entries are accepted; anything else throws, and the catch
                // below turns that into an empty snapshot.
                if (order[slot] != null && order[slot] != value && !order[slot].entries().equals(value.entries())) {
                    throw new IllegalStateException("Embeddium section copies disagree on ground provenance");
                }
                order[slot] = value;
            }
            dtc$ground = new DtcRiverGroundSnapshot(originX, originZ, order);
        } catch (LinkageError | RuntimeException ignored) {
            // Covers both the disagreement above and missing classes, so ground lookups then fall
            // back to the public biome path.
            dtc$ground = DtcRiverGroundSnapshot.EMPTY;
        }
    }

    /**
     * Clears on reset so a pooled slice never answers with the previous region's ground data.
     */
    @Inject(method = "reset", at = @At("RETURN"))
    private void dtc$clearGround(CallbackInfo ci) {
        dtc$ground = DtcRiverGroundSnapshot.EMPTY;
    }

    @Override
    public final DtcVisualBiome dtc$getGroundVisualBiome(BlockPos pos, BlockState state) {
        try {
            var holder = dtc$publicBiome(biomeSlice, pos);
            DtcVisualBiome biome = DtcVisualBiome.fromPublicHolder(holder);
            // A public biome with custom textures wins outright; otherwise the snapshot decides,
            // given the holder, position and block state.
            return biome.hasCustomTextures() ? biome : dtc$ground.resolve(holder, pos, state);
        } catch (LinkageError | RuntimeException ignored) {
            return DtcVisualBiome.BASE;
        }
    }

    @Override
    public final boolean dtc$hasGroundData(BlockPos pos) {
        return dtc$ground.hasDataAt(pos);
    }

    @Override
    public final Availability dtc$getGroundAvailability(BlockPos pos, BlockState state) {
        // Reports KNOWN_DTC when the ground lookup yields custom textures; otherwise it answers
        // exactly as the plain biome availability would.
        return dtc$getGroundVisualBiome(pos, state).hasCustomTextures()
                ? Availability.KNOWN_DTC : dtc$getBiomeAvailability(pos);
    }

    /**
     * Intentionally empty; the snapshot argument is ignored.
     */
    @Override
    public final void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot) {
        // Biomes are read directly from the slice's BiomeSlice instead.
    }

    @Override
    public final DtcVisualBiome dtc$getVisualBiome(BlockPos pos) {
        return dtc$safeClassify(biomeSlice, pos);
    }

    @Override
    public final Availability dtc$getBiomeAvailability(BlockPos pos) {
        return dtc$safeAvailability(biomeSlice, pos);
    }

    /**
     * Turns lookup failures into BASE so meshing continues with the default look.
     */
    private static DtcVisualBiome dtc$safeClassify(BiomeSlice slice, BlockPos pos) {
        try {
            return dtc$classify(slice, pos);
        } catch (LinkageError | RuntimeException ignored) {
            return DtcVisualBiome.BASE;
        }
    }

    /**
     * Turns lookup failures into UNAVAILABLE rather than guessing a known state.
     */
    private static Availability dtc$safeAvailability(BiomeSlice slice, BlockPos pos) {
        try {
            return dtc$availability(slice, pos);
        } catch (LinkageError | RuntimeException ignored) {
            return Availability.UNAVAILABLE;
        }
    }

    private static DtcVisualBiome dtc$classify(BiomeSlice slice, BlockPos pos) {
        return DtcVisualBiome.fromPublicHolder(dtc$publicBiome(slice, pos));
    }

    /**
     * Both results count as known; only a failure in the safe wrapper yields UNAVAILABLE.
     */
    private static Availability dtc$availability(BiomeSlice slice, BlockPos pos) {
        return dtc$classify(slice, pos).hasCustomTextures()
                ? Availability.KNOWN_DTC : Availability.KNOWN_NATIVE;
    }

    /**
     * Passes the block coordinates of pos straight to the slice.
     */
    private static Holder<Biome> dtc$publicBiome(BiomeSlice slice, BlockPos pos) {
        return slice.getBiome(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }
}
