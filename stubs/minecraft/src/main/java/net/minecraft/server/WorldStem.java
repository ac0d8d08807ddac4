// Stand-in for net.minecraft.server.WorldStem (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.WorldData;

/** What a world is started from: the data pack resources, the registries and the world data. */
public record WorldStem(ResourceManager f_206892_, ReloadableServerResources f_206893_, RegistryAccess f_244619_,
        WorldData f_206895_) implements AutoCloseable {
    /**
     * This close does nothing in the stub, while Minecraft's WorldStem closes the resource manager
     * it holds.
     */
    @Override
    public void close() {
    }
}
