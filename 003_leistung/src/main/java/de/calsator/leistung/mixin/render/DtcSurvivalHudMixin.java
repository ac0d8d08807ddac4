/*
 * Brackets each drawGlyph call of the survival HUD with Glyphen. anfang() runs at the head, every
 * GuiGraphicsExtractor.fill inside is handed to Glyphen.punkt together with the original fill, and
 * schliesse() runs at the return. Because punkt receives the original operation instead of the
 * fill having already run, punkt alone decides whether and how each rectangle is drawn.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.render.Glyphen;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.ixnovik.survival.client.DtcSurvivalHud")
public abstract class DtcSurvivalHudMixin {

    @Inject(method = "drawGlyph", at = @At("HEAD"), require = 0)
    private static void b7leistung$anfang(final CallbackInfo ci) {
        Glyphen.anfang();
    }

    @WrapOperation(method = "drawGlyph",
                   at = @At(value = "INVOKE",
                            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"),
                   require = 0)
    private static void b7leistung$punkt(final GuiGraphicsExtractor gg, final int x0, final int y0, final int x1, final int y1,
                                         final int color, final Operation<Void> zeichnen) {
        Glyphen.punkt(gg, x0, y0, x1, y1, color, zeichnen);
    }

    /**
     * RETURN matches only normal returns, so schliesse() is not reached if drawGlyph throws.
     */
    @Inject(method = "drawGlyph", at = @At("RETURN"), require = 0)
    private static void b7leistung$ende(final CallbackInfo ci) {
        Glyphen.schliesse();
    }
}
