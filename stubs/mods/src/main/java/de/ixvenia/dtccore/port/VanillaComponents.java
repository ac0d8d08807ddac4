// Stand-in for de.ixvenia.dtccore.port.VanillaComponents (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.port;

import de.ixvenia.dtccore.port201.DataComponentType;

import net.minecraft.resources.ResourceLocation;

/** The vanilla data components the core patches on 1.20.1 stacks. */
public final class VanillaComponents {
    /** Maximum durability set by a tool tier. */
    public static final DataComponentType<Integer> MAX_DAMAGE =
            DataComponentType.register(new ResourceLocation("minecraft", "max_damage"), DataComponentType.INT);

    private VanillaComponents() {}
}
