// Stand-in for net.minecraft.server.ReloadableServerResources (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The server's data-pack-driven managers, as the reload listeners that fill them. */
public class ReloadableServerResources {
    /** The loader's listeners of a data load, after the game's (Forge: AddReloadListenerEvent's); set by the loader. */
    private static volatile BiFunction<ReloadableServerResources, RegistryAccess, List<PreparableReloadListener>>
            loaderListeners = (resources, registries) -> List.of();
    /** Told once the tags are bound (Forge: TagsUpdatedEvent at the end of updateRegistryTags); set by the loader. */
    private static volatile Consumer<RegistryAccess> tagsUpdated = registries -> {
    };

    private final RegistryAccess registryAccess;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private final net.minecraft.world.level.storage.loot.LootDataManager lootData =
            new net.minecraft.world.level.storage.loot.LootDataManager();
    private final net.minecraft.world.item.crafting.RecipeManager recipes =
            new net.minecraft.world.item.crafting.RecipeManager();

    private final net.minecraft.tags.TagManager tagManager;
    /** The command tree made with these resources (Forge: RegisterCommandsEvent is posted as it is built). */
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();

    public ReloadableServerResources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
        this.tagManager = new net.minecraft.tags.TagManager(registryAccess);
        // The game's listeners in this stub are only the tags, loot data and recipes, while
        // Minecraft's list also holds the function library and the advancements, so a load run
        // through loadListeners reads neither.
        listeners.add(tagManager);
        listeners.add(lootData);
        listeners.add(recipes);
    }

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipes;
    }

    /** getLootData */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278643_() {
        return lootData;
    }

    /** getCommands */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    /** The registries these resources were loaded against. */
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /** Installs the loader's part of a data load: the listeners it adds and what is told once the tags are bound. */
    public static void setLoaderHooks(
            BiFunction<ReloadableServerResources, RegistryAccess, List<PreparableReloadListener>> listeners,
            Consumer<RegistryAccess> tags) {
        loaderListeners = listeners;
        tagsUpdated = tags;
    }

    /** The listeners a data load runs (as loadResources): the game's, then those the loader adds. */
    public List<PreparableReloadListener> loadListeners(RegistryAccess registryAccess) {
        List<PreparableReloadListener> all = new ArrayList<>(listeners);
        all.addAll(loaderListeners.apply(this, registryAccess));
        return all;
    }

    /** listeners */
    public List<PreparableReloadListener> m_206890_() {
        return listeners;
    }

    /** updateRegistryTags: binds the tags the last reload loaded to the registries of the same keys, then tells the loader */
    public void m_206868_(RegistryAccess registryAccess) {
        tagManager.getResult().forEach(result -> result.bind(registryAccess));
        tagsUpdated.accept(registryAccess);
    }
}
