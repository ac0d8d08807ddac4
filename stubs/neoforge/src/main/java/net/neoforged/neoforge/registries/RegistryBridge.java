// Part of the stand-in for NeoForge's registries: the bridge to the Minecraft stand-in's registries.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The Minecraft stand-in's registry, key and block/item members the NeoForge registries use. */
final class RegistryBridge {
    private RegistryBridge() {
    }

    static <T> void register(Registry<T> registry, ResourceLocation id, T value) {
        Registry.register(registry, id, value);
    }

    static <T> T get(Registry<T> registry, ResourceLocation id) {
        return registry.m_7745_(id);
    }

    static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    static <T> ResourceKey<Registry<T>> registryKey(String namespace, String path) {
        return ResourceKey.m_135788_(id(namespace, path));
    }

    static Block block(BlockBehaviour.Properties properties) {
        return new Block(properties);
    }

    static BlockItem blockItem(Block block) {
        return new BlockItem(block, new Item.Properties());
    }
}
