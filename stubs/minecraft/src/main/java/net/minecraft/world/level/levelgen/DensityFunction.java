// Stand-in for net.minecraft.world.level.levelgen.DensityFunction (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

public class DensityFunction {
    public static class ContextProvider {
    }
    public static class FunctionContext {
    }
    public static class SinglePointContext {
    }
    public static class Visitor {
    }
}
