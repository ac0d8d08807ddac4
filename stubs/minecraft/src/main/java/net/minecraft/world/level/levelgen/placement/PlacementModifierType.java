// Stand-in for net.minecraft.world.level.levelgen.placement.PlacementModifierType (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;

/** The codec of one kind of placement modifier. */
@FunctionalInterface
public interface PlacementModifierType<P extends PlacementModifier> {
    /** codec. */
    Codec<P> m_191871_();
}
