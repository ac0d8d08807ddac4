/*
 * Provides item stack helpers with newer-API signatures, forwarding straight to B7Alt. slotForHand
 * gives the slot of a hand, and hurtAndBreak takes that slot to run the break effect.
 */
package de.calsator.world.port201;

import b7port.b7_world.B7Alt;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * The newer item stack helpers ({@code LivingEntity.getSlotForHand},
 * {@code ItemStack.hurtAndBreak(int, LivingEntity, EquipmentSlot)}). The bodies live in
 * {@link B7Alt}.
 */
public final class PortStacks {
    private PortStacks() {
    }

    /**
     * Gives the slot that hurtAndBreak expects for an item held in that hand.
     */
    public static EquipmentSlot slotForHand(InteractionHand hand) {
        return B7Alt.slotForHand(hand);
    }

    /** Damages the stack; when it breaks, the entity's break effect runs for the slot. */
    public static void hurtAndBreak(ItemStack stack, int amount, LivingEntity entity, EquipmentSlot slot) {
        B7Alt.hurtAndBreak(stack, amount, entity, slot);
    }
}
