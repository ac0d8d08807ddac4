// Stand-in for net.minecraftforge.event.AddPackFindersEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

public class AddPackFindersEvent {
}
