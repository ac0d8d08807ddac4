package de.calsator.leistung.mixin.render;

import com.ixnovik.survival.station.StationKind;
import com.ixnovik.survival.station.client.StationRenderer;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.render.StationTexturen;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Modul StationTexturen: die Texturwahl je Station läuft über
 * {@link StationTexturen}, das das Original bei Bedarf selbst aufruft.
 * Optional geladen (DTC Survival): require=0.
 */
@Mixin(StationRenderer.class)
public abstract class StationRendererMixin {

    @WrapMethod(
            method = "texture(Lcom/ixnovik/survival/station/StationKind;)"
                    + "Lnet/minecraft/resources/ResourceLocation;",
            require = 0)
    private static ResourceLocation b7leistung$textur(
            StationKind kind, Operation<ResourceLocation> original) {
        // The original is not called here. It is passed on so that StationTexturen can call it
        // when needed. Whatever StationTexturen returns becomes the texture.
        return StationTexturen.textur(kind, original);
    }
}
