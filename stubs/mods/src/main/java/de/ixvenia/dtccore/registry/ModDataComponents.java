// Stand-in for de.ixvenia.dtccore.registry.ModDataComponents (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.registry;

import de.ixvenia.dtccore.port.SwingAnimation;
import de.ixvenia.dtccore.port.SwingAnimationType;
import de.ixvenia.dtccore.port201.DataComponentType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** The core's item data components. */
public final class ModDataComponents {
    /** Quality tier (1 to 6) of a tiered tool. */
    public static final DataComponentType<Integer> TOOL_TIER =
            DataComponentType.register(new ResourceLocation("b7_core", "tool_tier"), DataComponentType.INT);

    /** Swing animation of a brawling item. */
    public static final DataComponentType<SwingAnimation> SWING_ANIMATION =
            DataComponentType.register(new ResourceLocation("b7_core", "swing_animation"), new DataComponentType.Format<>() {
                @Override
                public SwingAnimation read(CompoundTag components, String key) {
                    CompoundTag value = components.m_128469_(key);
                    return new SwingAnimation(SwingAnimationType.valueOf(value.m_128461_("type")),
                            Math.max(1, value.m_128451_("duration")));
                }

                @Override
                public void write(CompoundTag components, String key, SwingAnimation value) {
                    CompoundTag tag = new CompoundTag();
                    tag.m_128359_("type", value.type().name());
                    tag.m_128405_("duration", value.duration());
                    components.m_128365_(key, tag);
                }
            });

    private ModDataComponents() {}
}
