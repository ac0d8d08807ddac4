// Stand-in for net.minecraft.world.level.levelgen.WorldDimensions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Registry;
import net.minecraft.world.level.dimension.LevelStem;

/** The dimensions (level stems) a world is created with. */
public record WorldDimensions(Registry<LevelStem> f_243948_) {
    public Registry<LevelStem> dimensions() {
        return f_243948_;
    }
}
