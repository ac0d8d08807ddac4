// Stand-in for com.ixnovik.survival.station.client.StationRenderer (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.station.client;

import com.ixnovik.survival.station.StationKind;

import net.minecraft.resources.ResourceLocation;

/** Renderer of crafting stations: each kind has its texture. */
public final class StationRenderer {
    private StationRenderer() {}

    public static ResourceLocation texture(StationKind kind) {
        return new ResourceLocation("b7_survival", "textures/block/station/" + kind.id() + ".png");
    }
}
