// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/** Draws one kind of entity; it has a shadow radius and a texture, and culls by the frustum. */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** Draws nothing itself; subclasses draw and call this last. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** Draw when the frustum is unknown or the entity's box is in it. */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The game also checks the entity's own render distance and its no-culling flag, and tests
        // a culling box grown by half a block.
        return frustum == null || frustum.m_113029_(entity.m_20191_());
    }
}
