// Stand-in for net.minecraft.client.model.VillagerModel (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** The villager model: a root part with head, arms and two legs; the pose follows the head angles and limb swing. */
public class VillagerModel<T extends Entity> extends Model {
    private final ModelPart f_171047_;
    private final ModelPart f_171048_;
    private final ModelPart f_171049_;
    private final ModelPart head;

    public VillagerModel(ModelPart root) {
        this.f_171047_ = root;
        this.head = root.m_171324_("head");
        this.f_171048_ = root.m_171324_("right_leg");
        this.f_171049_ = root.m_171324_("left_leg");
    }

    /** Turns the head to the given yaw and pitch (degrees); the legs swing with the limb swing. */
    public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        head.f_104204_ = netHeadYaw * ((float) Math.PI / 180.0F);
        head.f_104203_ = headPitch * ((float) Math.PI / 180.0F);
        f_171048_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount * 0.5F;
        f_171049_.f_104203_ = (float) Math.cos(limbSwing * 0.6662F + Math.PI) * 1.4F * limbSwingAmount * 0.5F;
        f_171048_.f_104204_ = 0.0F;
        f_171049_.f_104204_ = 0.0F;
    }

    /**
     * The body is empty in this stub, so nothing is drawn, while Minecraft's villager model draws
     * its root part and that part's children.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer consumer, int packedLight, int packedOverlay, float red,
            float green, float blue, float alpha) {
    }
}
