// Stand-in for net.minecraft.world.level.biome.Climate (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Parameter {
    }
    public static class ParameterPoint {
    }
    public static class Sampler {
    }
    public static class TargetPoint {
    }
}
