// Stand-in for net.minecraft.gametest.framework.GameTestHelper (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.gametest.framework;

public class GameTestHelper {
}
