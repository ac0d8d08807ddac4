/*
 * Mutable per-frame holder that the wardrobe renderer fills. The three lists are parallel: index i
 * of parts, models and angles describes the same moving piece, so all three must be filled
 * together and kept the same length.
 */
package com.ixnovik.cities.deko.client;

import com.ixnovik.cities.deko.block.WardrobeMotion;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;

/**
 * What one frame of the Old Wardrobe renderer draws: the parts, their baked models and current
 * angles (three parallel lists), the packed light and the facing turn in degrees.
 */
public class OldWardrobeRenderState {
    public int lightCoords;
    public final List<WardrobeMotion.Part> parts = new ArrayList<>();
    public final List<BakedModel> models = new ArrayList<>();
    public final List<Float> angles = new ArrayList<>();
    public int turnDegrees;
}
