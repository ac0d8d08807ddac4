// Stand-in for net.minecraft.world.level.GameRules (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public static class IntegerValue {
    }
    public static class Key {
    }
    public static class Value {
    }
}
