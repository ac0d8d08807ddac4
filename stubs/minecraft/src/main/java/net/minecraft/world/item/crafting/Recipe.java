// Stand-in for net.minecraft.world.item.crafting.Recipe (outside code that cannot be had here); members as the stand-in's campfire calls them.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A recipe of one type: whether a container's contents match it, and what it makes of them. */
public interface Recipe<C extends Container> {
    boolean matches(C container, Level level);

    ItemStack assemble(C container, RegistryAccess registryAccess);

    RecipeType<?> getType();
}
