// Stand-in for net.caffeinemc.mods.lithium.common.hopper.HopperHelper (outside code that cannot be had here); members as the pack calls them.
package net.caffeinemc.mods.lithium.common.hopper;

public class HopperHelper {
}
