// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldCreationContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.WorldOptions;

/** What a new world is created from: its generation options and the registries its choices are looked up in. */
public record WorldCreationContext(WorldOptions f_244272_, RegistryAccess.Frozen m_246480_) {
}
