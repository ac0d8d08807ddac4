// Stand-in for net.minecraftforge.eventbus.api.EventPriority (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

public class EventPriority {
}
