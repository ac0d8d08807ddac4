// Stand-in for net.minecraft.world.level.levelgen.Aquifer (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

public class Aquifer {
    public static class Config {
    }
    public static class FluidPicker {
    }
    public static class FluidStatus {
    }
}
