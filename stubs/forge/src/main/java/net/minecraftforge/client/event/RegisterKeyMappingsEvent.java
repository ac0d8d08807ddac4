// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent {
}
