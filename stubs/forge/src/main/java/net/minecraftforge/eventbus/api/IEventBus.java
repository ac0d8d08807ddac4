// Stand-in for net.minecraftforge.eventbus.api.IEventBus (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.eventbus.api;

public class IEventBus {
}
