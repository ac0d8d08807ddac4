// Stand-in for net.minecraft.world.level.levelgen.synth.NormalNoise (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen.synth;

public class NormalNoise {
    public static class NoiseParameters {
    }
}
