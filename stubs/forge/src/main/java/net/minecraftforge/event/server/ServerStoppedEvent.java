// Stand-in for net.minecraftforge.event.server.ServerStoppedEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event.server;

public class ServerStoppedEvent {
}
