// Stand-in for net.minecraftforge.common.util.FakePlayer (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.common.util;

public class FakePlayer {
}
