// Stand-in for net.minecraft.world.level.levelgen.SurfaceRules (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level.levelgen;

public class SurfaceRules {
    public static class Context {
    }
    public static class RuleSource {
    }
    public static class SurfaceRule {
    }
}
