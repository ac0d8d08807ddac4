/*
 * Mixin on the cloned chunk section that records the chunk's river-ground attachment when each
 * copy is built and hands it out through DtcRiverGroundCarrier. The world-slice mixin reads it
 * later while gathering ground data, so the value reflects the attachment as it stood at clone
 * time.
 */
package de.quavero.dtc.biomes.mixin.compat;

import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.world.cloned.ClonedChunkSection", remap = false)
public abstract class DtcSodiumClonedGroundMixin implements DtcRiverGroundCarrier {

    /**
     * Null when the chunk carried no ground attachment; set once per section at the end of
     * construction and never changed afterwards.
     */
    @Unique
    @Nullable
    private DtcRiverGroundData dtc$ground;

    /**
     * Runs at RETURN so it only fires once the constructor has finished, reading the attachment
     * from the same chunk the section was cloned from.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void dtc$captureGround(Level level, LevelChunk chunk, LevelChunkSection section, SectionPos pos, CallbackInfo ci) {
        dtc$ground = Attachments.getExistingDataOrNull(chunk, DtcRiverGroundAttachments.GROUND);
    }

    /**
     * May return null, which the slice treats as "no data for this column" and skips.
     */
    @Override
    public final @Nullable DtcRiverGroundData dtc$riverGroundData() {
        return dtc$ground;
    }
}
