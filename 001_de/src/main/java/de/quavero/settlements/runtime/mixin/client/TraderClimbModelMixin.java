/*
 * Poses a villager's model as climbing, after the model's own update has run for an entity. The
 * handler runs at the end of the method matching m_6973_'s signature and takes the part keyed
 * "arms". Only for villagers that TraderClimbPose accepts as both trader and climbing does it
 * drive arm and leg angles from a swing value computed from ageInTicks.
 */
package de.quavero.settlements.runtime.mixin.client;

import de.quavero.settlements.runtime.client.egress.TraderClimbPose;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
abstract class TraderClimbModelMixin {

    /**
     * The part that the "arms" child is looked up from on every call.
     */
    @Shadow
    @Final
    private ModelPart f_171047_;
    @Shadow
    @Final
    private ModelPart f_171048_;
    @Shadow
    @Final
    private ModelPart f_171049_;

    @Inject(method = "m_6973_(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("TAIL"))
    private void dtc$poseClimbingTrader(Entity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        ModelPart arms = this.f_171047_.m_171324_("arms");
        // Runs for every entity before any check, so non-villagers and villagers that are not
        // climbing get this call too.
        arms.m_233569_();
        if (!(entity instanceof Villager villager)) {
            return;
        }
        Component displayName = villager.m_7770_();
        // Null unless the custom name's contents are translatable, in which case that translation
        // key is handed to both TraderClimbPose checks.
        String displayKey = displayName != null
                && displayName.m_214077_() instanceof TranslatableContents contents
                ? contents.m_237508_()
                : null;
        if (!TraderClimbPose.isTrader(villager.m_21525_(), displayKey)) {
            return;
        }
        // The last argument is m_20186_() minus the field f_19855_.
        if (!TraderClimbPose.isClimbing(villager.m_21525_(), displayKey,
                villager.m_6147_(), villager.m_20186_() - villager.f_19855_)) {
            return;
        }
        float swing = TraderClimbPose.swing(ageInTicks);
        arms.f_104203_ = TraderClimbPose.armPitch(swing);
        // Example: a swing of 1.0 gives 0.035 here and a swing of -1.0 gives -0.035.
        arms.f_104205_ = 0.035F * swing;
        // f_171049_ is fed the negated swing, so both parts follow one swing value with mirrored
        // input.
        this.f_171048_.f_104203_ = TraderClimbPose.legPitch(swing);
        this.f_171049_.f_104203_ = TraderClimbPose.legPitch(-swing);
    }
}
