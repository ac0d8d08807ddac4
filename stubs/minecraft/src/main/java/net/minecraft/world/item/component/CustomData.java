// Stand-in for net.minecraft.world.item.component.CustomData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A stack's free-form data, kept in the stack's tag. */
public final class CustomData {
    private CustomData() {
    }

    /** Edits the stack's custom data; an edit that leaves it empty clears the tag. */
    public static void update(Object type, ItemStack stack, Consumer<CompoundTag> updater) {
        CompoundTag tag = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
        updater.accept(tag);
        stack.m_41751_(tag.m_128456_() ? null : tag);
    }
}
