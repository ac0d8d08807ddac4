// Stand-in for net.minecraftforge.eventbus.api.EventPriority (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

/** Listener bands, run from HIGHEST to LOWEST. */
public enum EventPriority {
    HIGHEST,
    HIGH,
    NORMAL,
    LOW,
    LOWEST
}
