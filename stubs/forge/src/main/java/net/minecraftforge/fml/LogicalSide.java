// Stand-in for net.minecraftforge.fml.LogicalSide (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.fml;

/** The logical side code runs on: the client thread or the (integrated or dedicated) server thread. */
public enum LogicalSide {
    CLIENT,
    SERVER
}
