// Stand-in for net.minecraft.client.renderer.item.ItemProperties (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The model properties of each item, by property id. */
public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    private ItemProperties() {
    }

    public static ItemPropertyFunction register(Item item, ResourceLocation id, ItemPropertyFunction function) {
        PROPERTIES.computeIfAbsent(item, i -> new HashMap<>()).put(id, function);
        return function;
    }

    /** The property of the item, or null. */
    public static ItemPropertyFunction m_117829_(Item item, ResourceLocation id) {
        // Only this item's registrations are seen; the game's lookup first checks the properties
        // shared by all items.
        Map<ResourceLocation, ItemPropertyFunction> properties = PROPERTIES.get(item);
        return properties == null ? null : properties.get(id);
    }
}
