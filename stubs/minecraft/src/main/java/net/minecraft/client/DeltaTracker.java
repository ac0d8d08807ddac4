// Stand-in for net.minecraft.client.DeltaTracker (outside code that cannot be had here); members as the pack calls them.
package net.minecraft.client;

/** The part of a tick that has passed when a frame is drawn. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
