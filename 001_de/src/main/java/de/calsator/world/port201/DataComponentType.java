/*
 * Answers whether an item stack holds a newer-API data component by walking the NBT path that
 * 1.20.1 uses for the same data. A fixed table maps each minecraft-namespaced component id to its
 * path. byId looks a type up, and has walks that path key by key through the stack's compound
 * tags. The table is built once when the class loads and never changes.
 */
package de.calsator.world.port201;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Item data components of the newer API, read on 1.20.1 where that data still sits in the item
 * stack's NBT: each known component id maps to the tag path 1.20.1 keeps the same data under.
 */
public final class DataComponentType<T> {

    /** Component id to its NBT path on 1.20.1 ({@code "display.Name"}: key Name in compound display). */
    private static final Map<ResourceLocation, DataComponentType<?>> BY_ID = Map.ofEntries(
            entry("custom_name", "display", "Name"),
            entry("lore", "display", "Lore"),
            entry("dyed_color", "display", "color"),
            entry("damage", "Damage"),
            entry("unbreakable", "Unbreakable"),
            entry("enchantments", "Enchantments"),
            entry("stored_enchantments", "StoredEnchantments"),
            entry("custom_model_data", "CustomModelData"),
            entry("repair_cost", "RepairCost"),
            entry("trim", "Trim"),
            entry("potion_contents", "Potion"),
            entry("charged_projectiles", "ChargedProjectiles"),
            entry("block_entity_data", "BlockEntityTag"),
            entry("block_state", "BlockStateTag"),
            entry("container", "BlockEntityTag", "Items"));

    private final ResourceLocation id;
    /**
     * Keys run from the outer compound inward; only the last key may name a non-compound tag.
     */
    private final String[] path;

    private DataComponentType(ResourceLocation id, String[] path) {
        this.id = id;
        this.path = path;
    }

    private static Map.Entry<ResourceLocation, DataComponentType<?>> entry(String name, String... path) {
        // Every table id gets the minecraft namespace, so byId returns null for ids in any other
        // namespace, such as a mod's.
        ResourceLocation id = new ResourceLocation("minecraft", name);
        return Map.entry(id, new DataComponentType<>(id, path));
    }

    /** The component type with this id, or null when 1.20.1 has no such data. */
    public static DataComponentType<?> byId(ResourceLocation id) {
        return id == null ? null : BY_ID.get(id);
    }

    public ResourceLocation id() {
        return id;
    }

    /** Whether the stack carries the component: its NBT path exists on the stack's tag. */
    public boolean has(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // The loop stops early when a step leaves no compound, so a null stack tag or a
        // non-compound midway ends in false. For container, a missing BlockEntityTag fails at i =
        // 0; a BlockEntityTag compound moves the walk on to Items at i = 1, the last key, whose
        // check alone decides the result.
        for (int i = 0; tag != null && i < path.length; i++) {
            if (!tag.m_128441_(path[i])) return false;
            if (i == path.length - 1) return true;
            Tag next = tag.m_128423_(path[i]);
            tag = next instanceof CompoundTag compound ? compound : null;
        }
        return false;
    }

    @Override
    public String toString() {
        return "DataComponentType[" + id + "]";
    }
}
