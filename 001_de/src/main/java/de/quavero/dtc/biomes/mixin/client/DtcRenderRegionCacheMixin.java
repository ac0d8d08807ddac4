/*
 * After the cache builds a render region, works out the section at the midpoint of the two given
 * positions. A DtcBiomeRenderSnapshot captured from the client level for that section is then
 * attached to the region.
 */
package de.quavero.dtc.biomes.mixin.client;

import de.quavero.dtc.biomes.client.render.DtcBiomeRenderSnapshot;
import de.quavero.dtc.biomes.client.render.DtcRenderBiomeView;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Attaches a biome snapshot to each newly created render region.
 */
@Mixin(RenderRegionCache.class)
public abstract class DtcRenderRegionCacheMixin {

    @Inject(method = "m_200465_(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;I)Lnet/minecraft/client/renderer/chunk/RenderChunkRegion;",
            at = @At("RETURN"))
    private void dtc$attachBiomeSnapshot(Level level, BlockPos chunkPos, BlockPos from, int radius, CallbackInfoReturnable<RenderChunkRegion> cir) {
        RenderChunkRegion region = cir.getReturnValue();
        // Attachment is skipped for a null result, for a region without the view interface, or for
        // a level that is not a ClientLevel. In each of these cases instanceof is false.
        if (!(region instanceof DtcRenderBiomeView view) || !(level instanceof ClientLevel clientLevel)) {
            return;
        }
        // For each axis, the two positions are summed and halved with a right shift before
        // SectionPos.m_123171_ is applied. For example, x values 0 and 31 give (0 + 31) >> 1 = 15.
        long section = SectionPos.m_123209_(
                SectionPos.m_123171_((chunkPos.m_123341_() + from.m_123341_()) >> 1),
                SectionPos.m_123171_((chunkPos.m_123342_() + from.m_123342_()) >> 1),
                SectionPos.m_123171_((chunkPos.m_123343_() + from.m_123343_()) >> 1));
        // A failed capture is swallowed, so the region is still returned to the caller.
        try {
            view.dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot.capture(clientLevel, section));
        } catch (RuntimeException ignored) {
            // Leave the null snapshot in place; all DTC lookups then use base.
        }
    }
}
