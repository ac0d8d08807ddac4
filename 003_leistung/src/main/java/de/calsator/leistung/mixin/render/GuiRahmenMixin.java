package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.render.PaketZiel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Hud.class)
public abstract class GuiRahmenMixin {

    /**
     * Rahmen für {@link PaketZiel}: {@code anfang()} vor dem Hud-Bild, {@code ende()} danach,
     * auch wenn das Zeichnen mit einer Ausnahme abbricht.
     */
    @WrapMethod(
        method="extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V",
        require=0
    )
    private void b7leistung$rahmen(
        final GuiGraphicsExtractor gui,
        final DeltaTracker tt,
        final Operation<Void> zeichnen
    ) {
        // anfang sits outside the try, so if it throws, neither the HUD frame nor ende runs.
        PaketZiel.anfang();
        try {
            zeichnen.call(gui, tt);
        } finally {
            PaketZiel.ende();
        }
    }
}
