// Stand-in for net.minecraftforge.event.TagsUpdatedEvent (outside code that cannot be had here); members as the pack calls them.
package net.minecraftforge.event;

public class TagsUpdatedEvent {
    public static class UpdateCause {
    }
}
