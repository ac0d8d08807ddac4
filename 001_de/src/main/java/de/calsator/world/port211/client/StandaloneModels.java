/*
 * Registers extra model keys with Forge's RegisterAdditional event, looks the baked models up
 * again through the running client, and renders them into a buffer. get returns null for a null
 * key or while the client's model lookup object is still null, and renderPart returns without
 * drawing on a null model, so get's result can be passed straight to renderPart.
 */
package de.calsator.world.port211.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.model.data.ModelData;

import org.jspecify.annotations.Nullable;

/**
 * Helfer zum Registrieren, Abrufen und Rendern von Standalone-Modellen.
 */
public final class StandaloneModels {
    private StandaloneModels() {}

    /** Erzeugt den Modellschlüssel aus einem Pfad. */
    public static ResourceLocation key(String path) {
        return ResourceLocation.parse(path);
    }

    /**
     * Meldet die übergebenen Standalone-Modelle beim
     * {@link ModelEvent.RegisterAdditional}-Ereignis an.
     */
    public static void register(ModelEvent.RegisterAdditional registry, Collection<ResourceLocation> keys) {
        for (ResourceLocation key : keys) {
            registry.register(key);
        }
    }

    @Nullable
    public static BakedModel get(@Nullable ResourceLocation key) {
        if (key == null) {
            return null;
        }
        var minecraft = Minecraft.m_91087_();
        // The lookup object is null-checked before use, so an early call returns null instead of
        // throwing.
        return minecraft.m_91304_() == null ? null : minecraft.m_91304_().getModel(key);
    }

    public static void renderPart(PoseStack pose, MultiBufferSource buffers, RenderType renderType, @Nullable BakedModel model, int light, int overlay) {
        if (model == null) {
            return;
        }
        VertexConsumer buffer = buffers.m_6299_(renderType);
        // The colour multipliers are fixed at 1, so the model keeps its own colours, and
        // ModelData.EMPTY supplies no extra model data.
        Minecraft.m_91087_().m_91289_().m_110937_()
            .renderModel(pose.m_85850_(), buffer, null, model, 1F, 1F, 1F, light, overlay, ModelData.EMPTY, null);
    }
}
