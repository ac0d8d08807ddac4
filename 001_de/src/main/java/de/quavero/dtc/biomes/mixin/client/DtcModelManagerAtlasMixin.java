/*
 * Brackets ModelManager's m_245476_ with DtcBakeAtlases. The stitched atlas map passed into the
 * call is handed over before the body runs, and end is called when the method returns. This keeps
 * the atlases available only for the duration of that call.
 */
package de.quavero.dtc.biomes.mixin.client;

import de.quavero.dtc.biomes.client.render.DtcBakeAtlases;

import java.util.Map;

import net.minecraft.client.resources.model.AtlasSet;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ModelManager.class)
public abstract class DtcModelManagerAtlasMixin {
    @Inject(method = "m_245476_", at = @At("HEAD"))
    private void dtc$captureAtlases(ProfilerFiller profiler,
                                    Map<ResourceLocation, AtlasSet.StitchResult> atlases,
                                    ModelBakery bakery, CallbackInfoReturnable<Object> cir) {
        // The map is passed as received, before any model baking in the method body.
        DtcBakeAtlases.begin(atlases);
    }

    @Inject(method = "m_245476_", at = @At("RETURN"))
    private void dtc$releaseAtlases(ProfilerFiller profiler,
                                    Map<ResourceLocation, AtlasSet.StitchResult> atlases,
                                    ModelBakery bakery, CallbackInfoReturnable<Object> cir) {
        // This is reached only on a normal return. If the method throws, end is not called.
        DtcBakeAtlases.end();
    }
}
