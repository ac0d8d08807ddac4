// Stand-in for net.minecraft.world.level.levelgen.heightproviders.ConstantHeight (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.heightproviders;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

/** Always the same y. */
public class ConstantHeight extends HeightProvider {
    private final int y;

    public ConstantHeight(int y) {
        this.y = y;
    }

    @Override
    public int m_213859_(RandomSource random, WorldGenerationContext context) {
        // The value is clamped to the context's range, whereas Minecraft returns the anchor's
        // resolved y as it is.
        return clamp(y, context);
    }
}
