// Stand-in for net.minecraft.server.ReloadableServerResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The server's data-pack-driven managers, as the reload listeners that fill them. */
public class ReloadableServerResources {
    private final RegistryAccess registryAccess;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData =
            new net.minecraft.world.level.storage.loot.LootDataManager();

    private final net.minecraft.tags.TagManager tagManager;

    public ReloadableServerResources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.tagManager = new net.minecraft.tags.TagManager(registryAccess);
        listeners.add(tagManager);
        listeners.add(lootData);
    }

    /** getLootData */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278643_() {
        return lootData;
    }

    /** The registries these resources were loaded against. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** listeners */
    public List<PreparableReloadListener> m_206890_() {
        return listeners;
    }

    /** updateRegistryTags: binds the tags the last reload loaded to the registries of the same keys */
    public void m_206868_(RegistryAccess registryAccess) {
        tagManager.getResult().forEach(result -> result.bind(registryAccess));
    }
}
