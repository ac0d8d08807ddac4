// Stand-in for net.minecraft.client.gui.Hud (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;

/** The in-game overlay: draws its layers in order each frame (nothing while the gui is hidden). */
public class Hud {
    private final Minecraft minecraft;
    private final List<BiConsumer<GuiGraphicsExtractor, DeltaTracker>> layers = new ArrayList<>();

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addLayer(BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer) {
        layers.add(layer);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (minecraft.options.f_92062_) {
            return;
        }
        for (BiConsumer<GuiGraphicsExtractor, DeltaTracker> layer : layers) {
            layer.accept(graphics, deltaTracker);
        }
    }
}
