// Stand-in for net.minecraft.world.item.alchemy.PotionUtils (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.alchemy;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** Keeps a stack's potion in its tag under "Potion". */
public final class PotionUtils {
    private PotionUtils() {
    }

    /** setPotion */
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_();
        // Writes minecraft: plus the potion's name, while the game writes the potion's registry
        // id.
        tag.m_128359_("Potion", potion.m_43492_("minecraft:"));
        stack.m_41751_(tag);
        return stack;
    }
}
