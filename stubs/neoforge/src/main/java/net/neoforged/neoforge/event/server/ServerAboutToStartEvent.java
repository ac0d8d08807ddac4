// Stand-in for net.neoforged.neoforge.event.server.ServerAboutToStartEvent (outside code that cannot be had here); members as the pack calls them.
package net.neoforged.neoforge.event.server;

public class ServerAboutToStartEvent {
}
