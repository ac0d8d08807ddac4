// Stand-in for net.minecraftforge.registries.GameData (outside code that cannot be had here): the host's registration step.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Runs registration: one RegisterEvent per registry, on every mod's bus, game registries first; the NeoForge
 * stand-in's loader, when present, posts its own RegisterEvent for each registry right after.
 */
public final class GameData {
    private GameData() {
    }

    /**
     * Posts a RegisterEvent for each registry: the game's built-in registries in their declared order, then every
     * other registry that was asked for (Forge-only ones, and those deferred registers were made for), by name.
     */
    public static void postRegisterEvents(List<ResourceKey<? extends Registry<?>>> extraKeys) {
        Map<ResourceLocation, ResourceKey<? extends Registry<?>>> ordered = new LinkedHashMap<>();
        for (ResourceKey<? extends Registry<?>> key : VanillaRegistries.builtInKeys()) {
            ordered.put(VanillaRegistries.location(key), key);
        }
        List<ResourceKey<? extends Registry<?>>> rest = new ArrayList<>(extraKeys);
        for (ForgeRegistry<?> registry : RegistryManager.ACTIVE.registries()) {
            rest.add(registry.getRegistryKey());
        }
        rest.sort((a, b) -> VanillaRegistries.location(a).toString().compareTo(VanillaRegistries.location(b).toString()));
        for (ResourceKey<? extends Registry<?>> key : rest) {
            ordered.putIfAbsent(VanillaRegistries.location(key), key);
        }
        for (ResourceKey<? extends Registry<?>> key : ordered.values()) {
            postRegisterEvent(key);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void postRegisterEvent(ResourceKey<? extends Registry<?>> key) {
        ForgeRegistry<?> registry = RegistryManager.ACTIVE.getRegistry((ResourceKey) key);
        RegisterEvent event = new RegisterEvent(key, registry);
        ModList.get().forEachModContainer(container -> post(container, event));
        ModLoader.neoForge("postRegisterEvent", new Class<?>[] {Object.class}, key);
    }

    private static void post(ModContainer container, RegisterEvent event) {
        ModContainer previous = ModLoadingContext.get().getActiveContainerOrNull();
        ModLoadingContext.get().setActiveContainer(container);
        try {
            container.getEventBus().post(event);
        } finally {
            ModLoadingContext.get().setActiveContainer(previous);
        }
    }
}
