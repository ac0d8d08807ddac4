// Stand-in for net.minecraft.world.item.component.CustomData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/** A stack's free-form data (kept as the stack's tag); the value handed out is a copy. */
public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    /** of: wraps a copy of the tag */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.m_6426_());
    }

    public boolean contains(String key) {
        return tag.m_128441_(key);
    }

    public CompoundTag copyTag() {
        return tag.m_6426_();
    }

    public boolean isEmpty() {
        return tag.m_128456_();
    }

    /** Edits the stack's custom data; an edit that leaves it empty clears it. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> updater) {
        // Ignores type and edits the stack's tag, where the game keeps custom data under the given
        // component type.
        CompoundTag edited = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_6426_();
        updater.accept(edited);
        stack.m_41751_(edited.m_128456_() ? null : edited);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CustomData data && data.tag.equals(tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
