// Stand-in for net.minecraft.world.level.chunk.UpgradeData (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.chunk;

/** Pending fixes for chunks written by older versions; none are needed here. */
public class UpgradeData {
    /**
     * Holds no data, unlike the game's class.
     */
    public static final UpgradeData f_63320_ = new UpgradeData();

    protected UpgradeData() {
    }
}
