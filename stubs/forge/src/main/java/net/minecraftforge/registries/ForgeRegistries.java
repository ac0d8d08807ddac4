// Stand-in for net.minecraftforge.registries.ForgeRegistries (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.world.StructureModifier;

/** The Forge registries the pack names; the block and item ones are the game's own registries. */
public class ForgeRegistries {
    /**
     * Only blocks and items have fields here; Forge declares one for each of its registries.
     */
    public static final IForgeRegistry<Block> BLOCKS = RegistryManager.ACTIVE.create(Keys.BLOCKS, true);
    public static final IForgeRegistry<Item> ITEMS = RegistryManager.ACTIVE.create(Keys.ITEMS, true);

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("minecraft", "block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("minecraft", "item");
        public static final ResourceKey<Registry<Codec<? extends StructureModifier>>> STRUCTURE_MODIFIER_SERIALIZERS =
                key("forge", "structure_modifier_serializers");

        private static <T> ResourceKey<Registry<T>> key(String namespace, String path) {
            return VanillaRegistries.registryKey(VanillaRegistries.id(namespace, path));
        }
    }
}
