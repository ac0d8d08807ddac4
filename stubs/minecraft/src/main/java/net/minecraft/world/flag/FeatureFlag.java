// Stand-in for net.minecraft.world.flag.FeatureFlag (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.flag;

/** One named feature flag (a bit in a set). */
public final class FeatureFlag {
    final String name;
    final int bit;

    FeatureFlag(String name, int bit) {
        this.name = name;
        this.bit = bit;
    }

    public String name() { return name; }

    @Override
    public String toString() { return name; }
}
