// Stand-in for net.minecraftforge.common.util.INBTSerializable (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.util;

import net.minecraft.nbt.Tag;

/** An object that writes itself to, and reads itself back from, an NBT tag. */
public interface INBTSerializable<T extends Tag> {
    T serializeNBT();

    void deserializeNBT(T nbt);
}
