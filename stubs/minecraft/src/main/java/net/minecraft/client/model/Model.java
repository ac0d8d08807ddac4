// Stand-in for net.minecraft.client.model.Model (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A model that can be drawn into a vertex consumer. */
public abstract class Model {
    public abstract void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha);
}
