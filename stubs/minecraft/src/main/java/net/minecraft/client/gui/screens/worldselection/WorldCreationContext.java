// Stand-in for net.minecraft.client.gui.screens.worldselection.WorldCreationContext (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.RegistryAccess;

/** What a new world is created from: the registries its choices are looked up in. */
public record WorldCreationContext(RegistryAccess.Frozen m_246480_) {
}
