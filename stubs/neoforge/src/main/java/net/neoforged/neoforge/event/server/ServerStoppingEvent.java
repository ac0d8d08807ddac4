// Stand-in for net.neoforged.neoforge.event.server.ServerStoppingEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.server;

public class ServerStoppingEvent {
}
