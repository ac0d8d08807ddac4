// Stand-in for net.minecraft.world.level.levelgen.WorldOptions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

import java.util.Optional;

/**
 * The options a world is generated with: its seed, whether structures and a bonus chest are generated, and the
 * settings string of a legacy customized world (present only for worlds made by such an old version).
 */
public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest,
        Optional<String> legacyCustomOptions) {
    public WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
        this(seed, generateStructures, generateBonusChest, Optional.empty());
    }

    /** seed. */
    public long m_245499_() {
        return seed;
    }

    /** isOldCustomizedWorld: made from a legacy customized-world settings string. */
    public boolean m_247070_() {
        return legacyCustomOptions.isPresent();
    }
}
