/*
 * Hooks the surface build of NoiseBasedChunkGenerator. For a V4 generator whose biome source is
 * the V4 source, the first hook makes a river surface pass for the chunk, puts it in a Share slot
 * and returns the rule built around it. The TAIL hook of the same call then finishes that pass
 * and, if it produced any ground, attaches the ground to the chunk and reports the change. A V4
 * generator with another source gets the rule from forGenerator. Every other generator keeps the
 * decoded rule, and its tail hook does nothing.
 */
package de.quavero.dtc.biomes.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import de.calsator.world.port201.Attachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundChunkSync;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.worldgen.DtcRiverSurfacePass;
import de.quavero.dtc.biomes.worldgen.DtcSurfaceRules;
import de.quavero.dtc.biomes.worldgen.DtcV4BiomeSource;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.StructureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Where the V4 generator builds a chunk's surface, the pack's surface rules take the decoded
 * rule's place and the river ground pass runs with them; what it leaves in the chunk is the
 * chunk's river ground, sent to the players who watch it. Other generators keep their rule.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class DtcSurfaceRulesMixin {
    @ModifyExpressionValue(method = "m_224261_", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;f_64443_()Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;"))
    private SurfaceRules.RuleSource dtcBiomes$surfaceRule(SurfaceRules.RuleSource decoded,
            @Local(argsOnly = true) ChunkAccess chunk, @Share("riverPass") LocalRef<DtcRiverSurfacePass> riverPass) {
        // The cast goes through Object because the mixin class is not a ChunkGenerator at compile
        // time.
        ChunkGenerator generator = (ChunkGenerator) (Object) this;
        if (generator instanceof DtcV4ChunkGenerator && generator.m_62218_() instanceof DtcV4BiomeSource source) {
            DtcRiverSurfacePass pass = new DtcRiverSurfacePass(chunk, source,
                    new DtcRiverGroundData.Builder(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_));
            // The pass is stored in the shared slot so the TAIL hook can finish it; on the other
            // paths the slot stays empty.
            riverPass.set(pass);
            return DtcSurfaceRules.forRiverSurfacePass(pass);
        }
        return generator instanceof DtcV4ChunkGenerator ? DtcSurfaceRules.forGenerator(generator, decoded) : decoded;
    }

    @Inject(method = "m_224261_", at = @At("TAIL"))
    private void dtcBiomes$riverGround(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomes, Blender blender,
            CallbackInfo ci, @Share("riverPass") LocalRef<DtcRiverSurfacePass> riverPass) {
        DtcRiverSurfacePass pass = riverPass.get();
        // No pass means the river rule was not put in place, so there is nothing to store.
        if (pass == null) {
            return;
        }
        DtcRiverGroundData ground = pass.finish();
        // Empty ground is neither attached nor synced, so chunks without river ground carry no
        // data.
        if (!ground.isEmpty()) {
            Attachments.setData(chunk, DtcRiverGroundAttachments.GROUND, ground);
            DtcRiverGroundChunkSync.changed(chunk);
        }
    }
}
