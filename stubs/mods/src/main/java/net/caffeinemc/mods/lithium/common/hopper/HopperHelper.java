// Stand-in for net.caffeinemc.mods.lithium.common.hopper.HopperHelper (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.lithium.common.hopper;

/** Holder of the hopper lookups of the optimisation mod; the pack only names it as a mixin target. */
public final class HopperHelper {
    private HopperHelper() {}
}
