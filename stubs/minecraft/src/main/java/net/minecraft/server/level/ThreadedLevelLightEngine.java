// Stand-in for net.minecraft.server.level.ThreadedLevelLightEngine (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.server.level;

/** The server's light engine. Lighting is not modelled; only named as a type of the generation steps. */
public class ThreadedLevelLightEngine {
}
