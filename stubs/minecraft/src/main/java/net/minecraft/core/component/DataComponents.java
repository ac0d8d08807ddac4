// Stand-in for net.minecraft.core.component.DataComponents (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/** The component types the pack reads from item stacks. */
public final class DataComponents {
    /**
     * Not registered in any registry here, unlike Minecraft's entry.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = DataComponentType.named("minecraft:custom_data");

    private DataComponents() {
    }
}
