// Stand-in for net.minecraft.world.level.levelgen.DensityFunctions (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

public class DensityFunctions {
    public static class BeardifierOrMarker {
    }
    public static class HolderHolder {
    }
    public static class Marker {
    }
    public static class MarkerOrMarked {
    }
}
