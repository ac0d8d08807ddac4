package com.ixnovik.cities.deko.neu.client;

import com.ixnovik.cities.deko.neu.NeuDef;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Per-frame render state for {@link NeuContainerRenderer}. */
@OnlyIn(Dist.CLIENT)
public class NeuContainerRenderState {
    /** Packed light; for a tall object the brighter of its own cell and the one above. */
    public int lightCoords;
    /** Only the parts whose state applies. */
    public final List<NeuDef.Part> parts = new ArrayList<>();
    /** Baked models aligned 1:1 with {@link #parts} (parts without a model are left out). */
    public final List<BakedModel> models = new ArrayList<>();
    /** 0 closed, 1 fully open, eased from the container's open/close animation. */
    public float openness;
    /** Rotation in degrees about the vertical axis, from the horizontal facing. */
    public int turnDegrees;
}
